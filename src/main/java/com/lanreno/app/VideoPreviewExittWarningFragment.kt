package com.lanreno.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/**
 * Argument bundle keys, and they must stay distinct so that neither value overwrites the other.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Asks before the preview of an unsaved recording is left. The answer goes back to the preview as
 * the fragment result "warning" with the booleans "save" and "exit"; back closes the question.
 */
class VideoPreviewExittWarningFragment : Fragment() {

    companion object {
        val TAG = "CameraAR-vpew"

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            VideoPreviewExittWarningFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_preview_exitt_warning, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.warningSaveBt)?.setOnClickListener { answer(true) }
        view.findViewById<View>(R.id.warningExitBt)?.setOnClickListener { answer(false) }
    }

    /**
     * Both answers leave the preview; only the first one saves before.
     */
    private fun answer(save: Boolean) {
        parentFragmentManager.popBackStack()
        parentFragmentManager.setFragmentResult("warning", bundleOf("save" to save, "exit" to true))
    }
}
