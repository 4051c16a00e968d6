/*
 * Keeps a process-wide registry that maps each key to one LiveSignal, which passes values to its
 * observers. Each observer is wrapped in a Holder that may be tied to a LifecycleOwner; when that
 * owner is destroyed, the Holder removes itself. setValue delivers straight away, while postValue
 * merges bursts of posts into one later delivery through runOnMainThread. Lifecycle registration
 * is posted to the main looper when isNotMain reports another thread. Removing the last observer
 * also drops the signal from the registry.
 */
package com.lanreno.app.signal

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import com.lanreno.app.SIGNAL_ON_MARKER_IN
import com.lanreno.app.isNotMain
import com.lanreno.app.runOnMainThread

class LiveSignal(val key: String) {
    companion object {
        val TAG = "CameraAR-ls"
        var events = hashMapOf<String, LiveSignal>()

        /**
         * Creates and stores a signal on first use, so every caller with the same key shares one
         * instance until removeAllObservers drops it.
         */
        operator fun get(key: String): LiveSignal {
            synchronized(events) {
                val event = events[key] ?: LiveSignal(key)
                events[key] = event
                return event
            }
        }
    }

    data class Holder(var liveCycle: LifecycleOwner?, var observer: Observer<Any>,
                      var signal: LiveSignal,
                      val isWeak: Boolean, var message: String): LifecycleObserver{

        /**
         * Takes this holder out of the signal's list and the owner's lifecycle, so no delivery
         * reaches it after destroy.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            if (signal.key == SIGNAL_ON_MARKER_IN) {
                Log.w(TAG, "SIGNAL_ON_MARKER_IN onDestroy(message: $message, isWeak: $isWeak, " +
                    "s.observers.contains(this):${signal.observers.contains(this)}, " +
                    "totalObservers: ${signal.observers.size}, this: $this)")
            }

            synchronized(signal.observers) {
                signal.observers.remove(this)
            }
            liveCycle?.lifecycle?.removeObserver(this)
            liveCycle = null
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPause() {
            if (signal.key == SIGNAL_ON_MARKER_IN) {
                Log.w(TAG, "SIGNAL_ON_MARKER_IN onPause(message: $message, isWeak: $isWeak, " +
                    "s.observers.contains(this):${signal.observers.contains(this)}, " +
                    "totalObservers: ${signal.observers.size}, this: $this)")
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume() {
            if (signal.key == SIGNAL_ON_MARKER_IN) {
                Log.w(TAG, "SIGNAL_ON_MARKER_IN onResume (message: $message, isWeak: $isWeak, " +
                        "s.observers.contains(this):${signal.observers.contains(this)}, " +
                        "totalObservers: ${signal.observers.size}, this: $this)")
            }
        }
    }

    var observers = arrayListOf<Holder>()
    var postedValue: Any? = null
    var postComplete = true

    /**
     * Differs from observe only in the isWeak flag, which the shown code reads only in log
     * messages.
     */
    fun weakObserve(liveCycle: LifecycleOwner, observer: Observer<Any>) {
        val holder = Holder(liveCycle, observer, this, true, "")
        // When registration is posted, the holder is already in the list and can receive values
        // before the lifecycle knows about it.
        if (Thread.currentThread().isNotMain()) {
            Handler(Looper.getMainLooper()).post {
                liveCycle.lifecycle.addObserver(holder)
            }
        } else {
            liveCycle.lifecycle.addObserver(holder)
        }
        synchronized(observers) { observers.add(holder) }
    }

    fun observe(liveCycle: LifecycleOwner, observer: Observer<Any>) {
        val holder = Holder(liveCycle, observer, this, false, "")
        if (Thread.currentThread().isNotMain()) {
            Handler(Looper.getMainLooper()).post {
                liveCycle.lifecycle.addObserver(holder)
            }
        } else {
            liveCycle.lifecycle.addObserver(holder)
        }
        synchronized(observers) { observers.add(holder) }
    }

    /**
     * With no owner, the holder gets every value whatever atleastState is, and only removeObserver
     * or removeAllObservers takes it out.
     */
    fun observeForever(observer: Observer<Any>) {
        val holder = Holder(null, observer, this, false, "")
        synchronized(observers) { observers.add(holder) }
    }

    // While a post is pending, later posts only replace the value delivered on the main thread.
    fun postValue(value: Any?, atleastState: Lifecycle.State = Lifecycle.State.STARTED) {
        // Written before the lock, so the pending runnable reads the newest value.
        postedValue = value
        synchronized(this) {
            if (!postComplete) {
                return
            }
            // If v1, v2 and v3 are posted before the runnable runs, only v3 is delivered, and the
            // atleastState of the first post is used.
            postComplete = false
        }

        runOnMainThread(0) { synchronized(this) {
            val v = this@LiveSignal.postedValue
            postComplete = true
            setValue(v, atleastState)
        } }
    }


    fun removeAllObservers() {
        synchronized(observers) {
            observers.forEach { it.liveCycle?.lifecycle?.removeObserver(it) }
            observers.clear()
        }

        synchronized(events) {
            // Only unmaps the key while it still points at this instance.
            events.filter { it.value == this}.forEach { events.remove(it.key) }
        }
    }

    fun removeObserver(observer: Observer<Any>) {
        var h: Holder? = null
        synchronized(observers) {
            // Walks backwards to find the most recently added match; only that holder's lifecycle
            // registration is removed at the end, although every match leaves the list.
            val iterator = observers.listIterator(observers.size)
            while (iterator.hasPrevious()) {
                val previous = iterator.previous()
                if (previous.observer == observer) {
                    h = previous
                    break
                }
            }
            observers.removeAll { it.observer == observer }
        }

        // An empty signal is dropped from the registry, so a later get(key) builds a new one.
        if (observers.size == 0) removeAllObservers()
        Log.w(TAG, "$key removed observer ${observer}, observers.size: ${observers.size}")

        h?.let { h2 -> h2.liveCycle?.lifecycle?.removeObserver(h2) }
    }

    fun setValue(value: Any?, atleastState: Lifecycle.State = Lifecycle.State.STARTED) {
        synchronized(observers) {
            // Iterates over a copy, so an observer that removes itself during onChanged does not
            // disturb the loop.
            observers.toList().forEachIndexed { i, h ->
                Log.w(TAG, "$key atleastState: $atleastState, observer: ${i+1}/${observers.size}, setValue(${value}))  ${h.observer}")
                // A null owner makes the test null != false, which is true. An owner in CREATED
                // with atleastState STARTED is skipped.
                if (h.liveCycle?.lifecycle?.currentState?.isAtLeast(atleastState) != false) h.observer.onChanged(value)
            }
        }
    }
}
