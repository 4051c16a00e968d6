/*
 * Hosts the video help overlay and connects it to app-wide signals. The class and close buttons,
 * and the signals for recording start and for help needing to show, all hand off to
 * VideoHelpViewModel. The companion flag and inivalidateNeedShowFlags let other code reset the
 * showing state without an instance.
 */
package com.lanreno.app.cameraeasyar2.videohelp

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.lanreno.app.SIGNAL_ON_VIDEO_COMPLETED
import com.lanreno.app.SIGNAL_ON_VIDEO_HELP_NEED_TO_SHOW
import com.lanreno.app.cameraeasyar2.R
import com.lanreno.app.cameraeasyar2.mediarecorder.VIDEO_RECORDER_STARTED
import com.lanreno.app.isInstantApp
import com.lanreno.app.observe
import com.lanreno.app.postValue
import com.lanreno.app.reportEvent
import com.lanreno.app.saveIntVar

class VideoHelp : Fragment() {

    companion object {
        val TAG = "VideoHelp"
        val VERBOSE = true
        val OK_CLICK = "VideoHelp.OK_CLICK"

        var showingStarted = false

        fun inivalidateNeedShowFlags() {
            showingStarted = false
            saveIntVar("showVideoHelp", 0)
        }

        fun newInstance() = VideoHelp()
    }

    private lateinit var viewModel: VideoHelpViewModel

    /**
     * Needs the inflated view and an assigned viewModel, so it is called from onActivityCreated;
     * every observer is tied to viewLifecycleOwner rather than the fragment itself.
     */
    fun initUI() {


        requireView().findViewById<LinearLayout>(R.id.classButton).setOnClickListener {
            reportEvent("VIDEO_HELP_BUTTON_CLICK")
            postValue(OK_CLICK, this)
            viewModel.clickOnClassButton(view)
        }

        observe(VIDEO_RECORDER_STARTED, viewLifecycleOwner) {
            viewModel.hide(view)
        }

        observe(SIGNAL_ON_VIDEO_COMPLETED, viewLifecycleOwner) {
            if (VERBOSE) Log.w(TAG, "VIDEO_COMPLETED received")
        }

        context?.apply {
            // In instant apps the show signal is never observed, so the overlay is not shown
            // through it.
            if (!isInstantApp())
                observe(SIGNAL_ON_VIDEO_HELP_NEED_TO_SHOW, viewLifecycleOwner) {
                    viewModel.show(view)
                }
        }

        requireView().findViewById<ImageView>(R.id.videoHelpCloseButton).setOnClickListener {
            viewModel.hide(view)
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Assigned before initUI, because reading the lateinit field earlier throws.
        viewModel = ViewModelProviders.of(this).get(VideoHelpViewModel::class.java)
        initUI()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.video_help_fragment, container, false)

        return view
    }

}
