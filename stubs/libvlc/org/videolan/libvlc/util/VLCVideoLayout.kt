/*
 * Stand-in for LibVLC's video surface container: a plain FrameLayout, since nothing is rendered here.
 */
package org.videolan.libvlc.util

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class VLCVideoLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
