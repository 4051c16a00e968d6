/*
 * Wraps the predict_vk String extension as a reusable (String) -> Boolean function object.
 */
package com.lanreno.app.cameraeasyar2.visitka

import com.lanreno.app.predict_vk

object PredictVk : (String) -> Boolean {
    override operator fun invoke(s: String): Boolean {
        return s.predict_vk()
    }
}
