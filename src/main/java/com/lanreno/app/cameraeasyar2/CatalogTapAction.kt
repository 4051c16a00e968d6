/*
 * Callback object that posts the catalog-tap signal whenever it is invoked.
 */
package com.lanreno.app.cameraeasyar2

import com.lanreno.app.SIGNAL_ON_CATALOG_TAP
import com.lanreno.app.postValue

internal object CatalogTapAction: () -> Unit {
	override fun invoke() {
		SIGNAL_ON_CATALOG_TAP.postValue()
	}
}
