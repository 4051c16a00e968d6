/*
 * Replaces the view's click listener with a double-click one that uses the default 500 ms
 * interval.
 */
@file:JvmName("ViewDoubleClickListenerKt")

package com.lanreno.app.view

import android.view.View

fun View.setOnDoubleClickListener(onDoubleClick: (View) -> Unit){
    val doubleClickListener = ViewDoubleClickListener { onDoubleClick(it) }

    setOnClickListener(doubleClickListener)
}
