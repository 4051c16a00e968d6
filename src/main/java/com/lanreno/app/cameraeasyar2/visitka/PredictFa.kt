/*
 * Wraps the predict_fa String extension as a reusable (String) -> Boolean function object.
 */
package com.lanreno.app.cameraeasyar2.visitka

import com.lanreno.app.predict_fa

object PredictFa : (String) -> Boolean {
    override operator fun invoke(s: String): Boolean {
        return s.predict_fa()
    }
}
