/*
 * Base analytics hook that MyApp.initMetrica falls back to when its reflected subclass cannot be
 * created. Here, init and push replay only log, and handlePayload logs an intent and passes its
 * data string to receiveDeepLink. That method queues links with a positive company id into
 * QRActivator's shared lists. It opens one at once only if the current activity's activator is
 * idle and activation is complete.
 */
package com.lanreno.app

import android.app.Activity
import android.content.Intent
import android.util.Log

open class Metrica {

    open fun initOnce() {
        Log.w(TAG, "Metrica.initOnce() default stub")
    }

    open fun handlePayload(intent: Intent, context: Activity?) {
        Log.w(TAG, "MetricaDefault.handlePayload() (" + "\n" + intent + ")" +
                "\naction: " + (intent.action ?: "\"\"") +
                "\ndataString: " + (intent.dataString ?: "\"\"") +
                "\nextras: " + (intent.extras ?: "\"\"")
        )

        // Intents without a data string get no deep-link handling.
        intent.dataString?.let { receiveDeepLink(it) }
    }

    open fun receiveDeepLink(value: String) {
        Log.w(TAG, "receiveDeepLink (\"$value\") CompanyIdFromQR: ${readCompanyIdFromQR(value)}")

        // - далеко не все QR содержат в себе Company_ID
        if (readCompanyIdFromQR(value) > 0) {
            // The remoteQRs lock is taken before the intentQRs lock, so any code holding both must
            // take them in this order or the two can deadlock.
            synchronized(QRActivator.remoteQRs) {
                QRActivator.remoteQRs.add(value)

                synchronized(QRActivator.intentQRs) {
                    QRActivator.intentQRs.add(value)
                }
            }

            // запускаем обработку только если возможно
            val activatorHolder = MyApp.currentActivity?.get() as? QRActivator.IGetQRActivator
            val activator = activatorHolder?.GetQRActivator()

            if (activator?.qrProcessing == false && activatorHolder?.isCompleteActivation() == true) {
                Log.w(TAG, "opening $value")
                activator?.popPendingQR(null)
            } else {
                Log.w(TAG, "opening \"$value\" wait until (qrProcessing == false), now qrActivator: ${activator}, qrProcessing: ${activator?.qrProcessing}")
            }
        }
    }

    open fun processPushIntents()  {
        Log.w(TAG, "Metrica.processPushIntents() default stub")
    }

    open fun isAbstract(): Boolean {
        return true
    }

    companion object {
        val TAG = "CameraAR-mtrc"
    }
}
