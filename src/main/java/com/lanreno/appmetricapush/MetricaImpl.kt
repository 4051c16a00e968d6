/*
 * Connects the app's metrica hooks to the Yandex AppMetrica SDK and its push module. initOnce
 * activates the SDK once and subscribes to two app signals: one answers PushHandler's request for
 * the payload extra key, the other forwards reported events to the SDK. Incoming intents go to
 * PushHandler, which queues them while no activity exists. processPushIntents later handles the
 * current activity's intent and then drains that queue.
 */
package com.lanreno.appmetricapush

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.lanreno.app.AnyToken
import com.lanreno.app.KEY_NAME
import com.lanreno.app.KEY_PARAMS
import com.lanreno.app.MyApp
import com.lanreno.app.SIGNAL_ON_REPORT_EVENT
import com.lanreno.app.SIGNAL_YANDEX_PAYLOAD_GET
import com.lanreno.app.STAT_EVENT_OPEN_APPLICATION
import com.lanreno.app.isInstantApp
import com.lanreno.app.observeForever
import com.lanreno.app.reportEvent
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.metrica.push.YandexMetricaPush

class MetricaImpl: com.lanreno.app.Metrica() {
    companion object {
        var isInited = false
        var instantPrefix = ""
    }
    override fun isAbstract(): Boolean = false
    override fun handlePayload(intent: Intent, context: Activity?) {
        Log.w(TAG, "Metrica.handlePayload(intent: ${intent}, context: ${context})")
        PushHandler.handlePayload(intent, context)
    }
    override fun initOnce() {
        if(isInited) return
        // The flag is set before the null checks, so a run that returns early because no app
        // exists is never retried.
        isInited = true
        Log.w(TAG, "MetricaImpl initOnce()")
        val app = MyApp.self
        app ?: return
        // Prefers the current activity and falls back to the application context.
        var context = MyApp.currentActivity?.get() ?: app.applicationContext
        context ?: return
        val config = YandexMetricaConfig.newConfigBuilder("0d382c20-b0ca-40a2-af67-0e454f4f4f4c").withLogs().build()
        YandexMetrica.activate(context, config)
        YandexMetrica.enableActivityAutoTracking(app)
        YandexMetricaPush.init(context)
        Log.w(MyApp.TAG, "MetricaImpl push-token: \"${YandexMetricaPush.getToken()}\"")
        // PushHandler.payload reads the token right after setting the signal, so it gets this key
        // only once this observer is registered.
        SIGNAL_YANDEX_PAYLOAD_GET.observeForever { mightToken ->
            val token = mightToken as? AnyToken ?: return@observeForever
            token.value = ".extra.payload"
        }
        SIGNAL_ON_REPORT_EVENT.observeForever { signal ->
            val map = signal as? Map<String, Any?> ?: return@observeForever
            val eventName = map[KEY_NAME] as? String ?: return@observeForever
            val params = map[KEY_PARAMS] as? Map<String, Any>
            Log.w(TAG, "SIGNAL_ON_REPORT_EVENT eventName: \"${eventName}\" params: ${params?.let{"Some"} ?: "null"}")
            // For an instant app, an event named "x" is reported as "instant_x".
            YandexMetrica.reportEvent(instantPrefix + eventName, params)
        }
        // Set before the open-application event is reported, and read per event by the observer
        // above.
        instantPrefix = if(isInstantApp(app)) "instant_" else ""
        STAT_EVENT_OPEN_APPLICATION.reportEvent()
    }
    override fun processPushIntents() {
        // Without an activity nothing runs, and queued intents stay queued.
        val context = MyApp.currentActivity?.get() ?: return
        val intent = context.intent ?: return
        PushHandler.handlePayload(intent, context)
        // Replay intents that arrived while no activity was available
        while(0 < PushHandler.silenIntents.size) {
            val silen = PushHandler.silenIntents[0]
            PushHandler.handlePayload(silen, context)
            // Removed only after handling; with a non-null context handlePayload never re-queues,
            // so the loop ends.
            PushHandler.silenIntents.removeAt(0)
        }
    }
}
