/*
 * Holds a category section title row: it inflates the title layout without attaching it and keeps
 * its name view for the adapter to fill.
 */
package com.ixdalio.rx.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R

internal class UserCategoryListTitleViewHolder(
    inflater: LayoutInflater,
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    inflater.inflate(
        R.layout.item_user_category_title,
        parent,
        false
    )
) {
    val nameView: TextView = itemView.findViewById(R.id.item_user_category_title_name)
}
