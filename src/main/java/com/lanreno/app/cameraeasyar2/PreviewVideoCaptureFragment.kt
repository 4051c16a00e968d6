/*
 * Shows a just-recorded video for preview and lets the user save it to the gallery, share it, or
 * leave, with a confirmation step before leaving unsaved. The video path comes in through the
 * fragment arguments and is read in onCreate. onViewCreated wires the buttons and the fullscreen
 * toggle. onResume builds the player on the TextureView, and onStop releases it. The onStopCalled
 * flag links these two so the player is rebuilt only after a release. Back presses are handled in
 * a fixed order: the child warning fragment first, then fullscreen, then the close button.
 */
package com.lanreno.app.cameraeasyar2

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import cn.garretix.sdk.IGarreTixController
import com.lanreno.app.R as R0
import com.lanreno.app.REQUEST_CODE_VIDEO_RECORD_COMPLETE_SHARE
import com.lanreno.app.ShareSheet
import com.lanreno.app.VideoPreviewExittWarningFragment
import com.lanreno.app.addVideoToGallery
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.fdel
import com.lanreno.app.hideSystemUI
import com.lanreno.app.isAppInstalled
import com.lanreno.app.isInstantApp
import com.lanreno.app.isRtl
import com.lanreno.app.loadBoolVar
import com.lanreno.app.reportEvent
import com.lanreno.app.shareForResult
import com.lanreno.app.showSystemUI
import com.lanreno.app.view.ButtonWithBottomLabel
import com.lanreno.app.view.VideoPlayerControllerViewPlusMediaPLayer
import com.lanreno.app.view.setOnDoubleClickListener
import java.io.File

private const val PATH_TO_VIDEO_FILE = "PATH_TO_VIDEO_FILE"

/**
 * Does nothing below API 23, where neither the status bar icon style nor its color is changed. A
 * light foreground means light icons, so the LIGHT_STATUS_BAR flag is cleared; otherwise it is
 * set. Other systemUiVisibility bits are kept because the flag is only OR-ed in or masked out.
 */
fun Window.updateStatusBar(background: Int, foregroundLight: Boolean){

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // dark status bar icons unless a light foreground is requested
        decorView.systemUiVisibility = if(!foregroundLight) decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else decorView.systemUiVisibility and
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        // Applied after the flag so that color and icon style change together in one call.
        statusBarColor = background
    }
}

// updateStatusBar in the form its callers use: the window as the first argument.
@JvmName("updateStatusBarOf") fun updateStatusBar(window: Window, background: Int, foregroundLight: Boolean) = window.updateStatusBar(background, foregroundLight)

/**
 * Full-screen preview of a recorded video. It must be created through newInstance so that its
 * arguments carry the file path.
 */
class PreviewVideoCaptureFragment : Fragment() {
    // Filled from the arguments in onCreate and then used by sharing, saving, exit() and the
    // player setup in onResume.
    var pathToVideoFile: String? = null
    var isBackpressed: Boolean = false
    // When true, the close button exits at once without showing the save warning. It is loaded in
    // onViewCreated from the stored "warning_on_exit_preview" value.
    var userUnderstandExitWarning = false
    // Set only after saveToGallery succeeds. It hides the exit warning and decides whether a "save
    // and exit" result from the warning actually exits.
    var userSavedVideo = false
    // Set by every share button click, even when shareFor returns early because the target app is
    // missing.
    var userShareVideo = false
    var videoWidth = 0
    var videoHeight = 0

    companion object {
        val TAG = "CameraAR-ac"
        @JvmStatic
        fun newInstance(
            pathToVideoFile: String? = null): PreviewVideoCaptureFragment {
            // Writes the path under the same "PATH_TO_VIDEO_FILE" key that onCreate reads back
            // from the arguments.
            return PreviewVideoCaptureFragment().apply {
                arguments = Bundle().apply {
                    putString("PATH_TO_VIDEO_FILE", pathToVideoFile)
                }
            }
        }
    }

    // A null socialSharing means no target package is passed, so the share goes to the generic
    // chooser. A non-null value is checked for installation first.
    private fun shareFor(socialSharing: ShareSheet?) {
        val videoFile = File(pathToVideoFile)
        val videoFileName = videoFile.name

        // Returns quietly when the context is not an Activity, because shareForResult needs an
        // Activity to deliver its result for REQUEST_CODE_VIDEO_RECORD_COMPLETE_SHARE.
        val activity = requireContext() as? Activity ?: return

        // The share buttons are already hidden when their app is missing. This check also covers
        // an app that was uninstalled after the buttons were laid out.
        if (socialSharing != null && !isAppInstalled(activity, socialSharing)) {
            // Uses the LocaleAPI text when present and falls back to the bundled string resource.
            // For a left-to-right layout with Telegram the result reads "<app name> <is not
            // installed text>".
            var appNotInstalledMsg = "${socialSharing.appName} ${LocaleAPI.value("is_not_installed") ?: resources.getString(R0.string.is_not_installed)}"

            // In right-to-left layouts the two parts swap places, so the app name comes after the
            // localized phrase.
            if (isRtl(activity)) {
                appNotInstalledMsg = "${LocaleAPI.value("is_not_installed") ?: resources.getString(R0.string.is_not_installed)} ${socialSharing.appName}"
            }

            Toast.makeText(activity, appNotInstalledMsg, Toast.LENGTH_LONG).show()
            return
        }

        shareForResult(videoFile, videoFileName, "video/mp4", activity, REQUEST_CODE_VIDEO_RECORD_COMPLETE_SHARE, socialSharing?.packageName)
    }

    // On API 29 and above, the path is passed to fdel before the activity finishes, unless
    // removingFile is false. On older versions the file is never touched here.
    fun exit(removingFile: Boolean = true) {
        if (removingFile && Build.VERSION.SDK_INT >= 29) {
            if (pathToVideoFile != null) {
                pathToVideoFile?.let { fdel(it, context) }
            }
        }
        // Finishes the host activity rather than popping this fragment, so the whole preview
        // screen closes.
        activity?.finish()
    }

    // Starts as true so the first onResume configures the player. onStop sets it back to true
    // after releasing the player, and the next onResume rebuilds it.
    private var onStopCalled = true

    // Three states: exiting gives a transparent bar; fullscreen gives a black bar with light icons
    // and hidden system UI; normal gives the catalog background with the system UI shown.
    fun makeStatusBarBeauty(isFullscreen: Boolean, exiting: Boolean = false) {
        // Despite its name, this holds the night-mode bits of uiMode, not a manager. It is null
        // when the fragment has no activity, and then isDarkModeOn is false.
        val uiModeManager = activity?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        val isDarkModeOn = uiModeManager == Configuration.UI_MODE_NIGHT_YES

        if (exiting) {
            activity?.window?.let {
                // Passing isDarkModeOn as foregroundLight gives light icons in dark mode and dark
                // icons in light mode.
                updateStatusBar(it, ResourcesCompat.getColor(resources, R0.color.transparent, null), isDarkModeOn)
            }
        } else {
            if (isFullscreen) {
                activity?.window?.let {
                    // The foreground is always light here because the background is black,
                    // whatever the system theme.
                    updateStatusBar(it, ResourcesCompat.getColor(resources, R0.color.fblack_100, null), true)
                }
                activity?.let {
                    it.hideSystemUI()
                }
            } else {
                activity?.window?.let {
                    updateStatusBar(it, ResourcesCompat.getColor(resources, R0.color.catalog_background, null), isDarkModeOn)
                }
                activity?.let {
                    it.showSystemUI()
                }
            }
        }

    }

    // The back callback is tied to this fragment's lifecycle, so it only intercepts back presses
    // while the fragment is at least started.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            pathToVideoFile = it.getString("PATH_TO_VIDEO_FILE")
        }

        this.activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // If there are any fragments in the child FragmentManager's back stack, pop the top fragment.
                if (childFragmentManager.backStackEntryCount > 0) {
                    childFragmentManager.popBackStack()
                    return
                }

                Log.w(TAG, "ACTIVITY fragment onBackPressedDispatcher $this")

                // The first back press in fullscreen only leaves fullscreen; a second press then
                // goes on to the close logic below.
                val videoPlayerController = view?.findViewById<VideoPlayerControllerViewPlusMediaPLayer>(R.id.videoPlayerController)
                if (videoPlayerController?.isInFullscreen == true) {
                    videoPlayerController?.clickFullScreen()
                    return
                }

                // Closing is routed through the close button's click handler so that back and
                // close share the same warning and exit path.
                isBackpressed = true
                view?.findViewById<View>(R.id.closeBt)?.performClick()
            }
        })

        Log.w(TAG, "ACTIVITY fragment onCreate $this, savedInstanceState: $savedInstanceState")
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Log.w(TAG, "ACTIVITY fragment onSaveInstanceState $this, savedInstanceState: $savedInstanceState")
    }

    // Stores the path under the same key, although onCreate reads it only from the arguments.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("PATH_TO_VIDEO_FILE", pathToVideoFile)
        Log.w(TAG, "ACTIVITY fragment onSaveInstanceState $this, savedInstanceState: $outState")
    }

    // The status bar is reset to the normal non-fullscreen state on every resume, including after
    // the share sheet returns.
    override fun onResume() {
        super.onResume()

        makeStatusBarBeauty(false, false)

        Log.w(TAG, "ACTIVITY fragment onResume $this")

        // Only rebuilds the player after onStop has released it (or on the first resume), so pause
        // and resume without a stop keeps the current playback.
        if (onStopCalled) {
            onStopCalled = false

            // If a shared IGarreTixController instance exists, stop() is called on it before the
            // video player takes over. The safe call skips this when there is none.
            val garreTixController = IGarreTixController.sharedInstance

            garreTixController?.stop()

            // If either view is missing the method returns with onStopCalled already false, so
            // later resumes do not try to configure the player again until the next onStop.
            val videoTexture = view?.findViewById<TextureView>(R.id.videoTexture) ?: return
            val videoPlayerController = view?.findViewById<VideoPlayerControllerViewPlusMediaPLayer>(R.id.videoPlayerController) ?: return

            Log.w(TAG, "ACTIVITY fragment onResume configureWithTextureView")
            videoPlayerController.configureWithTextureView(videoTexture, File(pathToVideoFile))
        }
    }

    // Returns before releasing and before setting onStopCalled when the controller view cannot be
    // found. In that case the next onResume will not rebuild the player.
    override fun onStop() {
        super.onStop()
        Log.w(TAG, "ACTIVITY fragment onStop $this")
        val videoPlayerController = view?.findViewById<VideoPlayerControllerViewPlusMediaPLayer>(R.id.videoPlayerController) ?: return

        videoPlayerController.release()
        // Puts the transparent status bar back while the preview is not visible.
        makeStatusBarBeauty(false, true)
        onStopCalled = true
    }

    override fun onPause() {
        super.onPause()
        Log.w(TAG, "ACTIVITY fragment onPause $this")
    }

    override fun onDetach() {
        super.onDetach()
        Log.w(TAG, "ACTIVITY fragment onDetach $this")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "ACTIVITY fragment onDestroy $this")
    }

    // Wires every control once per view. Player setup is left to onResume, so it also runs again
    // after a stop.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the stored flag, using the current field value as the default.
        userUnderstandExitWarning = loadBoolVar("warning_on_exit_preview", userUnderstandExitWarning)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This color is set before onResume runs, which then replaces it through
            // makeStatusBarBeauty.
            activity?.window?.statusBarColor = ContextCompat.getColor(requireContext(), R0.color.background_color)
        }

        val pathToVideoFile = this.pathToVideoFile
        val context = requireContext()
        val pixelsInOneDp: Float = resources.displayMetrics.density

        // The warning appears only when all three hold: not an instant app, not yet saved, and the
        // warning not yet acknowledged. Otherwise the close button exits directly.
        view.findViewById<View>(R.id.closeBt)?.setOnClickListener {
            // The warning is added to the child back stack, so the back handler's first step
            // removes it again.
            if (!isInstantApp(context) && !userSavedVideo && !userUnderstandExitWarning) {
                childFragmentManager.beginTransaction().add(R.id.constraintContainer, VideoPreviewExittWarningFragment.newInstance("", ""), "save warning").addToBackStack("save warning").commit()
                // A result carrying "save" and "exit" saves first and exits only if the save
                // succeeded. The order matters: exit() deletes the file on API 29
                // and above, so saving after it would find no video.
                childFragmentManager.setFragmentResultListener("warning", viewLifecycleOwner) { requestKey, bundle ->
                    if (bundle.getBoolean("save")) saveToGallery()
                    if (bundle.getBoolean("exit") && (!bundle.getBoolean("save") || userSavedVideo)) exit()
                }
            } else {
                exit()
            }
        }

        // The click is ignored after a successful save, since saveToGallery marks the button
        // disabled.
        view.findViewById<ButtonWithBottomLabel>(R.id.saveFileBt)?.let { bt ->
            bt.setOnClickListener { v ->
                if (bt.isDisabled) return@setOnClickListener

                // In an instant app saving is replaced by a dialog explaining the limitation. Its
                // only action shares through the generic chooser.
                if (isInstantApp(context)) {
                    var dialog = AlertDialog.Builder(context).setMessage("${LocaleAPI.value("save_to_gallery_unavailable") ?: view.resources.getString(R0.string.save_to_gallery_unavailable)}\n\n${LocaleAPI.value("its_system_requirement") ?: view.resources.getString(R0.string.its_system_requirement)}")
                        .setNegativeButton(LocaleAPI.value("share") ?: view.resources.getString(R0.string.share),
                            DialogInterface.OnClickListener { dialog, which ->
                                shareFor(null)
                            })
                        .setCancelable(true).show()

                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourcesCompat.getColor(context.resources, R0.color.text_color, null))
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourcesCompat.getColor(context.resources, R0.color.text_color, null))
                } else {
                    saveToGallery()
                    reportEvent("preview_video_save_to_gallery")
                }
            }
            // In an instant app the button shows the lock icon and is also set to GONE. In a
            // normal app it is visible without the lock.
            bt.displayLockIcon = isInstantApp(context)
            bt.setVisibility(if (!isInstantApp(context)) View.VISIBLE else View.GONE)
        }

        // Each of the four named share buttons follows the same pattern: share to its package,
        // mark the video as shared, log an event tagged with the network name, and show the button
        // only when that app is installed.
        view.findViewById<ButtonWithBottomLabel>(R.id.instagramBt)?.let {
            it.setOnClickListener {
                shareFor(ShareSheet.INSTAGRAM)
                userShareVideo = true
                reportEvent("preview_video_share", mapOf("social" to "instagram"))
            }
            it.setVisibility(if (isAppInstalled(context, ShareSheet.INSTAGRAM)) View.VISIBLE else View.GONE)
        }
        view.findViewById<ButtonWithBottomLabel>(R.id.tiktokBt)?.let {
            it.setOnClickListener {
                shareFor(ShareSheet.TIKTOK)
                userShareVideo = true
                reportEvent("preview_video_share", mapOf("social" to "tiktok"))
            }
            it.setVisibility(if (isAppInstalled(context, ShareSheet.TIKTOK)) View.VISIBLE else View.GONE)
        }
        view.findViewById<ButtonWithBottomLabel>(R.id.whatsappBt)?.let {
            it.setOnClickListener {
                shareFor(ShareSheet.WHATSAPP)
                userShareVideo = true
                reportEvent("preview_video_share", mapOf("social" to "whatsapp"))
            }
            it.setVisibility(if (isAppInstalled(context, ShareSheet.WHATSAPP)) View.VISIBLE else View.GONE)
        }
        view.findViewById<ButtonWithBottomLabel>(R.id.telegramBt)?.let {
            it.setOnClickListener {
                shareFor(ShareSheet.TELEGRAM)
                userShareVideo = true
                reportEvent("preview_video_share", mapOf("social" to "telegram"))
            }
            it.setVisibility(if (isAppInstalled(context, ShareSheet.TELEGRAM)) View.VISIBLE else View.GONE)
        }

        // Always visible, because a null target uses the system chooser rather than a specific
        // app.
        view.findViewById<ButtonWithBottomLabel>(R.id.moreBt)?.let {
            it.setOnClickListener {
                shareFor(null)
                userShareVideo = true
                reportEvent("preview_video_share", mapOf("social" to "more"))
            }
        }

        // All player wiring below is skipped if the texture, controller or card view is missing
        // from the layout.
        val videoTexture = view.findViewById<TextureView>(R.id.videoTexture) ?: return
        val videoPlayerController = view.findViewById<VideoPlayerControllerViewPlusMediaPLayer>(R.id.videoPlayerController) ?: return
        val cardView = view.findViewById<CardView>(R.id.cardView) ?: return

        // The ratio is applied as a plain float string, which ConstraintLayout reads as width over
        // height. For example, 0.5625 makes the card 0.5625 times as wide as it is tall, which is
        // 9:16.
        videoPlayerController.setOnAspectRatioReady { mediaPlayer,CAMERA_ASPECT_RATION ->
            val layoutParams = cardView.layoutParams
            (layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio = CAMERA_ASPECT_RATION.toString()
            cardView.requestLayout()
        }

        // A double tap toggles fullscreen through the controller, so the same setOnClickFullscreen
        // handler runs.
        videoTexture.setOnDoubleClickListener {
            videoPlayerController.clickFullScreen()
        }

        val fullscreenBlackness = view.findViewById<FrameLayout>(R.id.fullscreenBlackness)
        val constraintContainer = view.findViewById<ConstraintLayout>(R.id.constraintContainer)
        val exitFromFullscreenBt = view.findViewById<View>(R.id.exitFromFullscreenBt)

        // isInFullscreen is the state before the toggle. The lambda returns the new state, so
        // false becomes true when entering fullscreen.
        videoPlayerController.setOnClickFullscreen { view, isInFullscreen ->

            if (!isInFullscreen) {
                reportEvent("preview_video_fullscreen")


                makeStatusBarBeauty(true, false)

                // Entering fullscreen pins the card to the container's top and bottom with zero
                // margins. A 300 ms AutoTransition animates the layout change.
                constraintContainer.let {
                    // Create a new ConstraintSet object
                    val constraintSet = ConstraintSet()

                    constraintSet.clone(it)

                    constraintSet.clear(R.id.cardView, ConstraintSet.TOP)
                    constraintSet.clear(R.id.cardView, ConstraintSet.BOTTOM)
                    constraintSet.connect(R.id.cardView, ConstraintSet.TOP, R.id.constraintContainer, ConstraintSet.TOP, 0)
                    constraintSet.connect(R.id.cardView, ConstraintSet.BOTTOM, R.id.constraintContainer, ConstraintSet.BOTTOM, 0)

                    constraintSet.setMargin(R.id.cardView, ConstraintSet.START, 0)
                    constraintSet.setMargin(R.id.cardView, ConstraintSet.END, 0)
                    constraintSet.setMargin(R.id.cardView, ConstraintSet.LEFT, 0)
                    constraintSet.setMargin(R.id.cardView, ConstraintSet.RIGHT, 0)

                    val transition = AutoTransition() // Or use another suitable transition, e.g., ChangeBounds()
                    transition.interpolator = AccelerateDecelerateInterpolator()
                    transition.duration = 300
                    // beginDelayedTransition must come before applyTo so that the transition
                    // records the old layout and animates to the new one.
                    TransitionManager.beginDelayedTransition(it, transition)

                    constraintSet.applyTo(it)
                }

                // Define the end state
                with(cardView) {
                    clearAnimation()

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        animate().setDuration(300).apply {
                            alpha(1f)
                            setUpdateListener {
                                // The corner radius shrinks from 30 dp to 0 as the fraction goes
                                // from 0 to 1. At density 3 that is 90 px down to 0 px.
                                radius = pixelsInOneDp * 30f * (1f - it.animatedFraction)
                            }
                            withEndAction {
                                // Sets the radius to exactly 0 when the animation ends, in case
                                // the last update fraction fell short of 1.
                                radius = 0f * pixelsInOneDp
                            }
                        }
                    }
                }

                // Define the end state
                with(fullscreenBlackness) {
                    clearAnimation()
                    visibility = View.VISIBLE
                    // The black backdrop fades in behind the card. The steep
                    // AccelerateInterpolator(3f) keeps it mostly clear until near the end.
                    animate().setDuration(300).apply {
                        alpha(1f)
                        interpolator = AccelerateInterpolator(3f)
                    }
                }

                exitFromFullscreenBt.visibility = View.VISIBLE
            } else {
                // Leaving fullscreen restores the framed layout: the card sits between
                // previewTitle and footerTitle with gaps of 10 dp and 15 dp and side margins of 30
                // dp. At density 2.75 the 10 dp gap becomes 27 px after toInt.
                makeStatusBarBeauty(false, false)

                constraintContainer.let {
                    // Create a new ConstraintSet object
                    val constraintSet = ConstraintSet()

                    constraintSet.clone(it)

                    constraintSet.clear(R.id.cardView, ConstraintSet.TOP)
                    constraintSet.clear(R.id.cardView, ConstraintSet.BOTTOM)
                    constraintSet.connect(R.id.cardView, ConstraintSet.TOP, R.id.previewTitle, ConstraintSet.BOTTOM, (10 * pixelsInOneDp).toInt())
                    constraintSet.connect(R.id.cardView, ConstraintSet.BOTTOM, R.id.footerTitle, ConstraintSet.TOP, (15 * pixelsInOneDp).toInt())

                    // START/END and LEFT/RIGHT are both set so the margin holds whichever pair the
                    // layout constrains, in both LTR and RTL.
                    constraintSet.setMargin(R.id.cardView, ConstraintSet.START, (30 * pixelsInOneDp).toInt())
                    constraintSet.setMargin(R.id.cardView, ConstraintSet.END, (30 * pixelsInOneDp).toInt())
                    constraintSet.setMargin(R.id.cardView, ConstraintSet.LEFT, (30 * pixelsInOneDp).toInt())
                    constraintSet.setMargin(R.id.cardView, ConstraintSet.RIGHT, (30 * pixelsInOneDp).toInt())

                    val transition = AutoTransition() // Or use another suitable transition, e.g., ChangeBounds()
                    transition.interpolator = AccelerateDecelerateInterpolator()
                    transition.duration = 300
                    TransitionManager.beginDelayedTransition(it, transition)

                    constraintSet.applyTo(it)
                }

                // Define the end state
                with(cardView) {
                    clearAnimation()

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        animate().setDuration(300).apply {
                            alpha(1f)
                            setUpdateListener {
                                Log.w("animation", "cardView.radius = 30 * (animatedFraction: ${it.getAnimatedFraction()}) * ${pixelsInOneDp}")

                                // The opposite of the entry animation: the radius grows from 0 to
                                // 30 dp as the fraction rises.
                                radius = it.animatedFraction * 30f * pixelsInOneDp
                            }
                            withEndAction {
                                radius = pixelsInOneDp * 30f
                            }
                        }
                    }
                }

                // Define the end state
                with(fullscreenBlackness) {
                    // Made visible before fading so the fade-out runs from wherever the current
                    // alpha is.
                    visibility = View.VISIBLE
                    clearAnimation()
                    animate().setDuration(300).apply {
                        alpha(0f)
                        interpolator = DecelerateInterpolator()
                        // Hidden only after the fade completes, so it stops covering the layout
                        // without cutting the animation short.
                        withEndAction {
                            visibility = View.GONE
                        }
                    }
                }

                exitFromFullscreenBt.visibility = View.GONE
            }

            // The controller uses this returned value as its new fullscreen state, which the back
            // handler reads through isInFullscreen.
            return@setOnClickFullscreen !isInFullscreen
        }

        // The exit button goes through clickFullScreen, so it takes the same path as a double tap
        // or a back press.
        exitFromFullscreenBt?.setOnClickListener {
            videoPlayerController.clickFullScreen()
        }
        Log.w(TAG, "ACTIVITY fragment onViewCreated $this, savedInstanceState: $savedInstanceState")
    }

    // The layout must provide all the ids looked up in onViewCreated and onResume. Any that are
    // missing only skip their wiring.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.w(TAG, "ACTIVITY fragment onCreateView $this, savedInstanceState: $savedInstanceState")
        return inflater.inflate(R.layout.fragment_preview_video_capture, container, false)
    }


    // Called from the save button and from the warning result. Any exception is caught and shown
    // as a toast, so userSavedVideo stays false and a "save and exit" result does not exit.
    fun saveToGallery() {
        try {
            val videoFile = File(pathToVideoFile ?: "")
            addVideoToGallery(videoFile, "video/mp4", requireContext())

            // The success toast and the flag come after addVideoToGallery, so they happen only if
            // that call returned without throwing.
            Toast.makeText(requireContext(), LocaleAPI.value("video_saved_to_gallery") ?: resources.getString(R0.string.video_saved_to_gallery), Toast.LENGTH_LONG).show()

            userSavedVideo = true

            // Disables the button so repeated taps are ignored, then gives feedback by shrinking
            // it to 80% and easing it back to full size over one second.
            view?.findViewById<ButtonWithBottomLabel>(R.id.saveFileBt)?.let { bt ->
                bt.isDisabled = true
                bt.invalidate()

                bt.setScaleX(0.8f)
                bt.setScaleY(0.8f)

                with(bt) {
                    animate().setDuration(1000).apply {
                        scaleX(1f)
                        scaleY(1f)
                        interpolator = DecelerateInterpolator()

                    }
                }
            }
        } catch (e: Exception) {
            // The message includes the exception text in both the log and the toast, and the
            // fragment stays open.
            Log.w(CameraActivity.TAG, "Add saved video to gallery fail :( (details:$e)")
            Toast.makeText(requireContext(), "Saving to device gallery fail :(\ndetails: $e", Toast.LENGTH_LONG).show()
        }
    }

}
