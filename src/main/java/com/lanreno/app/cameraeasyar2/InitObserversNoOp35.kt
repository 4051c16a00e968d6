/*
 * A callback whose invoke does nothing, with one shared instance kept in its companion.
 */
package com.lanreno.app.cameraeasyar2

internal class InitObserversNoOp35 : () -> Unit {
	override fun invoke() {
		// nop
	}

	companion object {
		val instance = InitObserversNoOp35()
	}
}
