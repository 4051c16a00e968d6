package com.lanreno.app.cameraeasyar2.buttons

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface

// Design time set up variables
class MarkerButtonsLayoutBuilderConfig {
    /**
     * MarkerButtons.setup replaces this with a bundled font before its design pass.
     */
    var typeFace: Typeface? = Typeface.DEFAULT_BOLD
    var fontSizeSP = 14f
    var fontColor = Color.BLACK
    var referenceChar = "0"; var referenceKoef = 0.0858f     // 'referenceChar' height (using chosen font, char size of 'fontSizeSP' and 1.0x scale) divided by screen size, char height in pixels * referenceKoef = marker size in pixels

    var buttonPaddingLeftPercentage = 120f; var buttonPaddingRightPercentage = 120f; var buttonPaddingTopPercentage = 40f; var buttonPaddingBottomPercentage = 40f
    var buttonInnerGapPercentage = 50f

    var buttonsGapHorizontalPercentage = 100f; var buttonsGapVerticalPercentage = 60f

    var markerOutsideSpacePercentage = 30f; var shadowOffsetMarkerSpacePercentage = PointF(3f, 3f)
    /**
     * Negative left and top with positive right and bottom give the same 5 on every side.
     */
    var shadowInsetsMarkerSpacePercentage: RectF = RectF(-5f, -5f, 5f, 5f)
}
