/*
 * Hook that OnboardingActivity.onCreate calls last; its configure body is empty.
 */
package com.lanreno.app.onboarding

internal class OnboardingActivityBrandConfigurator {
    companion object {
        fun configure(body: OnboardingActivity) {
        }
    }
}
