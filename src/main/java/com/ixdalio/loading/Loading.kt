/*
 * Adds and removes a full-size white overlay with a centred spinner on a ViewGroup. A fixed tag
 * marks the overlay, so hideLoading finds and removes the one that listPageLoading added.
 */
package com.ixdalio.loading

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

private const val LOADING_TAG = "com.ixdalio.loading"

/** Covers the view (a ViewGroup) with a page-loading overlay until hideLoading. */
fun View.listPageLoading() {
    // Views that are not ViewGroups are left as they are.
    val group = this as? ViewGroup ?: return
    // A second call while the overlay is showing adds nothing.
    if (group.findViewWithTag<View>(LOADING_TAG) != null) return
    val overlay = FrameLayout(context).apply {
        tag = LOADING_TAG
        setBackgroundColor(Color.WHITE)
        // Clickable, so taps don't reach the views beneath it.
        isClickable = true
        addView(ProgressBar(context), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
    group.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}

fun View.hideLoading() {
    val group = this as? ViewGroup ?: return
    group.findViewWithTag<View>(LOADING_TAG)?.let { group.removeView(it) }
}
