/*
 * Supplies onboarding pages, one per listData entry. Each position is used as its view type, so
 * onCreateViewHolder picks the layout from the position alone. onBindViewHolder does nothing,
 * because the inflated layouts need no data.
 */
package com.lanreno.app.onboarding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class OnboardingAdapter(val listData: List<Int>): RecyclerView.Adapter<OnboardingPageViewHolder>() {
    override fun getItemCount(): Int {
        return listData.size
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    fun getResource(int: Int): Int {
        return when (int) {
            // Any other value, such as 1 or 5, gets the second page layout.
            0 -> R.layout.layout_page_1
            else -> R.layout.layout_page_2
        }
    }

    override fun onBindViewHolder(holder: OnboardingPageViewHolder, position: Int) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnboardingPageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(getResource(viewType), parent, false)
        return OnboardingPageViewHolder(view)
    }
}
