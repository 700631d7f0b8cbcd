/*
 * Fragment base that calls onFragmentVisibleChange at three points: pausing while visible, being
 * hidden or shown while resumed, and a pager changing the user-visible hint while resumed. The
 * hook does nothing unless a subclass overrides it.
 */
package com.ixdalio.rx.base

import androidx.fragment.app.Fragment

/** Reports when the fragment becomes visible or hidden to the user. */
open class KBaseFragment : Fragment() {

    open fun onFragmentVisibleChange(isVisible: Boolean) {}

    override fun onPause() {
        super.onPause()
        if (isVisible) onFragmentVisibleChange(false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (isResumed) onFragmentVisibleChange(!hidden)
    }

    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Hints that arrive before the fragment is resumed are not reported.
        if (isResumed) onFragmentVisibleChange(isVisibleToUser)
    }
}
