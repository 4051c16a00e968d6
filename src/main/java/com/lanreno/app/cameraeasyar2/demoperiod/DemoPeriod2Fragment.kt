/*
 * Shows the fragment_demo_period2 layout and wires two buttons in initUI, which onViewCreated
 * calls. The tariff button opens a URL picked by whether the app runs as an instant app; it takes
 * a LocaleAPI value first and a string resource otherwise. The close button sets the class-wide
 * isUserClosed flag, fades the lockMid view out with hide and removes the fragment from its parent
 * fragment manager with slide animations. show and hide fade lockMid in and out, and lockButton
 * swaps a button's label for a progress indicator.
 */
package com.lanreno.app.cameraeasyar2.demoperiod

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lanreno.app.R
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.openLink
import com.lanreno.app.isInstantApp
import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [DemoPeriod2Fragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DemoPeriod2Fragment : Fragment() {

    /**
     * Public, unlike param2; onCreate fills it from the "param1" argument, and it stays null when
     * that argument is absent.
     */
    var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(com.lanreno.app.cameraeasyar2.R.layout.fragment_demo_period2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUI()
    }

    fun initUI() {
        // As in DemoPeriod1Fragment, ?: return fires only when the button or view is missing, and
        // then the close button gets no listener.
        view?.findViewById<View>(R.id.tariffButton)?.let {
            it.setOnClickListener {
                val context = context?: return@setOnClickListener
                // An instant app reads the key "demo_period2_url_clip" and any other app reads
                // "demo_period2_url"; a null LocaleAPI value falls back to the string resource of
                // the same name.
                if (context.isInstantApp()) {
                    val urlInstantApp =
                        LocaleAPI.value("demo_period2_url_clip")?:
                        getString(R.string.demo_period2_url_clip)

                    urlInstantApp.openLink(context)
                }
                else {
                    val url =
                        LocaleAPI.value("demo_period2_url")?:
                        getString(R.string.demo_period2_url)

                    url.openLink(context)
                }
            }
        }?: return

        view?.findViewById<View>(com.lanreno.app.cameraeasyar2.R.id.closeDemoPeriodBt)?.let {
            it.setOnClickListener {
                isUserClosed = true

                // animate moving mid
                hide()
                // hide's 200 ms fade is started before the removal is committed; slide_in serves
                // as enter and pop-enter, and slide_out as exit and pop-exit.
                val animations = R.anim.slide_in
                val animationsS = R.anim.slide_out
                parentFragmentManager.beginTransaction()
                    .setCustomAnimations(animations, animationsS, animations, animationsS)
                    .remove(this)
                    .commit()
            }
        }
    }

    /**
     * true shows the progress bar, hides the label and disables the view, while false reverses all
     * three; a null view changes nothing.
     */
    fun lockButton(view: View?, yes: Boolean) {
        val pb = view?.findViewById<ProgressBar>(com.lanreno.app.cameraeasyar2.R.id.activityIndicator1)
        val label = view?.findViewById<TextView>(com.lanreno.app.cameraeasyar2.R.id.btLabel1)
        if (view == null) return
        pb?.visibility = if (yes) View.VISIBLE else View.INVISIBLE
        label?.visibility = if (yes) View.INVISIBLE else View.VISIBLE

        view.isEnabled = !yes
    }

    fun show() {
        val image = view?.findViewById<View>(com.lanreno.app.cameraeasyar2.R.id.lockMid)?: return

        image.clearAnimation()
        // Starting from alpha 0 makes every show a full fade-in, which reaches opaque 500 ms after
        // the call (300 ms delay plus 200 ms).
        image.alpha = 0.0f
        image.animate()
            .alpha(1.0f)
            .setDuration(200)
            .setStartDelay(300)
    }

    fun hide() {
        val image = view?.findViewById<View>(com.lanreno.app.cameraeasyar2.R.id.lockMid)?: return

        image.clearAnimation()
        // Fades from the current alpha to 0 over 200 ms, with no delay set here.
        image.animate()
            .alpha(0.0f)
            .setDuration(200)
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.w(TAG, "onDestroy $this")
    }

    override fun onStop() {
        super.onStop()
        Log.w(TAG, "onStop this")
    }

    companion object {
        /**
         * One flag per class, separate from DemoPeriod1Fragment's flag of the same name, and it
         * keeps its value for the process once set.
         */
        var isUserClosed = false

        val TAG = "CameraAR-dp2f"
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment DemoPeriod2Fragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            DemoPeriod2Fragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
