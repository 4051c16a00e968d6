package com.lanreno.app.cameraeasyar2

import android.os.Build
import android.view.View
import android.view.Window

private const val PATH_TO_VIDEO_FILE = "PATH_TO_VIDEO_FILE"

fun Window.updateStatusBar(background: Int, foregroundLight: Boolean){

    // Below API 23 this does nothing at all, not even the background color; LIGHT_STATUS_BAR needs
    // API 23.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // dark status bar icons unless a light foreground is requested
        decorView.systemUiVisibility = if(!foregroundLight) decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else decorView.systemUiVisibility and
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        statusBarColor = background
    }
}
