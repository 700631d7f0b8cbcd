package com.ixdalio.rx.adapter

import android.app.Activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.ixdalio.rx.activity.MyTopicActivity
import com.ixdalio.rx.fragment.MyTopicFragment
import com.ixdalio.rx.fragment.MyTopicCommentsFragment

/** 我的帖子: page 0 my posts, page 1 my comments, kept in the activity's fragments. */
class MyTopicPageAdapter(activity: Activity, fm: FragmentManager, private val titles: Array<String>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments: List<Fragment> = (activity as MyTopicActivity).fragments.apply {
        clear()
        add(MyTopicFragment())
        add(MyTopicCommentsFragment())
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
