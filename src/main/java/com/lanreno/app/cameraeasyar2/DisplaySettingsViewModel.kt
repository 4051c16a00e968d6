/*
 * Declares an empty view model that DisplaySettings fetches in onActivityCreated.
 */
package com.lanreno.app.cameraeasyar2

import androidx.lifecycle.ViewModel

class DisplaySettingsViewModel : ViewModel()
