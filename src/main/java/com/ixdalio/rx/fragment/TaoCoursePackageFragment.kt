/*
 * Lists the courses held in a course package and opens the detail screen of a tapped one within
 * that package. newInstance stores the package model as Gson JSON, plus the package id, in the
 * fragment arguments. onCreateView parses them back and builds a ListView whose adapter fills one
 * item_course_list row per course. Its click listener looks the tapped course up in the same list.
 * Because the data lives in the arguments, a recreated fragment rebuilds the same list.
 */
package com.ixdalio.rx.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.ixdalio.qx.R
import com.ixdalio.rx.activity.TaoCourseInfoActivity
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseInfoModel
import com.ixdalio.rx.network.course.CourseListModel
import com.ixdalio.rx.utils.ViewHolder

/** 课程: the courses of a package; each opens its detail inside the package (package_id). */
class TaoCoursePackageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val course = Network.gson.fromJson(args.getString(ARG_COURSE), CourseInfoModel.CourseModel::class.java)
        val packageId = args.getString(ARG_PACKAGE_ID) ?: ""
        // A model whose courses are null shows an empty list rather than failing.
        val courses = course.courses ?: emptyList()
        return ListView(inflater.context).apply {
            isNestedScrollingEnabled = true
            adapter = object : CommonAdapter<CourseListModel.ListModel>(courses, R.layout.item_course_list) {
                override fun convert(holder: ViewHolder, item: CourseListModel.ListModel) {
                    holder.setText(R.id.course_title, item.name)
                    holder.setImage(R.id.course_list_iv, item.imageUrl)
                    holder.setText(R.id.item_teacher, item.teacher)
                    holder.setText(R.id.item_org_name, getString(R.string.format_org_name, item.orgName))
                    holder.setText(R.id.item_hours, getString(R.string.format_hours, item.testHours))
                    holder.setText(R.id.course_plays, getString(R.string.format_view_count, item.plays))
                }
            }
            // position indexes courses, the same list the adapter shows. This ListView adds no
            // header rows, so the two line up.
            setOnItemClickListener { _, _, position, _ ->
                startActivity(Intent(context, TaoCourseInfoActivity::class.java)
                    .putExtra("course_id", courses[position].id)
                    .putExtra("package_id", packageId))
            }
        }
    }

    companion object {
        private const val ARG_COURSE = "course"
        private const val ARG_PACKAGE_ID = "package_id"

        /**
         * The courseId parameter is stored as the package id that each opened course receives.
         */
        fun newInstance(course: CourseInfoModel.CourseModel, courseId: String) = TaoCoursePackageFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_COURSE, Network.gson.toJson(course))
                putString(ARG_PACKAGE_ID, courseId)
            }
        }
    }
}
