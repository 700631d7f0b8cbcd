package com.ixdalio.rx.activity

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R

/** The image above the title list; it shows no data. */
internal class UserTitleListTopViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_user_title_top, parent, false))
