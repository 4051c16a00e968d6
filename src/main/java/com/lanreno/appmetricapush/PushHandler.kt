/*
 * Turns push intents into deep links. It gets the payload extra's key through a signal round-trip
 * and reads the intent's action, payload and data URI. With no activity it queues the intent in
 * silenIntents for MetricaImpl.processPushIntents to replay. A silent push with a payload is
 * passed on as a deep link; otherwise a non-empty data URI is.
 */
package com.lanreno.appmetricapush

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.lanreno.app.AnyToken
import com.lanreno.app.MyApp
import com.lanreno.app.SIGNAL_YANDEX_PAYLOAD_GET
import com.lanreno.app.setValue
import com.lanreno.app.api.pushcompany.PushCompanyAPI

class PushHandler {
    companion object {
        var TAG = "CameraAR-mtrc"
        var silenIntents = ArrayList<Intent>()
        // Asks the metrica observer for the extra key holding the push payload
        val payload: String
            get() {
                // If no observer writes the token, its initial value is returned as the key.
                val token = AnyToken("")
                SIGNAL_YANDEX_PAYLOAD_GET.setValue(token)
                return token.value.toString()
            }
        fun handlePayload(intent: Intent, context: Activity?) {
            val payloadKey = payload
            Log.w(TAG, "PushHandler.handlePayload(\n${intent})\naction: ${intent.action ?: "\"\""}\npayload: ${intent.getStringExtra(payloadKey) ?: "\"\""}\ndataString: ${intent.dataString ?: "\"\""}\nextras: ${intent.extras ?: "\"\""}")
            val action = intent.action ?: ""
            val payload = intent.getStringExtra(payloadKey) ?: ""
            val dataUri = intent.dataString ?: ""
            // Queues the intent before any action check, so every intent waits until an activity
            // exists.
            context ?: run {
                silenIntents.add(intent)
                Log.w(TAG, "context is null wait for activity. silenIntents.add(intent)")
                return
            }
            if(action == "com.lanreno.app.action.ymp.SILENT_PUSH_RECEIVE" && 0 < payload.length) {
                MyApp.metrica?.receiveDeepLink(payload)
                // This payload also calls PushCompanyAPI.invalidateDisc.
                if(payload == "invalidate.push.company") {
                    PushCompanyAPI.invalidateDisc()
                }
                // Returning here skips the data URI below.
                return
            }
            if(dataUri.isNotEmpty()) {
                MyApp.metrica?.receiveDeepLink(dataUri)
            }
        }
    }
}
