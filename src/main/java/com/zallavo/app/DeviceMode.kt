/*
 * Reports whether the device is a TV, either because the current UI mode is television or because
 * the system declares the leanback feature.
 */
package com.zallavo.app

import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration

fun android.content.Context.isTelevision(): Boolean {
    val modeManager = getSystemService(android.content.Context.UI_MODE_SERVICE) as? UiModeManager
    return modeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}
