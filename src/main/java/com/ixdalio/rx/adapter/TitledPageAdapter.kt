/*
 * Pager adapter whose pages live in a list owned by the caller. Construction replaces that list's
 * contents with the given pages, so the caller and the pager see the same fragment at each index.
 * Only the current page is moved to RESUMED.
 */
package com.ixdalio.rx.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/** Pages kept in the activity's fragments list (refilled with [pages]), each with its title. */
open class TitledPageAdapter(fm: FragmentManager, private val titles: Array<String>,
                             private val fragments: MutableList<Fragment>, vararg pages: Fragment) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    init {
        // Clearing first stops pages from an earlier adapter piling up in the shared list.
        fragments.clear()
        fragments.addAll(pages)
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    /**
     * titles needs at least as many entries as there are pages, or this index goes out of bounds.
     */
    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
