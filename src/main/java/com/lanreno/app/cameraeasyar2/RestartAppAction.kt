/*
 * Restarts the app into CameraActivity through MyApp.self, and does nothing when self is null.
 */
package com.lanreno.app.cameraeasyar2

import com.lanreno.app.MyApp

internal object RestartAppAction: () -> Unit {
	override fun invoke() {
		MyApp.self?.restart(1000, CameraActivity::class.java)
	}
}
