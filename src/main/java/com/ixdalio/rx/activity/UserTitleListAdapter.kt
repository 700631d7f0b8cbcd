/*
 * Shows a list that mixes three layout types in one RecyclerView: selectable items, a top image
 * and section titles. Each entry's layoutType.value serves as its view type, which picks the
 * holder to create. Binding sets each entry's name and, for items, a checked or unchecked style.
 * Item taps pass the adapter position to the listener supplied by the caller.
 */
package com.ixdalio.rx.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R

import org.jetbrains.anko.textColorResource

internal class UserTitleListAdapter(
    val titleList: ArrayList<TitleListModel>,
    val listener: (position: Int) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Any view type other than UserItem or TopImage gets a title holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TitleItemLayoutType.UserItem.value){
            UserTitleListItemViewHolder(
                LayoutInflater.from(parent.context),
                parent,
                listener
            )
        }
        else if (viewType == TitleItemLayoutType.TopImage.value){
            UserTitleListTopViewHolder(
                LayoutInflater.from(parent.context),
                parent
            )
        }
    else
    {
        UserTitleListTitleViewHolder(
            LayoutInflater.from(parent.context),
            parent
        )

    }

    override fun getItemViewType(position: Int): Int = titleList[position].layoutType.value

    override fun getItemCount(): Int = titleList.size

    /**
     * Top-image holders receive no data here, so they show only their layout.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = titleList[position]
        if (holder is UserTitleListTitleViewHolder){
            holder.nameView.text = model.itemModel.name
        }
        else if (holder is UserTitleListItemViewHolder){
            holder.nameView.text = model.itemModel.name
            // Both the background and the text colour are set for each state because holders are
            // reused; a checked entry gets a filled background with white text, an unchecked one a
            // border with blue text.
            holder.nameView.setBackgroundResource(if (model.checked) R.drawable.bg_exercise_button else R.drawable.border_blue)
            holder.nameView.textColorResource = if (model.checked) R.color.white else R.color.blue_bg
        }
    }
}
