/*
 * Opens the photographer link, using the LocaleAPI value when it is non-null and the app's string
 * resource otherwise.
 */
package com.lanreno.app.cameraeasyar2

import com.lanreno.app.R
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.openLink

internal class PhotographerLinkAction(private val activity: CameraActivity) : () -> Unit {
	override fun invoke() {
		(LocaleAPI.value("photographer_url_camera") ?: activity.getString(R.string.photographer_url_camera)).openLink(activity)
	}
}
