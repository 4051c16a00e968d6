/*
 * Draws one marker button as layers of GLQuad9Renderer: shadow, background, text and icon. A layer
 * is created only when its texture id is nonzero, and the shadow and background layers also need a
 * rectangle. init must run before render, and destroy releases the layers and stops touch
 * listening. Each frame, render updates the touch collider from the matrices and draws every layer
 * with the shared opacity. It passes a different last value to the background layer while the
 * pointer is over the button. This class never assigns touchable; while it is null, render updates
 * no collider and changes no layer.
 */
package com.lanreno.app.cameraeasyar2.buttons

import android.graphics.RectF
import android.util.Log
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import com.lanreno.app.cameraeasyar2.ddd.GLARTouchable
import com.lanreno.app.cameraeasyar2.ddd.GLTouchableQuad

class MarkerButtonRenderer(val inputData: MarkerButtonRendererInputData) {

	companion object {
		val TAG = "CameraAR-mbr"
	}

	var subRenderers: ArrayList<GLQuad9Renderer> = arrayListOf()
	var touchable: GLARTouchable? = null
	/**
	 * Index of the background layer in subRenderers; it stays -1 when no background is created, so
	 * no layer ever gets the hover value.
	 */
	var touchbleRendererIndex: Int = -1

	fun destroy() {
		subRenderers.forEach {
			it.destroy()
		}
		subRenderers.clear()
		(touchable as? GLTouchableQuad)?.stopTouchListening()
	}

	/**
	 * render draws subRenderers in list order, so this call order fixes the order in which the
	 * layers are drawn.
	 */
	fun init() {
		initShadowRendererIfNeed()
		initBackgroundRendererIfNeed()
		initTextRendererIfNeed()
		initIconRendererIfNeed()
	}

	fun initBackgroundRendererIfNeed() {
		if (!shouldContainsBackgroundRenderer()) return
		// Null rectangles fall back to empty geometry and insets, a 0..1 UV rect that covers the
		// whole texture, and a 9-patch UV that collapses to the point 0.5.
		val backgroundRectF = inputData.backgroundRectF ?: RectF(0.0f, 0.0f, 0.0f, 0.0f)
		val background9PathInsetsRectF =
			inputData.background9PathInsetsRectF ?: RectF(0.0f, 0.0f, 0.0f, 0.0f)
		val backgroundTextureUVRectF =
			inputData.backgroundTextureUVRectF ?: RectF(0.0f, 0.0f, 1.0f, 1.0f)
		val backgroundTexture9PatchUVRectF =
			inputData.backgroundTexture9PatchUVRectF ?: RectF(0.5f, 0.5f, 0.5f, 0.5f)
		val backgroundRenderer = GLQuad9Renderer()
		backgroundRenderer.init(
			"${inputData.name}.back",
			backgroundRectF,
			background9PathInsetsRectF,
			inputData.backgroundTexture,
			backgroundTextureUVRectF,
			backgroundTexture9PatchUVRectF,
			getInitialOpacityForBackground()
		)
		subRenderers.add(backgroundRenderer)
		// This is set right after the add, so it points at the background even when the shadow
		// sits before it at index 0.
		touchbleRendererIndex = subRenderers.size - 1
	}

	fun initIconRendererIfNeed() {
		if (!shouldContainsIconRenderer()) return
		// iconLayout holds fractions of the background box: left offset, top offset, width and
		// height. Example: box 0,0,200,100 with 0.1,0.2,0.3,0.6 gives left 20, top 20, right 80
		// and bottom 80. With no background the box is empty, so the icon gets zero size.
		val boxRect = RectF(inputData.backgroundRectF ?: RectF(0.0f, 0.0f, 0.0f, 0.0f))
		val width = boxRect.width()
		val height = boxRect.height()
		boxRect.left += width * inputData.layoutData.precomputedButtonSize.iconLayout[0]
		boxRect.top += height * inputData.layoutData.precomputedButtonSize.iconLayout[1]
		boxRect.right =
			boxRect.left + width * inputData.layoutData.precomputedButtonSize.iconLayout[2]
		boxRect.bottom =
			boxRect.top + height * inputData.layoutData.precomputedButtonSize.iconLayout[3]
		val icon9PathInsetsRectF = RectF(0.0f, 0.0f, 0.0f, 0.0f)
		val iconTextureUVRectF = inputData.iconTextureUVRectF
		val iconTexture9PatchUVRectF = RectF(0.0f, 0.0f, 1.0f, 1.0f)
		val iconRenderer = GLQuad9Renderer()
		iconRenderer.init(
			"${inputData.name}.icon",
			boxRect,
			icon9PathInsetsRectF,
			inputData.iconTexture,
			iconTextureUVRectF,
			iconTexture9PatchUVRectF,
			getInitialOpacityForIcon()
		)
		subRenderers.add(iconRenderer)
	}

	fun initShadowRendererIfNeed() {
		if (!shouldContainsShadowRenderer()) return
		val shadowRectF = inputData.shadowRectF ?: RectF(0.0f, 0.0f, 0.0f, 0.0f)
		val shadow9PathInsetsRectF =
			inputData.shadow9PathInsetsRectF ?: RectF(0.0f, 0.0f, 0.0f, 0.0f)
		val shadowTextureUVRectF = inputData.shadowTextureUVRectF ?: RectF(0.0f, 0.0f, 1.0f, 1.0f)
		val shadowTexture9PatchUVRectF =
			inputData.shadowTexture9PatchUVRectF ?: RectF(0.5f, 0.5f, 0.5f, 0.5f)
		val shadowRenderer = GLQuad9Renderer()
		shadowRenderer.init(
			"${inputData.name}.shadow",
			shadowRectF,
			shadow9PathInsetsRectF,
			inputData.shadowTexture,
			shadowTextureUVRectF,
			shadowTexture9PatchUVRectF,
			getInitialOpacityForShadow()
		)
		subRenderers.add(shadowRenderer)
	}

	fun initTextRendererIfNeed() {
		if (!shouldContainsTextRenderer()) return
		// Unlike the icon, a missing background makes the text box default to the unit rect, so
		// the text can still get a nonzero size from textLayout.
		val boxRect = RectF(inputData.backgroundRectF ?: RectF(0.0f, 0.0f, 1.0f, 1.0f))
		val width = boxRect.width()
		val height = boxRect.height()
		boxRect.left += width * inputData.layoutData.precomputedButtonSize.textLayout[0]
		boxRect.top += height * inputData.layoutData.precomputedButtonSize.textLayout[1]
		boxRect.right =
			boxRect.left + width * inputData.layoutData.precomputedButtonSize.textLayout[2]
		boxRect.bottom =
			boxRect.top + height * inputData.layoutData.precomputedButtonSize.textLayout[3]
		val textRect = RectF(boxRect)
		val text9PathInsetsRectF = RectF(0.0f, 0.0f, 0.0f, 0.0f)
		val textTextureUVRectF = inputData.textTextureUVRectF
		val textTexture9PatchUVRectF = RectF(0.0f, 0.0f, 1.0f, 1.0f)
		val textRenderer = GLQuad9Renderer()
		textRenderer.init(
			"${inputData.name}.text",
			textRect,
			text9PathInsetsRectF,
			inputData.textTexture,
			textTextureUVRectF,
			textTexture9PatchUVRectF,
			getInitialOpacityForText()
		)
		subRenderers.add(textRenderer)
		val textLayout = inputData.layoutData.precomputedButtonSize.textLayout
		Log.w(TAG, "textRectF: $textRect, textLayout: (${textLayout[0]}, ${textLayout[1]}, ${textLayout[2]}, ${textLayout[3]})")
	}

	fun render(projectionMatrix: Matrix44F?, cameraview: Matrix44F?, opacity: Float) {
		if (projectionMatrix == null) return
		if (cameraview == null) return
		// This is read before updateCollider, so the hover value comes from the state before this
		// frame's collider update.
		val isOver = touchable?.isOver ?: 0
		touchable?.updateCollider(
			projectionMatrix,
			cameraview,
			Vec2F(
				1f,
				inputData.layoutData.inputMarkerSize.y.toFloat() / inputData.layoutData.inputMarkerSize.x.toFloat()
			)
		)
		subRenderers.forEachIndexed { index, subRenderer ->
			subRenderer.render(
				projectionMatrix,
				cameraview,
				opacity,
				if (index == touchbleRendererIndex && isOver > 0) 0.5f else 1.0f
			)
		}
	}

	// utility methods

	fun shouldContainsBackgroundRenderer(): Boolean {
		// A texture id of 0 means there is no layer. Icon and text need no rectangle of their own
		// because they are placed inside the background box.
		return (inputData.backgroundTexture != 0) && (inputData.backgroundRectF != null)
	}

	fun shouldContainsIconRenderer(): Boolean {
		return (inputData.iconTexture != 0)
	}

	fun shouldContainsShadowRenderer(): Boolean {
		return (inputData.shadowTexture != 0) && (inputData.shadowRectF != null)
	}

	fun shouldContainsTextRenderer(): Boolean {
		return (inputData.textTexture != 0)
	}

	// getters and setters

	fun getInitialOpacityForBackground(): Float {
		return 1.0f
	}

	fun getInitialOpacityForIcon(): Float {
		return 1.0f
	}

	fun getInitialOpacityForShadow(): Float {
		// The shadow starts at half opacity; the other layers start at 1.
		return 0.5f
	}

	fun getInitialOpacityForText(): Float {
		return 1.0f
	}

}
