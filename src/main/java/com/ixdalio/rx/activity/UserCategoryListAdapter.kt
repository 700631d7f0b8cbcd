/*
 * Feeds a RecyclerView from categoryList, picking a row layout from each entry's layoutType value.
 * UserItem and CourseItem rows share a clickable item holder, TopImage rows get a top holder and
 * any other type gets a title holder. A click reports that entry's layoutType and its position to
 * listener.
 */
package com.ixdalio.rx.activity

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

internal class UserCategoryListAdapter(
    val categoryList: ArrayList<CategoryListModel>,
    val listener: ((CategoryItemLayoutType, Int) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // viewType is the value getItemViewType returned for the position being created.
        if (viewType == CategoryItemLayoutType.UserItem.value || viewType == CategoryItemLayoutType.CourseItem.value) {
            val inflater = LayoutInflater.from(parent.context)
            // The holder reports only a position; the lambda looks the entry up again so the
            // listener gets its current layoutType.
            holder = UserCategoryListItemViewHolder(inflater, parent) { index ->
                listener.invoke(categoryList.get(index).layoutType, index)
            }
        } else if (viewType == CategoryItemLayoutType.TopImage.value) {
            val inflater = LayoutInflater.from(parent.context)
            holder = UserCategoryListTopViewHolder(inflater, parent)
        } else {
            val inflater = LayoutInflater.from(parent.context)
            holder = UserCategoryListTitleViewHolder(inflater, parent)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return categoryList[position].layoutType.value
    }

    override fun getItemCount(): Int = categoryList.size

    /**
     * Only title and item rows are given a name; the top image row is left as inflated.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemModel = categoryList.get(position).itemModel
        if (holder is UserCategoryListTitleViewHolder) {
            holder.nameView.text = itemModel.name
        } else if (holder is UserCategoryListItemViewHolder) {
            holder.nameView.text = itemModel.name
        }
    }

}
