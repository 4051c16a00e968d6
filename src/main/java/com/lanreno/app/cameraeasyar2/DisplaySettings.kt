/*
 * Shows a settings panel that copies stored camera size, tracking mode, animation and
 * simultaneous-tracking values into its controls, and writes them back when the close button is
 * pressed. show and hide fade and scale the panel in and out. show also starts a main-thread loop
 * that refreshes the log button labels every second, and hide and onDestroyView cancel it. Turning
 * log recording on first requires the user to answer a number puzzle built from a random six-digit
 * question.
 */
package com.lanreno.app.cameraeasyar2

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.lanreno.app.SIGNAL_ON_ALERT
import com.lanreno.app.KEY_TITLE
import com.lanreno.app.KEY_MESSAGE
import com.lanreno.app.loadBoolVar
import com.lanreno.app.loadIntVar
import com.lanreno.app.postValue
import com.lanreno.app.saveBoolVar
import com.lanreno.app.saveIntVar
import com.lanreno.app.animations.Ease
import com.lanreno.app.animations.EaseInterpolator
import com.lanreno.app.cameraeasyar2.mediarecorder.GLViewForVideoRecording
import com.lanreno.app.logger.Logger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DisplaySettings : Fragment() {

    /**
     * Non-null only while the label refresh loop runs; the null check in startUpdateUIIfNeed keeps
     * at most one loop alive at a time.
     */
    var priodicallyUpdateJob: Job? = null

    private fun startUpdateUIIfNeed() {
        if (priodicallyUpdateJob != null) return


        // Runs on the main thread so the loop may touch views, and exits when cancelled or when a
        // label lookup returns null.
        priodicallyUpdateJob = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                // A non-empty size string appears in parentheses after each label; an empty one
                // leaves the bare label text.
                val stats = Logger.getFileSize()
                (requireView().findViewById<TextView>(R.id.exportLogButtonLabel) ?: break).text =
                    "export log" + if (stats.length > 0) " ($stats)" else ""
                (requireView().findViewById<TextView>(R.id.deleteLogButtonLabel) ?: break).text =
                    "delete log" + if (stats.length > 0) " ($stats)" else ""
                delay(1000)
            }
        }

    }

    private fun stopUpdateUIIfNeed() {
        val job = priodicallyUpdateJob ?: return
        // Cancels and clears under the fragment's lock, so a later startUpdateUIIfNeed sees null
        // and can launch a fresh loop.
        synchronized(this) {
            job.cancel()
            priodicallyUpdateJob = null
        }
    }

    companion object {
        fun newInstance() = DisplaySettings()
        val TAG = "CameraAR-ds"
    }

    /**
     * Reads the first, fifth and sixth characters of the question as digits a, b and d and expects
     * a*d - b. For question 382517 that is 3*7 - 1 = 20, so only the exact text "20" passes. Any
     * parse failure logs a warning and counts as wrong.
     */
    fun checkAnswer(): Boolean {
        val question: CharSequence = (requireView().findViewById<TextView>(R.id.questionLabel).text)
        val answer: String = (requireView().findViewById<EditText>(R.id.answerEditText).text.toString())
        val c: String
        try {
            val a: Int = (question.subSequence(0, 1).toString()).toInt()
            val b: Int = (question.subSequence(4, 5).toString()).toInt()
            val d: Int = (question.subSequence(5, 6).toString()).toInt()
            c = (a * d - b).toString()
        } catch (e: Exception) {
            Log.w(TAG, "checkAnswer error $e")
            return false
        }
        return c == answer
    }

    /**
     * Copies stored values into the controls, draws a new question and attaches listeners; it runs
     * from initUI and again on every show. Each camera button is matched against the stored
     * height, so a height of 240 checks settingsCam130chbx, and a height with no matching button
     * leaves all four unchecked.
     */
    fun configureUI() {
        val camSize = loadIntVar("settingsCamSizeY", 720)
        val trackingMode = loadIntVar("settingsTrackingMode", 0) //0 quality, 1 performance
        val animation = loadBoolVar("settingsAnimation", true)
        val simulTracking = loadIntVar("simulTracking", 5)
        requireView().findViewById<RadioButton>(R.id.settingsCam1080chbx).isChecked = 1080 == camSize
        requireView().findViewById<RadioButton>(R.id.settingsCam720chbx).isChecked = 720 == camSize
        requireView().findViewById<RadioButton>(R.id.settingsCam480chbx).isChecked = 480 == camSize
        requireView().findViewById<RadioButton>(R.id.settingsCam130chbx).isChecked = 240 == camSize
        requireView().findViewById<RadioButton>(R.id.settingsTrackQualityChbx).isChecked = 0 == trackingMode
        requireView().findViewById<RadioButton>(R.id.settingsTrackPerformanceChbx).isChecked = 1 == trackingMode
        requireView().findViewById<CheckBox>(R.id.settingsAnimChbx).isChecked = (animation)
        val log = R.id.settingsLogChbx
        requireView().findViewById<CheckBox>(log).isChecked = Logger.loadRecordingState() > 0
        requireView().findViewById<EditText>(R.id.simulTrackingTxt).setText(simulTracking.toString())

        randomizeQuestion()

        requireView().findViewById<CheckBox>(log)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                val act = activity ?: return@setOnCheckedChangeListener
                // The recording view's verbose flag follows the checkbox only on Lollipop and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    GLViewForVideoRecording.VERBOSE = isChecked
                }
                if (isChecked) {
                    // enabling the log requires solving the displayed question
                    if (checkAnswer().not()) {
                        val question: CharSequence =
                            (requireView().findViewById<TextView>(R.id.questionLabel).text)
                        // A wrong answer posts an alert and returns before recording starts.
                        SIGNAL_ON_ALERT.postValue(
                            mapOf(KEY_TITLE to "Error", KEY_MESSAGE to "Wrong value for $question")
                        )
                        return@setOnCheckedChangeListener
                    }
                    Logger.startRecord(true)
                } else {
                    Logger.stopRecord(act)
                }


            }


        requireView().findViewById<LinearLayout>(R.id.exportLogButton).setOnClickListener {
            Logger.shareFile()
        }

        requireView().findViewById<LinearLayout>(R.id.deleteLogButton).setOnClickListener {
            Logger.deleteFile()
        }

    }

    /**
     * Closes the activity's task (its affinity on older releases) and then ends the whole process
     * with status 0.
     */
    fun exit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (this.context as? Activity)?.finishAndRemoveTask()
            System.exit(0)
        } else {
            (this.context as? Activity)?.finishAffinity()
            System.exit(0)
        }
    }

    /**
     * Fades the panel to transparent at 90% scale over 300 ms, then sets it GONE and calls
     * onComplete. The refresh loop stops immediately rather than after the animation.
     */
    fun hide(onComplete: (() -> Any?)? = null) {
        view?.clearAnimation()
        view?.animate()?.setDuration(300)?.scaleX(0.9f)?.scaleY(0.9f)?.alpha(0f)
            ?.setInterpolator(EaseInterpolator(Ease.QUAD_IN))
            ?.withEndAction {
                view?.visibility = View.GONE
                onComplete?.invoke()
            }

        stopUpdateUIIfNeed()
    }

    fun initUI() {
        requireView().findViewById<FrameLayout>(R.id.closeSettingsButton).setOnClickListener {
            // The chosen values are saved on close; the camera takes them when it next initializes.
            submit()
            hide()
        }
        configureUI()
    }

    private lateinit var viewModel: DisplaySettingsViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView has inflated the layout, so the requireView calls inside initUI
        // find the controls.
        viewModel = ViewModelProviders.of(this).get(DisplaySettingsViewModel::class.java)
        initUI()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.display_settings_fragment, container, false)
    }

    override fun onDestroyView() {
        stopUpdateUIIfNeed()
        super.onDestroyView()
    }

    /**
     * The range gives exactly six digits with a nonzero first digit, so the character positions
     * read by checkAnswer always exist.
     */
    fun randomizeQuestion() {
        val r = Random.nextInt(100000, 1000000)
        requireView().findViewById<TextView>(R.id.questionLabel).text = r.toString()
    }

    /**
     * Resets the panel to the transparent 90% start state before animating to full size, so a show
     * that interrupts a hide starts from the same point. configureUI reloads the stored values
     * each time.
     */
    fun show() {
        view?.let { v ->
            v.clearAnimation()
            v.visibility = View.VISIBLE
            v.alpha = 0f
            v.scaleX = 0.9f
            v.scaleY = 0.9f
            configureUI()
        }
        view?.animate()?.setDuration(300)?.scaleX(1f)?.scaleY(1f)?.alpha(1f)
            ?.setInterpolator(EaseInterpolator(Ease.QUAD_OUT))

        startUpdateUIIfNeed()
    }

    /**
     * Each control list lines up by index with its value array. The checked camera button at index
     * i saves width sizeList[2i] and height sizeList[2i+1], so the 720 button (index 1) saves 1280
     * x 720 and the last button saves 320 x 240. One button in each group must be checked for
     * these lookups.
     */
    fun submit() {
        val ctrlList1: ArrayList<RadioButton> = arrayListOf(
            requireView().findViewById<RadioButton>(R.id.settingsCam1080chbx),
            requireView().findViewById<RadioButton>(R.id.settingsCam720chbx),
            requireView().findViewById<RadioButton>(R.id.settingsCam480chbx),
            requireView().findViewById<RadioButton>(R.id.settingsCam130chbx)
        )

        val ctrlList2: ArrayList<RadioButton> = arrayListOf(
            requireView().findViewById<RadioButton>(R.id.settingsTrackQualityChbx),
            requireView().findViewById<RadioButton>(R.id.settingsTrackPerformanceChbx)
        )

        // width/height pairs, one pair per camera size button
        val sizeList = intArrayOf(1920, 1080, 1280, 720, 640, 480, 320, 240)
        val valList2 = intArrayOf(0, 1)

        val trackIndex = ctrlList2.indexOfFirst { it.isChecked }
        val sizeIndex = ctrlList1.indexOfFirst { it.isChecked }

        val toSaveSizeX = sizeList[sizeIndex * 2]
        val toSaveSizeY = sizeList[sizeIndex * 2 + 1]

        val toSaveValTrackQuality = valList2[trackIndex]

        val toSaveAnim = requireView().findViewById<CheckBox>(R.id.settingsAnimChbx).isChecked

        // Starts from the stored value, so text that is not an integer keeps the previous setting.
        var toSaveSimulTracking = loadIntVar("simulTracking", 5)

        try {
            toSaveSimulTracking =
                requireView().findViewById<EditText>(R.id.simulTrackingTxt).text.toString().toInt()
        } catch (e: NumberFormatException) {
            //not a number nvm
        }

        // Width and height are both stored, but configureUI reads back only the height to choose
        // the checked button.
        saveIntVar("settingsCamSizeX", toSaveSizeX)
        saveIntVar("settingsCamSizeY", toSaveSizeY)
        saveIntVar("settingsTrackingMode", toSaveValTrackQuality)
        saveBoolVar("settingsAnimation", toSaveAnim)
        saveIntVar("simulTracking", toSaveSimulTracking)

    }

}
