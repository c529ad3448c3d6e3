package com.zallavo.app

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NovaUpdateManager {
    /**
     * Downloads the APK into cacheDir/updates (exposed by the FileProvider's file_paths) and keeps
     * it only when its byte count and SHA-256 match the published ones; otherwise the file is
     * deleted and the exception's message explains the rejection.
     */
    suspend fun downloadAndVerify(
        context: Context,
        apkUrl: String,
        sha256: String,
        size: Long,
        versionCode: Long
    ): VerifiedUpdate = withContext(Dispatchers.IO) {
        val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "nova-$versionCode.apk")
        var connection: HttpURLConnection? = null
        try {
            connection = URL(apkUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("User-Agent", NovaConfig.PLAYER_USER_AGENT)
            val status = connection.responseCode
            if (status !in 200..299) throw IOException("El servidor de actualizaciones respondió HTTP $status.")
            val digest = MessageDigest.getInstance("SHA-256")
            var count = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        count += read
                    }
                }
            }
            connection.disconnect()
            if (count != size) throw SecurityException("El APK descargado mide $count bytes y se esperaban $size.")
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(sha256.trim(), ignoreCase = true)) throw SecurityException("La huella SHA-256 del APK no coincide con la publicada.")
            VerifiedUpdate(file, versionCode)
        } catch (error: Exception) {
            // A refused or broken download releases its connection too, as NovaTelemetry's upload.
            connection?.disconnect()
            file.delete()
            throw error
        }
    }

    /** Hands the verified file to the system installer through the app's FileProvider. */
    fun launchInstaller(context: Context, update: VerifiedUpdate) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", update.file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
