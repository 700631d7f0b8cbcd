package com.ixdalio.rx.activity

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R

/** The TopImage row of the course-tag list: a picture only, no data bound (UserCategory shows none). */
internal class UserCategoryListTopViewHolder(
    inflater: LayoutInflater,
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    inflater.inflate(
        R.layout.item_user_category_top,
        parent,
        false
    )
)
