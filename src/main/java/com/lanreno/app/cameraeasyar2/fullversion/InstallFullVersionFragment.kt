/*
 * Shows a full-screen dialog whose content slides up as a bottom sheet and offers full-version
 * install and photographer actions. Button taps store a callback in onDismissed and hide the
 * sheet. The sheet callback turns the hidden state into dismiss(), and onDismiss runs the stored
 * callback once. Lifecycle order matters: onViewCreated wires listeners and the sheet behaviour,
 * and onStart configures the window, signals the modal is appearing and expands the sheet after a
 * delay.
 */
package com.lanreno.app.cameraeasyar2.fullversion

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.activity.ComponentActivity
import androidx.fragment.app.DialogFragment

import com.lanreno.app.SIGNAL_ON_INSTALL_FULL_VERSION_TAP
import com.lanreno.app.SIGNAL_ON_MODAL_DID_DISAPPEAR
import com.lanreno.app.SIGNAL_ON_MODAL_WILL_APPEAR
import com.lanreno.app.SIGNAL_SHOW_SETTINGS
import com.lanreno.app.STAT_EVENT_YOUAREPHOTOGRAPHER
import com.lanreno.app.cameraeasyar2.R
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.api.pushcompany.PushCompanyAPI
import com.lanreno.app.openLink
import com.lanreno.app.postValue
import com.lanreno.app.reportEvent
import com.google.android.material.bottomsheet.BottomSheetBehavior

class InstallFullVersionFragment : DialogFragment() {

    companion object {
        const val TAG = "CameraAR-ifvf"
    }

    var bottomSheetBehaviour: BottomSheetBehavior<FrameLayout>? = null
    /**
     * Action deferred until dismissal; it is null unless a button set it, so hiding by a dim tap
     * or a swipe runs nothing extra.
     */
    var onDismissed: (() -> Unit)? = null

    /**
     * Log formatting only, e.g. STATE_EXPANDED prints its name followed by the numeric value in
     * parentheses; unrecognised values print as STATE_UNKNOWN.
     */
    fun toBottomSheetStateString(value: Int): String {
        return when (value) {
            BottomSheetBehavior.STATE_COLLAPSED     -> "STATE_COLLAPSED($value)"
            BottomSheetBehavior.STATE_DRAGGING      -> "STATE_DRAGGING($value)"
            BottomSheetBehavior.STATE_EXPANDED      -> "STATE_EXPANDED($value)"
            BottomSheetBehavior.STATE_HALF_EXPANDED -> "STATE_HALF_EXPANDED($value)"
            BottomSheetBehavior.STATE_HIDDEN        -> "STATE_HIDDEN($value)"
            BottomSheetBehavior.STATE_SETTLING      -> "STATE_SETTLING($value)"
            else -> "STATE_UNKNOWN($value)"
        }
    }

    /**
     * Needs the view to exist because of requireView. The sheet is hideable and skips the
     * collapsed state, so sliding down leads to hidden, and hidden dismisses the whole dialog.
     */
    fun initializeBottomSheet() {
        val bottomSheet = requireView().findViewById<FrameLayout>(R.id.slideContainer)
        Log.w(TAG, "initializeBottomSheet dialog: ${dialog}, bottomSheet: ${bottomSheet} ")
        with(BottomSheetBehavior.from<FrameLayout>(bottomSheet)) {
            Log.w(TAG, "initializeBottomSheet")
            bottomSheetBehaviour = this
            isHideable = true
            skipCollapsed = true
            isFitToContents = true
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet : View, slideOffset : Float) {
                    Log.w(TAG, "bottomSheet onSlide (slideOffset: ${String.format("%5.2f", slideOffset)})")
                }
                override fun onStateChanged(bottomSheet : View, newState : Int) {
                    Log.w(TAG, "bottomSheet onStateChanged (state: ${toBottomSheetStateString(newState)})")
                    if (newState ==  BottomSheetBehavior.STATE_HIDDEN ) {
                        dismiss()
                    }
                }
            })
        }
    }

    fun initializeEvents(view : View) {

        Log.w(TAG, "initializeEvents")

        // The close button consumes taps without any action of its own
        requireView().findViewById<FrameLayout>(R.id.buttonClose).also {
            it.setOnClickListener {
            }
        }

        requireView().findViewById<FrameLayout>(R.id.installFullVersionButton).also {
            it.setOnClickListener {
                // Stored rather than posted now, so the signal goes out only after the hide has
                // dismissed the dialog.
                onDismissed = {
                    postValue(SIGNAL_ON_INSTALL_FULL_VERSION_TAP)
                }
                bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }

        requireView().findViewById<FrameLayout>(R.id.dim).let {
            it.setOnClickListener {
                bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }

        requireView().findViewById<ImageView>(R.id.recFeatureImg)
                .setOnLongClickListener {
                    postValue(SIGNAL_SHOW_SETTINGS)
                    true
                }
        // A nullable lookup: if the layout has no such view, no listener is attached.
        view.findViewById<ViewGroup>(com.lanreno.app.R.id.youAreAPhotographerButtonExtended)?.also {
            it.setOnClickListener {
                reportEvent(STAT_EVENT_YOUAREPHOTOGRAPHER, mapOf("from" to "noapp"))
                onDismissed = {
                    val activity = activity
                    PushCompanyAPI.onButtonClick(activity as ComponentActivity) {
                        // A localized URL wins; the bundled string resource is used only when
                        // LocaleAPI returns null.
                        val url = LocaleAPI.value("photographer_url_appclips") ?: activity.getString(com.lanreno.app.R.string.photographer_url_appclips)
                        openLink(url, activity)
                    }
                }
                bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }
        // Runs after the listeners are set, and before onStart's delayed expand reads
        // bottomSheetBehaviour.
        initializeBottomSheet()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, com.lanreno.app.R.style.AppTheme)
        Log.w(TAG, "onCreate")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.w(TAG, "onCreateView")
        return inflater.inflate(R.layout.layout_install_full_version, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.w(TAG, "onViewCreated")
        initializeEvents(view)
    }

    override fun onStart() {
        super.onStart()
        Log.w(TAG, "onStart")
        // The dialog window exists by onStart, so it is configured here on every start.
        configureDialog(this)
        postValue(SIGNAL_ON_MODAL_WILL_APPEAR)
        // Expansion is posted 100 ms later on the current thread's looper instead of being set at
        // once; if the behaviour is still null by then, the call does nothing.
        Handler().also {
            it.postDelayed({
                bottomSheetBehaviour?.state = BottomSheetBehavior.STATE_EXPANDED
            },100)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Invoked then cleared, so a later dismissal cannot repeat an earlier button's action; the
        // disappear signal is sent on every dismissal.
        onDismissed?.invoke()
        onDismissed = null
        postValue(SIGNAL_ON_MODAL_DID_DISAPPEAR)
    }

    /**
     * Makes the window transparent, undimmed and full-screen, leaving the layout to draw its own
     * backdrop, including the dim view whose tap hides the sheet; cancelable lets back dismiss it.
     */
    private fun configureDialog(fragment: InstallFullVersionFragment) {
        with(fragment.dialog) {
            this?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            this?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
            this?.setCancelable(true)
        }
    }
}
