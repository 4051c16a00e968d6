/*
 * A callback that calls the activity's onCreateStuff each time it is invoked.
 */
package com.lanreno.app.cameraeasyar2

internal class OnCreateAction(private val activity: CameraActivity) :

	(() -> Unit) {
	override fun invoke() {
		activity.onCreateStuff()
	}
}
