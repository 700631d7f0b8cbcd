/*
 * Base for lists of the user's own items: a ListView whose rows are filled by the subclass's bind,
 * each row with a delete button. Items are loaded through load once the view is created, and each
 * successful load replaces the whole list. A delete goes through the subclass's delete and removes
 * the row on success. Failures are toasted. The adapter reads Constants.SHOW_DELETE while binding,
 * so a change to it shows once the adapter is notified, which getAdapter allows from outside.
 */
package com.ixdalio.rx.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.config.Constants
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.utils.ViewHolder

/** The user's items in a ListView loaded from the backend: rows show 删除 while Constants.SHOW_DELETE is on. */
abstract class MyItemsFragment<T>(itemLayout: Int) : Fragment() {

    /**
     * The adapter reads this same list, so changing it and notifying is enough to redraw.
     */
    private val items: MutableList<T> = ArrayList()

    private val adapter = object : CommonAdapter<T>(items, itemLayout) {
        override fun convert(holder: ViewHolder, item: T) {
            bind(holder, item)
            // Set on every bind, in both directions, because rows are reused.
            holder.setVisibility(R.id.item_delete_btn, if (Constants.SHOW_DELETE) View.VISIBLE else View.GONE)
            // The listener is replaced on every bind, so a recycled row deletes the item it now
            // shows.
            holder.getView<TextView>(R.id.item_delete_btn).setOnClickListener { delete(item) }
        }
    }

    /** Fills a row's own views. */
    protected abstract fun bind(holder: ViewHolder, item: T)

    /** Asks the backend for the items. */
    protected abstract fun load(listener: Network.OnResponseListListener<T>)

    /** Asks the backend to delete an item. */
    protected abstract fun delete(item: T, listener: Network.OnResponseBaseListener)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The ListView is the whole view, with no layout file.
        return ListView(inflater.context).apply { adapter = this@MyItemsFragment.adapter }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    fun getAdapter(): BaseAdapter = adapter

    /**
     * It can be called again to reload.
     */
    fun loadData() {
        load(object : Network.OnResponseListListener<T> {
            override fun onSuccess(list: List<T>?) {
                items.clear()
                // A null list leaves the list empty.
                list?.let { items.addAll(it) }
                adapter.notifyDataSetChanged()
            }

            override fun onFailure(status: Int, message: String) = toast(message)

            override fun onError(message: String) = toast(message)
        })
    }

    private fun delete(item: T) {
        delete(item, object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                // The first equal item is removed.
                items.remove(item)
                adapter.notifyDataSetChanged()
            }

            override fun onFailure(status: Int, msg: String) = toast(msg)

            override fun onError(message: String) = toast(message)
        })
    }

    private fun toast(message: String) {
        // Skipped when the fragment is no longer attached, because the context is then null.
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }
}
