/*
 * Base adapter for ListView-style widgets: positions index straight into datas, row views are
 * reused through ViewHolder.get, and a subclass fills each row in convert.
 */
package com.ixdalio.rx.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.ixdalio.rx.utils.ViewHolder

/** A list adapter over datas; each row is layoutId, filled by convert. */
abstract class CommonAdapter<T>(protected val datas: List<T>, private val layoutId: Int) : BaseAdapter() {

    override fun getCount(): Int = datas.size

    override fun getItem(position: Int): T = datas[position]

    /**
     * Ids are positions, so an item's id changes when items before it are removed.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The recycled view, if any, is passed in for reuse.
        val holder = ViewHolder.get(convertView, parent, layoutId)
        convert(holder, getItem(position))
        return holder.convertView
    }

    abstract fun convert(holder: ViewHolder, item: T)
}
