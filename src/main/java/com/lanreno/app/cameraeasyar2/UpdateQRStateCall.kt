/*
 * A callback that makes the activity's QR state controller recompute its state.
 */
package com.lanreno.app.cameraeasyar2

internal class UpdateQRStateCall(private val activity: CameraActivity) : () -> Unit {
	override fun invoke() {
		activity.qrStateController.updateState()
	}
}
