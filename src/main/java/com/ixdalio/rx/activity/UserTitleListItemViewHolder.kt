/*
 * Holds one selectable entry's name view and reports taps on the whole row to the listener with
 * the holder's current adapter position.
 */
package com.ixdalio.rx.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R

internal class UserTitleListItemViewHolder(inflater: LayoutInflater, parent: ViewGroup, listener: (position: Int) -> Unit) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_user_category_item, parent, false)) {
    val nameView: TextView = itemView.findViewById(R.id.item_user_category_item_name)

    init {
        itemView.setOnClickListener{
            // bindingAdapterPosition is RecyclerView.NO_POSITION when the holder is not bound, and
            // the listener gets that value unchanged.
            listener.invoke(bindingAdapterPosition)
        }
    }
}
