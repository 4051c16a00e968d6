/*
 * Shows the fragment_demo_period1 layout and wires its three buttons in initUI, which
 * onViewCreated calls. The install button posts SIGNAL_ON_INSTALL_FULL_VERSION_TAP. The contact
 * button asks EmailAPI for an address for the staff code in param1 and opens a mailto link. The
 * close button sets the class-wide isUserClosed flag. While the request runs, lockButton swaps a
 * button's label for a progress indicator; every pause removes the fragment from the activity, and
 * every stop posts SIGNAL_ON_SKIP_QR.
 */
package com.lanreno.app.cameraeasyar2.demoperiod

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lanreno.app.cameraeasyar2.R
import com.lanreno.app.SIGNAL_ON_INSTALL_FULL_VERSION_TAP
import com.lanreno.app.SIGNAL_ON_SKIP_QR
import com.lanreno.app.cameraeasyar2.demoperiod.api.EmailAPI
import com.lanreno.app.isEmail
import com.lanreno.app.postValue
import kotlin.jvm.JvmStatic

/**
 * A simple [Fragment] subclass.
 * Use the [DemoPeriod1Fragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class DemoPeriod1Fragment : Fragment() {

    /**
     * param1 is the staff code the contact button sends, and a null value makes that button do
     * nothing.
     */
    private var param1: String? = null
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
        return inflater.inflate(R.layout.fragment_demo_period1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUI()
    }

    fun initUI() {
        // let yields the Unit returned by the listener call, so ?: return fires only when the
        // button or view is missing, and then the other two buttons get no listener.
        view?.findViewById<View>(com.lanreno.app.CameraGarreTix2.R.id.installFullVersionButton)?.let {
            it.setOnClickListener {
                SIGNAL_ON_INSTALL_FULL_VERSION_TAP.postValue()
            }
        }?: return

        view?.findViewById<View>(R.id.contactToYourProviderButton)?.let {
            it.setOnClickListener { view ->
                val staffCode = param1?: return@setOnClickListener
                // Here view is the tapped button, so its own progress bar and label are swapped
                // and it stays disabled until a result arrives.
                lockButton(view, true)
                EmailAPI.requestWeb(staffCode).observe(viewLifecycleOwner) {
                    // An error is only logged, and the unlock and email check below still run.
                    if (it.error != null) {
                        Log.e(TAG, it.error.toString())
                    }
                    (context as? FragmentActivity)?.let { activity ->
                        activity.runOnUiThread {
                            // This runs only when the context is a FragmentActivity; otherwise the
                            // observer returns and the button stays locked.
                            lockButton(view, false)
                        }
                        // email
                        val eml = it.value?: return@observe
                        if (isEmail(eml)) {
                            activity.runOnUiThread {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:$eml"))
                                Log.w(TAG, eml)
                                startActivity(intent)
                            }
                        }
                    }?: return@observe
                }
            }
        } ?: return

        view?.findViewById<View>(R.id.closeDemoPeriodBt)?.let {
            it.setOnClickListener {
                // This only sets the flag, and the fragment stays on screen.
                isUserClosed = true
            }
        }
    }

    fun lockButton(view: View?, yes: Boolean) {
        val pb = view?.findViewById<ProgressBar>(R.id.activityIndicator1)
        val label = view?.findViewById<TextView>(R.id.btLabel1)
        // The lookups above already handle a null view, so this check only stops the changes
        // below.
        if (view == null) return
        pb?.visibility = if (yes) View.VISIBLE else View.INVISIBLE
        label?.visibility = if (yes) View.INVISIBLE else View.VISIBLE

        view.isEnabled = !yes
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.w(TAG, "onDestroy SIGNAL_ON_SKIP_QR $this")
    }

    override fun onStop() {
        super.onStop()
        Log.w(TAG, "onStop  $this")
        SIGNAL_ON_SKIP_QR.postValue()
    }

    override fun onPause() {
        super.onPause()
        // Removes this fragment on every pause; with no activity, nothing is removed.
        val manager = activity?.supportFragmentManager ?: return
        manager.beginTransaction()
            .remove(this)
            .commit()
    }

    companion object {
        val NAME = "TRIAL"
        val TAG = "CameraAR-dp1f"

        /**
         * Shared by all instances of this class, and it keeps its value for the rest of the
         * process once set to true.
         */
        var isUserClosed = false
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment DemoPeriod1Fragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            DemoPeriod1Fragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
