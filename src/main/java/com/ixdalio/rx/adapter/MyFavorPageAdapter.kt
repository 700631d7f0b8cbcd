package com.ixdalio.rx.adapter

import android.app.Activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.ixdalio.rx.activity.MyFavorActivity
import com.ixdalio.rx.fragment.MyFavorCourseFragment
import com.ixdalio.rx.fragment.MyFavorTopicFragment

/** 我的收藏: page 0 the favourite courses, page 1 the favourite posts, kept in the activity's fragments. */
class MyFavorPageAdapter(activity: Activity, fm: FragmentManager, private val titles: Array<String>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments: List<Fragment> = (activity as MyFavorActivity).fragments.apply {
        clear()
        add(MyFavorCourseFragment())
        add(MyFavorTopicFragment())
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
