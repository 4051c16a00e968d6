/*
 * Supplies MarkerButtonRenderer with one button's name prefix, its layout item and its texture
 * ids, where 0 turns a layer off. The rectangles may be null; the renderer then uses defaults.
 */
package com.lanreno.app.cameraeasyar2.buttons

import android.graphics.RectF

class MarkerButtonRendererInputData(
	val name: String,
	val layoutData: LayoutBuilderOutputData.Item,
	val shadowTexture: Int,
	val backgroundTexture: Int,
	val textTexture: Int,
	val iconTexture: Int,
	val shadowRectF: RectF?,
	val shadow9PathInsetsRectF: RectF?,
	val shadowTextureUVRectF: RectF?,
	val shadowTexture9PatchUVRectF: RectF?,
	val backgroundRectF: RectF?,
	val background9PathInsetsRectF: RectF?,
	val backgroundTextureUVRectF: RectF?,
	val backgroundTexture9PatchUVRectF: RectF?,
	val textTextureUVRectF: RectF,
	val iconTextureUVRectF: RectF
)
