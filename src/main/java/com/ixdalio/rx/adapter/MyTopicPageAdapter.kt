package com.ixdalio.rx.adapter

import android.app.Activity

import androidx.fragment.app.FragmentManager

import com.ixdalio.rx.activity.MyTopicActivity
import com.ixdalio.rx.fragment.MyTopicCommentsFragment
import com.ixdalio.rx.fragment.MyTopicFragment

/** 我的帖子: page 0 my posts, page 1 my comments, kept in the activity's fragments. */
class MyTopicPageAdapter(activity: Activity, fm: FragmentManager, titles: Array<String>) :
    TitledPageAdapter(fm, titles, (activity as MyTopicActivity).fragments, MyTopicFragment(), MyTopicCommentsFragment())
