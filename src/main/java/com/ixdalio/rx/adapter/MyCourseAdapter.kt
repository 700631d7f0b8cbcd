/*
 * Lists courses in item_my_course rows showing title, teacher and image, and works with
 * PinnedHeaderListView as a list with one section. Only row 0 shows its inline header. The pinned
 * header is shown whenever the list has rows, and its content is never changed.
 */
package com.ixdalio.rx.adapter

import android.view.View
import android.view.ViewGroup

import com.ixdalio.qx.R
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.utils.ViewHolder
import com.ixdalio.rx.view.PinnedHeaderListView

/**
 * 我的课程: one section, so the first row carries the "我的课程" header and the list pins the same
 * header over the top once rows exist.
 */
class MyCourseAdapter(list: List<CourseEntity>) : CommonAdapter<CourseEntity>(list, R.layout.item_my_course),
    PinnedHeaderListView.PinnedHeaderAdapter {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // Rows are reused, so the header is set both ways; otherwise a recycled first row would
        // show the header further down.
        view.findViewById<View>(R.id.my_course_header).visibility = if (position == 0) View.VISIBLE else View.GONE
        return view
    }

    override fun convert(holder: ViewHolder, item: CourseEntity) {
        holder.setText(R.id.course_title, item.name)
        holder.setText(R.id.item_teacher, item.teacher)
        holder.setImage(R.id.course_list_iv, item.image_url)
    }

    override fun getPinnedHeaderState(position: Int): Int {
        // Position plays no part: an empty list hides the pinned header, and any rows show it.
        return if (count == 0) PinnedHeaderListView.PINNED_HEADER_GONE else PinnedHeaderListView.PINNED_HEADER_VISIBLE
    }

    override fun configurePinnedHeader(headerView: View, position: Int, alpaha: Int) {
        // 只有一个分组，标题固定为"我的课程"
    }
}
