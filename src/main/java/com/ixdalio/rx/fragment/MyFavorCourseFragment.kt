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
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder

/** 收藏的课程: rows show 删除 while Constants.SHOW_DELETE is on. */
class MyFavorCourseFragment : Fragment() {

    private val courses: MutableList<CourseEntity> = ArrayList()

    private val adapter = object : CommonAdapter<CourseEntity>(courses, R.layout.item_my_course) {
        override fun convert(holder: ViewHolder, item: CourseEntity) {
            holder.setText(R.id.course_title, item.name)
            holder.setText(R.id.item_teacher, item.teacher)
            holder.setImage(R.id.course_list_iv, item.image_url)
            holder.setVisibility(R.id.item_delete_btn, if (Constants.SHOW_DELETE) View.VISIBLE else View.GONE)
            holder.getView<TextView>(R.id.item_delete_btn).setOnClickListener { delete(item) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ListView(inflater.context).apply { adapter = this@MyFavorCourseFragment.adapter }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    fun getAdapter(): BaseAdapter = adapter

    fun loadData() {
        ApiUser.favorCourse(UserManager.getLoginName(requireContext()), object : Network.OnResponseListListener<CourseEntity> {
            override fun onSuccess(list: List<CourseEntity>?) {
                courses.clear()
                list?.let { courses.addAll(it) }
                adapter.notifyDataSetChanged()
            }

            override fun onFailure(status: Int, message: String) = toast(message)

            override fun onError(message: String) = toast(message)
        })
    }

    private fun delete(course: CourseEntity) {
        ApiUser.deleteFavorCourse(UserManager.getLoginName(requireContext()), course.id, object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                courses.remove(course)
                adapter.notifyDataSetChanged()
            }

            override fun onFailure(status: Int, msg: String) = toast(msg)

            override fun onError(throwable: String) = toast(throwable)
        })
    }

    private fun toast(message: String) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }
}
