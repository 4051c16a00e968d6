/*
 * Shows modal dialogs on the current activity and tracks open alert ids in the shared cs list, so
 * a request whose id is already listed returns null. Each display method checks the id and then
 * builds and shows the dialog inside a local delegate passed to runOnMainThreadBlocking. The
 * delegate returns a WillDismissAlert or CustomProgress handle that the caller can use to close
 * the dialog. Modal will-appear, will-disappear and did-disappear signals are posted with
 * postValue over the dialog's life, and a positive autoCloseTime closes it through a
 * java.util.Timer. CustomProgress also subscribes to named events for progress and closing, and
 * registers a render callback keyed by id, and its dismiss override removes all of these.
 */
package com.lanreno.app

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.Timer
import java.util.TimerTask

/**
 * The constructor Context is used only by displayAlertCustom, for its builder and colour lookups;
 * the other display methods build on the current activity.
 */
class AlertController( val context: Context) {
    /**
     * Constructing a handle adds its id to cs under the lock, so the id counts as open until
     * dismiss or a dialog listener removes it again.
     */
    open class WillDismissAlert(val id: Int, val dialog: AlertDialog) {
        init {
            synchronized(cs) {
                cs.add(id)
            }
        }
        open fun dismiss() {
            // The will-disappear signal goes out before the dialog closes; the dialog's own
            // dismiss listener, where one is set, then posts did-disappear.
            postValue(SIGNAL_ON_MODAL_WILL_DISAPPEAR)
            // A failure from dialog.dismiss is logged and swallowed, so the id below is still
            // removed.
            try { dialog.dismiss() } catch(err: Exception) {
                Log.e(TAG, "AlertController.dismiss() $err\n${err.stackTraceToString()}")
            }
            synchronized(cs) {
                // With an Int argument, Kotlin's MutableList.remove removes the element rather
                // than an index; removing an id that is no longer present returns false and
                // changes nothing, so the several removal paths can all run.
                cs.remove(id)
            }
        }
    }

    /**
     * Returns null when the id is already open, when there is no current activity, or when that
     * activity is finishing. autoCloseTime is in seconds, and zero or a negative value disables
     * auto-close.
     */
    fun displayAlert(
        id: Int,
        title: String,
        message: String?,
        forceUIThread: Boolean = true,
        onClickBehavior: (() -> Unit)? = null,
        autoCloseTime: Double = -1.0,
        cancelable: Boolean = true,
        buttonLabel: String = "Ok"
    ): WillDismissAlert? {
        // The id is only checked here; it enters cs later, when the handle is built after show.
        if(cs.contains(id)) {
            return null
        }
        var result: WillDismissAlert? = null
        // A local anonymous function is used so that each return null exits only the delegate; its
        // value reaches the caller through result.
        val delegate = fun(): WillDismissAlert? {
            val activity = (MyApp.currentActivity?.get() ?: return null)
            if(activity.isFinishing) return null

            postValue(SIGNAL_ON_MODAL_WILL_APPEAR)
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(title)
            if(message != null) builder.setMessage(message)
            // The single button exists only when a click callback is given. Without one, the
            // dialog closes only by cancel (if cancelable), by the timer or by the handle.
            if(onClickBehavior != null) {
                builder.setNegativeButton(buttonLabel) { di, v ->
                    di.dismiss()
                    onClickBehavior?.invoke()
                }
            }
            builder.setCancelable(cancelable)
            val dialog = builder.create()
            // The timer is created before the listeners so that the dismiss listener can cancel a
            // pending close.
            val timer = if (autoCloseTime > 0.0) Timer() else null

            // Android routes cancel, button clicks and handle dismissal through dismiss, so this
            // listener is where the timer is stopped, did-disappear is posted and the id is freed
            // on every close.
            dialog.setOnDismissListener { _ ->
                timer?.cancel()
                postValue(SIGNAL_ON_MODAL_DID_DISAPPEAR)
                synchronized(cs) {
                    cs.remove(id)
                }
            }

            // Cancelling by back key or outside touch bypasses WillDismissAlert.dismiss, so the
            // will-disappear signal is posted here instead; the dismiss listener follows.
            dialog.setOnCancelListener { _ ->
                postValue(SIGNAL_ON_MODAL_WILL_DISAPPEAR)
                synchronized(cs) {
                    cs.remove(id)
                }
            }


            dialog.show()

            // This local result shadows the outer one and is built after show, so cs holds the id
            // only once the dialog is on screen.
            val result = WillDismissAlert(id, dialog)
            // Schedule timeout
            if (autoCloseTime > 0.0) {
                // The task runs on the timer's own thread. For example, an autoCloseTime of 2.5
                // gives a delay of 2500 ms.
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        result.dismiss()
                    }
                }, (autoCloseTime * 1_000.0).toLong())
            }

            // getButton returns null when no negative button was added, which is why the ?.
            // operator guards the colour change.
            val buttonBackground = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            buttonBackground?.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.text_color, null))
            return result
        }


        // result is read right after this call, so it holds the delegate's value only if the block
        // has run by then.
        runOnMainThreadBlocking(0) { result = delegate() }
        return result
    }

    /**
     * Each button is added only when its text is non-null, and a click dismisses the dialog before
     * running that button's callback.
     */
    fun displayAlertCustom(
        id: Int,
        title: String?,
        message: String?,
        positiveButtonText: String? = null,
        onPositiveButtonClick: (() -> Unit)? = null,
        negativeButtonText: String? = null,
        onNegativeButtonClick: (() -> Unit)? = null,
        cancelable: Boolean = true
    ): WillDismissAlert? {
        if(cs.contains(id)) {
            return null
        }
        var result: WillDismissAlert? = null
        val delegate = fun(): WillDismissAlert? {
            val activity = (MyApp.currentActivity?.get() ?: return null)
            if(activity.isFinishing) return null

            postValue(SIGNAL_ON_MODAL_WILL_APPEAR)
            // Create AlertDialog builder
            val builder = AlertDialog.Builder(context)

            // Set title and message
            if (title != null) {
                builder.setTitle(title)
            }
            if (message != null) {
                builder.setMessage(message)
            }

            // Set positive button
            if (positiveButtonText != null) {
                builder.setPositiveButton(positiveButtonText) { dialog, _ ->
                    dialog.dismiss()
                    onPositiveButtonClick?.invoke()
                }
            }

            // Set negative button
            if (negativeButtonText != null) {
                builder.setNegativeButton(negativeButtonText) { dialog, _ ->
                    dialog.dismiss()
                    onNegativeButtonClick?.invoke()
                }
            }
            builder.setCancelable(cancelable)

            // Create and show the dialog
            val dialog = builder.create()
            dialog.show()

            // This listener frees the id and posts did-disappear. No cancel listener is set here,
            // so the will-disappear signal comes only from the handle's dismiss.
            dialog.setOnDismissListener { _ ->
                postValue(SIGNAL_ON_MODAL_DID_DISAPPEAR)
                synchronized(cs) {
                    cs.remove(id)
                }
            }

            // Change button colors
            val buttonBackground = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            buttonBackground?.setTextColor(ResourcesCompat.getColor(context.resources, R.color.text_color, null))
            val buttonBackground2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            buttonBackground2?.setTextColor(ResourcesCompat.getColor(context.resources, R.color.text_color, null))

            val result = WillDismissAlert(id, dialog)

            return result
        }
        runOnMainThreadBlocking(0) { result = delegate() }
        return result
    }

    class CustomProgress(id: Int, private val progressBar: ProgressBar, val progressText: TextView, dialog: AlertDialog): WillDismissAlert(id, dialog) {
        data class Event(val time: Long, val receivedBytes: Long)

        var speed: Double = 0.0
        var humanReadableSpeed: String = ""
        var currentEventTime: Long = 0
        var previewEventTime: Long = 0
        var currentReceivedBytes: Long = 0
        var previewReceivedBytes: Long = 0
        val events: MutableList<Event> = mutableListOf()
        val eventsMaxSize: Int = 10

        private var renderLoopId: Int = 0
        private var progressValueKey: String = ""
        private var progressIDkey: String = ""
        private var progressEvent: String = ""
        private var endEvents: List<String> = emptyList()
        var textView2: TextView? = null

        /**
         * A payload is ignored unless it is a Map with an Int under progressIDkey equal to this
         * dialog's id. That key is set by startProgressListening, so end events are matched with
         * the same id key as progress events. The dismiss is posted to the main looper.
         */
        private val closeObserver = Observer<Any> { next ->
            val nextDict = next as? Map<String, Any?> ?: return@Observer
            val nextID = nextDict[this.progressIDkey] as? Int ?: return@Observer

            if(nextID != id) return@Observer
            Handler(Looper.getMainLooper()).post {
                this.dismiss()
            }
        }

        /**
         * The progress value must be a Float fraction, and it is scaled by the bar's max. For
         * example, with max 100 a value of 0.42f sets progress 42. Values of any other type are
         * ignored.
         */
        private val progressObserver = Observer<Any> { next ->
            val nextDict = next as? Map<String, Any?> ?: return@Observer
            val nextID = nextDict[this.progressIDkey] as? Int ?: return@Observer

            if(nextID != id) return@Observer
            val progress = nextDict[this.progressValueKey] as? Float ?: return@Observer

            Handler(Looper.getMainLooper()).post {
                Log.w(TAG, "progressBar.max: ${this.progressBar.max}, progress: $progress, resultProgress: ${(this.progressBar.max * progress).toInt()}")
                this.setProgress((this.progressBar.max * progress).toInt())
            }
        }

        /**
         * Tapping the bar flips the flag shared by all progress dialogs and shows or hides
         * textView2 to match.
         */
        fun initListener() {
            progressBar.setOnClickListener {
                displayVerboseInfo = !displayVerboseInfo
                toggleVerboseInfo(displayVerboseInfo)
            }
        }

        fun toggleVerboseInfo(show: Boolean) {
            textView2?.visibility = if (show) View.VISIBLE else View.GONE
        }

        init {
            this.initListener()
            toggleVerboseInfo(Companion.displayVerboseInfo)
        }

        fun setProgress(v: Int) {
            progressBar?.let { progressBar ->
                Log.w(TAG, "v != 0: ${v != 0}, isIndeterminate: ${progressBar.isIndeterminate} ")
                progressBar.setProgress(v)
            }
        }



        /**
         * Previously attached end observers are removed first, so repeated calls do not stack.
         * With an owner, observation goes through weakObserve; without one it lasts until dismiss
         * removes it.
         */
        fun startEndListening(events: List<String>, owner: LifecycleOwner?) {
            Handler(Looper.getMainLooper()).post {
                stopEndListening()
                if(owner != null) {
                    events.forEach { event ->
                        weakObserve(event, owner, closeObserver)
                    }
                } else {
                    events.forEach { event ->
                        observeForever(event, closeObserver)
                    }
                }
                // The list is kept so that stopEndListening detaches exactly these events later.
                this.endEvents = events
            }
        }

        /**
         * The keys and event name are stored only after the observer is attached; progressObserver
         * reads them when a value arrives.
         */
        fun startProgressListening(event: String, owner: LifecycleOwner?, progressKey: String, idkey: String) {
            Handler(Looper.getMainLooper()).post {
                stopProgressListening()
                if(owner != null) {
                    weakObserve(event, owner, progressObserver)
                }
                else {
                    observeForever(event, progressObserver)
                }
                this.progressValueKey = progressKey
                this.progressIDkey = idkey
                this.progressEvent = event
            }
        }
        /**
         * afc is obtained by sending an empty map with setValue and reading KEY_IADDREMOVECALL
         * from it afterwards. If that entry is absent, no loop is registered and renderLoopId
         * keeps its previous value.
         */
        fun startRenderLoop(id: Int) {
            Handler(Looper.getMainLooper()).post {
                // Any loop registered earlier is removed first, using the id that was stored for
                // it.
                stopRenderLoop(renderLoopId)
                val dict: MutableMap<String, Any?> = mutableMapOf()
                setValue(SIGNAL_GET_IADDREMOVECALL, dict)
                val afc =  dict[KEY_IADDREMOVECALL] as IAddRemoveOnceCanCall? ?: return@post
                this.renderLoopId = id
                afc.addICall(object : ICall {
                    override fun call() {
                        // Each call emits a synthetic render signal carrying this dialog's id.
                        setValue(SIGNAL_SYNTHETIC_RENDER, mapOf(KEY_ID to id))
                    }

                    // Equality is based on the id only, so a matching instance can be removed later
                    override fun hashCode(): Int = id
                    override fun equals(other: Any?): Boolean = if(other == null) false else other.hashCode() == this.hashCode()
                })
            }
        }
        private fun stopEndListening() {
            endEvents.forEach { event ->
                removeObserve(event, closeObserver)
            }
        }
        private fun stopProgressListening() {
            removeObserve(progressEvent, progressObserver)
        }
        private fun stopRenderLoop(id: Int) {
            val dict: MutableMap<String, Any?> = mutableMapOf()
            setValue(SIGNAL_GET_IADDREMOVECALL, dict)
            val afc =  dict[KEY_IADDREMOVECALL] as IAddRemoveOnceCanCall? ?: return
            // The placeholder's hashCode and equals depend only on the id. For example,
            // startRenderLoop(7) followed by stopRenderLoop(7) gives two objects with hash 7 that
            // compare equal.
            afc.removeICall(object: ICall {
                override fun call() {}
                // Equality is based on the id only, so it matches the instance added in startRenderLoop
                override fun hashCode(): Int = id
                override fun equals(other: Any?): Boolean = if(other == null) false else other.hashCode() == this.hashCode()
            })
        }

        /**
         * The base dismiss runs first, which sends the signal, closes the dialog and frees the id.
         * The end and progress observers and the render loop are detached after it.
         */
        override fun dismiss() {
            super.dismiss()
            stopEndListening()
            stopProgressListening()
            stopRenderLoop(renderLoopId)
        }

        /**
         * The setter writes VERBOSE_INFO only when the new value differs from verboseInfoApplied,
         * which is the last value written here and starts false; reads always go to VERBOSE_INFO.
         */
        companion object {
            private var verboseInfoApplied = false
            var displayVerboseInfo: Boolean
                get() {
                    return VERBOSE_INFO
                }
                set(value) {
                    if(verboseInfoApplied != value) {
                        verboseInfoApplied = value
                        VERBOSE_INFO = value
                    }
                }
        }
    }
    companion object {
        /**
         * Log tag shared by every message in this file.
         */
        val TAG = "CameraAR-alrt"
        @JvmField
        internal var cs: MutableList<Int> = mutableListOf()
    }

    /**
     * Builds a non-cancelable dialog from the custom_progress layout and returns its
     * CustomProgress handle, or null under the same id, activity and finishing checks as the other
     * methods.
     */
    fun displayCustomProgressAlert(
        id: Int,
        title: String,
        descr: String? = null,
        forceUIThread: Boolean,
        autoCloseTime: Double = -1.0,
        onCloseBehavior: (() -> Unit)? = null
    ): CustomProgress? {
        if (cs.contains(id)) {
            return null
        }

        var result: CustomProgress? = null
        val delegate = fun(): CustomProgress? {
            val activity = (MyApp.currentActivity?.get() ?: return null)
            if (activity.isFinishing) return null

            postValue(SIGNAL_ON_MODAL_WILL_APPEAR)
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            // The layout is inflated with no parent and handed to the dialog through setView
            // below.
            val view = inflater.inflate(R.layout.custom_progress, null)

            view.postInvalidate()
            Log.w(TAG, "view: $view, view.background: ${view.background}, view.layoutParams = ${view.layoutParams}, view.tag: ${view.tag}")



            // setView, the dim amount of zero and a ColorDrawable window background are all
            // applied before show, so only the inflated layout is drawn.
            val alert = builder.create()
                .apply {
                    this.setView(view)
                    window?.setDimAmount(0f)
                    window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
                    // This listener only posts did-disappear; the id is freed by
                    // CustomProgress.dismiss through the base class.
                    setOnDismissListener {
                        postValue(SIGNAL_ON_MODAL_DID_DISAPPEAR)
                    }

                    // setCancelable(false) is applied after a successful show; if show throws, the
                    // error is logged and the code below still runs.
                    try {
                        this.show()
                        this.setCancelable(false)
                        Log.w(TAG, "show SUCCESS")
                    } catch (e: Exception) {
                        Log.e(TAG, "show error:  $e")
                    }

                }

            // findViewById on the dialog finds the inflated views because show has already
            // installed the content.
            alert.findViewById<TextView>(R.id.title).text = title


            val progressBar = alert.findViewById<ProgressBar>(R.id.progressBar)
            val progressText = alert.findViewById<TextView>(R.id.progressText).apply {
                descr?.let {
                    this.text = descr
                }
            }


            // Construction registers the id in cs and attaches the bar's tap listener.
            val result = CustomProgress(
                id,
                progressBar,
                progressText,
                alert
            )

            result.apply {
                // textView2 is assigned after construction, so toggles from later taps reach it.
                textView2 = alert.findViewById<TextView>(R.id.progressText2)
            }


            // Schedule timeout
            if (autoCloseTime > 0.0) {
                // This timer is local to the block and no dismiss listener cancels it. The task
                // cancels it after its single run and posts the dismiss and callback to the main
                // looper.
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        timer.cancel() // Ensure the timer stops after execution
                        Handler(Looper.getMainLooper()).post {
                            result.dismiss()
                            onCloseBehavior?.invoke()
                        }
                    }
                }, (autoCloseTime * 1_000.0).toLong())
            }

            return result
        }

        runOnMainThreadBlocking(0) { result = delegate() }
        return result
    }
    /**
     * Shows the custom_success layout and, by default, closes it after 1 second, running
     * onCloseBehavior after the timer close or a close-button tap.
     */
    fun displayCustomSuccessAlert(
        id: Int,
        title: String,
        forceUIThread: Boolean,
        autoCloseTime: Double = 1.0,
        onCloseBehavior: (() -> Unit)? = null
    ): WillDismissAlert? {
        if(cs.contains(id)) {
            return null
        }
        var result: WillDismissAlert? = null
        val delegate = fun(): WillDismissAlert? {
            val activity = (MyApp.currentActivity?.get() ?: return null)
            if(activity.isFinishing) return null

            postValue(SIGNAL_ON_MODAL_WILL_APPEAR)
            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val view = inflater.inflate(R.layout.custom_success, null)

            view.postInvalidate()

            val textView = view.findViewById<TextView>(R.id.title)
            // The close button may be missing from the layout, which is why it is null-checked
            // before a listener is attached.
            val closeButton = view.findViewById<ImageView>(R.id.closeButton)

            textView.text = title

            val timer = if (autoCloseTime > 0.0) Timer() else null
            val dialog = builder.create().apply {
                this.setView(view)
                this.window?.setDimAmount(0f)
                this.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
                // This listener stops the timer and posts did-disappear; the id is freed by the
                // cancel listener or by the handle's dismiss.
                this.setOnDismissListener {
                    timer?.cancel()
                    postValue(SIGNAL_ON_MODAL_DID_DISAPPEAR)
                }
                this.setOnCancelListener {
                    synchronized(cs) {
                        cs.remove(id)
                    }
                }
                this.show()
            }

            val result = WillDismissAlert(id, dialog)
            // Schedule timeout
            if (autoCloseTime > 0.0) {
                // With the default of 1.0 the task fires after 1000 ms on the timer thread, then
                // dismisses the dialog and runs the callback.
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        result.dismiss()
                        onCloseBehavior?.invoke()
                    }
                }, (autoCloseTime * 1_000.0).toLong())
            }

            if (closeButton != null) {
                // The timer is cancelled first, so a later timer run cannot dismiss the dialog and
                // call onCloseBehavior a second time.
                closeButton.setOnClickListener() {view ->
                    timer?.cancel()
                    result.dismiss()
                    onCloseBehavior?.invoke()
                }
            }

            return result
        }
        runOnMainThreadBlocking(0) { result = delegate() }
        return result
    }
}
