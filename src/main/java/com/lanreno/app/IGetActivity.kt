/*
 * Contract for an implementer that returns an Activity through one getter.
 */
package com.lanreno.app

import android.app.Activity

interface IGetActivity {
    fun GetActivity(): Activity
}
