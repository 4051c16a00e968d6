/*
 * Holds the result of a button layout: one Item per placed button, plus the content directory, the
 * two factors between marker and font units and a text width cap.
 */
package com.lanreno.app.cameraeasyar2.buttons

import android.graphics.Point
import android.graphics.RectF
import com.lanreno.app.api.ButtonModelBase

class LayoutBuilderOutputData {
	var items: ArrayList<Item> = arrayListOf()
	var idDirectoryPath: String = ""
	var markerToFontFactor: Float = 1f
	var fontToMarkerFactor: Float = 1f
	var maxTextWidthPx: Int = 1000

	/**
	 * One placed button: its source model, the precomputed size, the marker size and scale used,
	 * and its button, touch, icon, text and shadow rectangles.
	 */
	class Item(
		val inputButtonData: ButtonModelBase,
		val precomputedButtonSize: MarkerButtonsLayoutBuilder.ButtonSizePrecomputedData,
		val inputMarkerSize: Point,
		val inputScale: Float,
		val buttonRectF: RectF,
		val touchRectF: RectF,
		val iconRectF: RectF,
		val textRectF: RectF,
		val shadowRectF: RectF,
		val config: MarkerButtonsLayoutBuilderConfig
	)

}
