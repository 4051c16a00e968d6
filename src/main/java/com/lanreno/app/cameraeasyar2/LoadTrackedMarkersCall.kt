/*
 * Loads config and activations for a set of tracked QR markers, then hands the set to the QR
 * activator and refreshes the QR state. The web-only config fetch and the activation request run
 * at the same time on Dispatchers.Default inside one runBlocking, which blocks the calling thread
 * until both finish. Only then are the pending QRs stored under the activator's lock. A
 * main-thread block then sets the state, pops a pending QR and clears the start-up flag.
 */
package com.lanreno.app.cameraeasyar2

import android.util.Log
import com.lanreno.app.QRActivator
import com.lanreno.app.cameraeasyar2.CameraActivity.Companion.TAG
import com.lanreno.app.cameraeasyar2.qrmaterial.QRState
import com.lanreno.app.configapi.ConfigAPI
import com.lanreno.app.runOnMainThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class LoadTrackedMarkersCall(
	private val activity: CameraActivity, private val listOfQrs: Set<String>,
	private val qra: QRActivator
) : () -> Unit {
	override fun invoke() {
		Log.w(TAG + "-th", "thread enter (Thread: ${Thread.currentThread().name})")
		// Returns only after both child launches complete, so the pending QRs are stored after the
		// config and activation work.
		runBlocking {
			Log.w(
				TAG + "-th",
				"runBlocking1 enter (Thread: ${Thread.currentThread().name})"
			)
			launch(Dispatchers.Default) {
				Log.w(
					TAG + "-th",
					"launch1 enter (Thread: ${Thread.currentThread().name})"
				)
				ConfigAPI.getConfigWebOnly()
				Log.w(
					TAG + "-th",
					"launch1 exit (Thread: ${Thread.currentThread().name})"
				)
			}
			launch(Dispatchers.Default) {
				Log.w(
					TAG + "-th",
					"launch2 enter (Thread: ${Thread.currentThread().name}) "
				)
				activity.requestActivations(listOfQrs)
				Log.w(
					TAG + "-th",
					"launch2 exit (Thread: ${Thread.currentThread().name})"
				)
			}
		}
		Log.w(TAG + "-th", "runBlocking1 exit (Thread: ${Thread.currentThread().name})")
		runBlocking {
			Log.w(
				TAG + "-th",
				"runBlocking2 enter (Thread: ${Thread.currentThread().name})"
			)
			Log.w(TAG, "onSetOfMarkersIsReady $listOfQrs $this")
			// Stores a new mutable copy of the set while holding the activator's lock.
			synchronized(qra) {
				qra.pendingQRs = listOfQrs.toMutableSet()
			}
			runOnMainThread(0) {
				// An empty set forces DEFAULT, and otherwise the controller recomputes the state.
				if (listOfQrs.isEmpty()) {
					Log.w(
						TAG,
						"istOfQrs.isEmpty() -> QRState.SEND_MATERIAL $listOfQrs $this"
					)
					activity.qrStateController.state = QRState.DEFAULT
				} else {
					activity.qrStateController.updateState()
				}
				qra.popPendingQR(null)
				activity.loadMarkersAtStartUndefinedState = false
			}
		}
		Log.w(
			TAG + "-th",
			"runBlocking2 exit (Thread: ${Thread.currentThread().name})"
		)
		Log.w(TAG + "-th", "thread exit (Thread: ${Thread.currentThread().name})")
	}
}
