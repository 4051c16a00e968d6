/*
 * Shows a two-page onboarding pager with tab indicators and a button that advances through the
 * pages. On the last page, the button opens the activity named by MODULE_ARCAMERA_CLASS. onCreate
 * sets the layout, wires the pager and button through initObservers, clears the offline-activation
 * signal and then runs the brand configurator. The button label switches to "start" on the last
 * page, using LocaleAPI text when present and a string resource otherwise. The lifecycle overrides
 * only log, together with memory info.
 */
package com.lanreno.app.onboarding

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.lanreno.app.KEY_OFFLINE_ACTIVATION
import com.lanreno.app.MODULE_ARCAMERA_CLASS
import com.lanreno.app.ModuleActivity
import com.lanreno.app.SIGNAL_NEED_OFFLINE_ACTIVATION
import com.lanreno.app.STAT_ONBOARDING_NEXT_PAGE
import com.lanreno.app.STAT_ONBOARDING_START_PAGE
import com.lanreno.app.getMemoryInfo
import com.lanreno.app.reportEvent
import com.lanreno.app.api.locale.LocaleAPI
import com.lanreno.app.setValue
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class OnboardingActivity : ModuleActivity() {

    companion object {
        var TAG = "CameraAR-onbr"
    }

    var targetVideoIndex = 0

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun initObservers() {
        Log.w(TAG, "initObservers $this")
        super.initObservers()

        // Without a pager in the layout, all later wiring is skipped, including the button
        // listener.
        val view = findViewById<ViewPager2?>(R.id.viewPager) ?: return
        // Each entry becomes one page. Its position is also its view type, which selects the page
        // layout.
        view.adapter = OnboardingAdapter(listOf(0, 1))

        val tabLayout = findViewById<TabLayout>(R.id.pageIndicators) ?: return
        // The tab configuration callback is empty, so the tabs carry no text and serve only as
        // page indicators.
        val tabLayoutMediator = TabLayoutMediator(tabLayout, view) { _, _ -> }
        tabLayoutMediator.attach()

        // May be null. Its later uses go through safe calls, so a missing button only skips the
        // label update.
        val buttonView = findViewById<View>(R.id.onboardingNextButton)

        view.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // With two items, position 1 is the last page and gets the "start" label. Position
                // 0 gets "next".
                val itemCount = (view.adapter as? OnboardingAdapter)?.itemCount ?: return
                val onboardingNextButtonText = buttonView?.findViewById<View>(R.id.onboardingNextButtonText) as? TextView ?: return
                val text = if (position == itemCount - 1) {
                    LocaleAPI.value("start") ?: resources.getString(com.lanreno.app.R.string.start)
                } else {
                    LocaleAPI.value("next") ?: resources.getString(com.lanreno.app.R.string.next)
                }
                onboardingNextButtonText.setText(text)

                Log.w(TAG, "$position (${getMemoryInfo()})");
            }
        })

        findViewById<View>(R.id.onboardingNextButton)?.apply {
            setOnClickListener {
                val itemCount = (view.adapter as? OnboardingAdapter)?.itemCount ?: return@setOnClickListener
                // With two pages, a tap on page 0 moves to page 1, and a tap on page 1 finishes
                // onboarding.
                if (view.currentItem >= itemCount - 1) {
                    completeOnbording()
                    reportEvent(STAT_ONBOARDING_START_PAGE)
                } else {
                    nextPage()
                    reportEvent(STAT_ONBOARDING_NEXT_PAGE)
                }
            }
            isClickable = true
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing target instance in the task instead of stacking
     * a new one. The button is then made unclickable to block repeated taps.
     */
    fun completeOnbording() {
        startActivity(Intent().apply {
            setClassName(this@OnboardingActivity, MODULE_ARCAMERA_CLASS)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })

        findViewById<View>(R.id.onboardingNextButton)?.apply {
            isClickable = false
        }
    }

    fun nextPage() {
        val view = findViewById<ViewPager2?>(R.id.viewPager) ?: return
        view.setCurrentItem(view.currentItem+1, true)
    }

    fun resetOfflineActivation() {
        // Stores false under the offline-activation key so the signal starts each onboarding
        // cleared.
        setValue(SIGNAL_NEED_OFFLINE_ACTIVATION, mapOf(KEY_OFFLINE_ACTIVATION to false))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.w(TAG, "OnboardingActivity.onAttachedToWindow() (${getMemoryInfo()}) $this")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.w(TAG, "OnboardingActivity.onCreate() (${getMemoryInfo()}) $this")
        // Must come before initObservers, which looks up views from this layout.
        setContentView(R.layout.activity_onboarding)
        initObservers()
        resetOfflineActivation()
        OnboardingActivityBrandConfigurator.configure(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "OnboardingActivity.onDestroy() (${getMemoryInfo()})  $this")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.w(TAG, "OnboardingActivity.onDetachedFromWindow() (${getMemoryInfo()}) $this")
    }

    override fun onPause() {
        super.onPause()
        Log.w(TAG, "OnboardingActivity.onPause() (${getMemoryInfo()}) $this")
    }

    override fun onResume() {
        super.onResume()
        Log.w(TAG, "OnboardingActivity.onResume() (${getMemoryInfo()}) $this")
    }

    override fun onStart() {
        super.onStart()
        Log.w(TAG, "OnboardingActivity.onStart() (${getMemoryInfo()}) $this")
    }

    override fun onStop() {
        super.onStop()
        Log.w(TAG, "OnboardingActivity.onStop() (${getMemoryInfo()}) $this")
    }
}
