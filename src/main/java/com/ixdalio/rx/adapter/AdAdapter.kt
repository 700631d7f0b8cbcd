/*
 * Shows each AdModel's image as one row of a RecyclerView and passes the tapped model to
 * onItemClickListener.
 */
package com.ixdalio.rx.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdalio.qx.R
import com.ixdalio.rx.network.ad.AdModel
import com.longsichao.app.rx.base.image.BaseImage

class AdAdapter(private val data: List<AdModel>, private val onItemClickListener: (AdModel) -> Unit) :
    RecyclerView.Adapter<AdAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ad_list, parent, false))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        BaseImage.showImage(data[position].imageUrl, holder.itemView.findViewById(R.id.image_ad))
        holder.itemView.setOnClickListener {
            // The position is read when the tap happens, not when the row was bound, so the
            // listener gets the model at the row's current place after list changes.
            onItemClickListener.invoke(data[holder.bindingAdapterPosition])
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
