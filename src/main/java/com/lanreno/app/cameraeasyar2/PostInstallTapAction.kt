/*
 * Callback object that posts the install-full-version tap signal each time it is invoked.
 */
package com.lanreno.app.cameraeasyar2

import com.lanreno.app.SIGNAL_ON_INSTALL_FULL_VERSION_TAP
import com.lanreno.app.postValue

internal object PostInstallTapAction: () -> Unit {
	override fun invoke() {
		SIGNAL_ON_INSTALL_FULL_VERSION_TAP.postValue()
	}
}
