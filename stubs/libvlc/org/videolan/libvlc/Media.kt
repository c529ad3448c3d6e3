/*
 * Stand-in for LibVLC's Media: the URI to open and the options PlayerActivity adds to it.
 */
package org.videolan.libvlc

import android.net.Uri

class Media(val libVlc: LibVLC?, val uri: Uri) {
    val options = mutableListOf<String>()

    /** Nothing is decoded here, so the decoder choice changes nothing. */
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) = Unit

    fun addOption(option: String) {
        options += option
    }

    /** The player keeps its own reference, as LibVLC's reference counting does. */
    fun release() = Unit

    /** Value of a ":name=value" option, or null. */
    internal fun option(name: String): String? =
        options.lastOrNull { it.startsWith(":$name=") }?.substringAfter('=')
}
