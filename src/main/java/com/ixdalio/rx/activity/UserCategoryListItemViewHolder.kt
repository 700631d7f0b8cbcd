/*
 * Holds one clickable category row: it inflates the row layout into the parent without attaching
 * it, keeps the name view, and on click reports the row's current adapter position, ignoring
 * clicks while the row has no position.
 */
package com.ixdalio.rx.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R

internal class UserCategoryListItemViewHolder(
    inflater: LayoutInflater,
    parent: ViewGroup,
    listener: (Int) -> Unit
) : RecyclerView.ViewHolder(
    inflater.inflate(
        R.layout.item_user_category_item,
        parent,
        false
    )
) {
    val nameView: TextView = itemView.findViewById(R.id.item_user_category_item_name)

    init {
        itemView.setOnClickListener {
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) listener.invoke(bindingAdapterPosition)
        }
    }
}
