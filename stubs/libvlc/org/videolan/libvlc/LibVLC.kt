/*
 * Stand-in for LibVLC (org.videolan:libvlc-all), whose renderer is Android-only native code that
 * can't load here. It keeps the members PlayerActivity calls; see MediaPlayer for what it does.
 */
package org.videolan.libvlc

import android.content.Context

class LibVLC(val context: Context, val options: List<String>) {
    /** Nothing native is held. */
    fun release() = Unit
}
