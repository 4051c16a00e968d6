/*
 * Plain holder for an inflated onboarding page view, with no members of its own.
 */
package com.lanreno.app.onboarding

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class OnboardingPageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
}
