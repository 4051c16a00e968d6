/*
 * Despite its name, invoke does nothing, and the companion holds one shared instance.
 */
package com.lanreno.app.cameraeasyar2

internal class InitObserversOnClick14 : () -> Unit {
	override fun invoke() {
		// nop
	}

	companion object {
		val instance = InitObserversOnClick14()
	}
}
