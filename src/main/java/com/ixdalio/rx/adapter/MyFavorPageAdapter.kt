package com.ixdalio.rx.adapter

import android.app.Activity

import androidx.fragment.app.FragmentManager

import com.ixdalio.rx.activity.MyFavorActivity
import com.ixdalio.rx.fragment.MyFavorCourseFragment
import com.ixdalio.rx.fragment.MyFavorTopicFragment

/** 我的收藏: page 0 the favourite courses, page 1 the favourite posts, kept in the activity's fragments. */
class MyFavorPageAdapter(activity: Activity, fm: FragmentManager, titles: Array<String>) :
    TitledPageAdapter(fm, titles, (activity as MyFavorActivity).fragments, MyFavorCourseFragment(), MyFavorTopicFragment())
