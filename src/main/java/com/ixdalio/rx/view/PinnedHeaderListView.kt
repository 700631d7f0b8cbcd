/*
 * Pins a caller-supplied header view over the top of the list. The header is not a real child, so
 * the list measures it, lays it out and draws it itself, after the rows in dispatchDraw.
 * controlPinnedHeader asks the adapter which state the first visible row needs. It then places and
 * fills the header and records whether to draw it. It runs on each layout and, being public, can
 * also be called from a scroll listener.
 */
package com.ixdalio.rx.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.HeaderViewListAdapter
import android.widget.ListView

/**
 * A ListView that draws a header view over its top as its adapter's PinnedHeaderAdapter says:
 * hidden, shown, or pushed up by the next section's first row.
 */
class PinnedHeaderListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    interface PinnedHeaderAdapter {
        /** PINNED_HEADER_GONE, PINNED_HEADER_VISIBLE or PINNED_HEADER_PUSHED_UP */
        fun getPinnedHeaderState(position: Int): Int

        /** Fills the header for position; alpaha is 0..255 while it is pushed up. */
        fun configurePinnedHeader(headerView: View, position: Int, alpaha: Int)
    }

    private var headerView: View? = null
    private var headerVisible = false

    fun setPinnedHeader(view: View) {
        headerView = view
        setFadingEdgeLength(0)
        requestLayout()
    }

    /**
     * A list with header or footer views wraps its adapter in HeaderViewListAdapter, so the
     * wrapped adapter is checked. Without a PinnedHeaderAdapter, controlPinnedHeader returns and
     * leaves headerVisible unchanged.
     */
    private fun pinnedAdapter(): PinnedHeaderAdapter? {
        val a = adapter
        return ((a as? HeaderViewListAdapter)?.wrappedAdapter ?: a) as? PinnedHeaderAdapter
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        headerView?.let { measureChild(it, widthMeasureSpec, heightMeasureSpec) }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        headerView?.let {
            it.layout(0, 0, it.measuredWidth, it.measuredHeight)
            controlPinnedHeader(firstVisiblePosition)
        }
    }

    fun controlPinnedHeader(firstVisibleItem: Int) {
        val header = headerView ?: return
        val pinned = pinnedAdapter() ?: return
        val height = header.measuredHeight
        when (pinned.getPinnedHeaderState(firstVisibleItem)) {
            PINNED_HEADER_VISIBLE -> {
                pinned.configurePinnedHeader(header, firstVisibleItem, MAX_ALPHA)
                // The header is laid out again only when its top differs from 0, for example after
                // a push-up moved it.
                if (header.top != 0) header.layout(0, 0, header.measuredWidth, height)
                headerVisible = true
            }
            PINNED_HEADER_PUSHED_UP -> {
                // The first row's bottom edge pushes the header up. With a 60-pixel header and a
                // row bottom at 45, y is -15 and alpha is 255 × 45 / 60 = 191. Once the bottom is
                // at or below 60, the header sits at 0 and is fully opaque. With no rows, the
                // header's own height is used, which gives y 0.
                val bottom = getChildAt(0)?.bottom ?: height
                val y = if (bottom < height) bottom - height else 0
                val alpha = if (bottom < height) MAX_ALPHA * (height + y) / height else MAX_ALPHA
                pinned.configurePinnedHeader(header, firstVisibleItem, alpha)
                if (header.top != y) header.layout(0, y, header.measuredWidth, height + y)
                headerVisible = true
            }
            else -> headerVisible = false
        }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val header = headerView
        // drawChild runs after super draws the rows, so the header covers them.
        if (headerVisible && header != null) drawChild(canvas, header, drawingTime)
    }

    companion object {
        const val PINNED_HEADER_GONE = 0
        const val PINNED_HEADER_VISIBLE = 1
        const val PINNED_HEADER_PUSHED_UP = 2
        private const val MAX_ALPHA = 255
    }
}
