/*
 * The course introduction: a ListView whose header shows the course name and description, followed
 * by the comments on the course. The course arrives as Gson JSON in the arguments and is parsed on
 * first use. Comments are fetched after the view is created, and each successful fetch replaces
 * the list. refreshComments can be called again to reload, and failures are toasted.
 */
package com.ixdalio.rx.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.ixdalio.qx.R
import com.ixdalio.rx.adapter.CommonAdapter
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.comment.CommentModel
import com.ixdalio.rx.network.course.CourseInfoModel
import com.ixdalio.rx.utils.ViewHolder

/** 简介: the course name and description, then the course's comments. */
class TaoCourseDescFragment : Fragment() {

    private val course by lazy {
        // Parsed on first access, so the arguments must be set first, as newInstance does.
        Network.gson.fromJson(requireArguments().getString(ARG_COURSE), CourseInfoModel.CourseModel::class.java)
    }
    private val comments: MutableList<CommentModel> = ArrayList()

    /**
     * The adapter reads the comments list, so a refill only needs a notify call.
     */
    private val adapter = object : CommonAdapter<CommentModel>(comments, R.layout.item_my_comment) {
        override fun convert(holder: ViewHolder, item: CommentModel) {
            holder.setText(R.id.comment_content_tv, item.content)
            // Null parts are dropped; with both present the line reads "nickname  time".
            holder.setText(R.id.comment_info_tv, listOfNotNull(item.nickName, item.createTime).joinToString("  "))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val header = TextView(inflater.context).apply {
            // The padding is in pixels.
            setPadding(36, 36, 36, 36)
            // Name and description are separated by a blank line, and a null part is left out.
            text = listOfNotNull(course.name, course.description).joinToString("\n\n")
        }
        return ListView(inflater.context).apply {
            isNestedScrollingEnabled = true
            // The header sits before the adapter's rows and cannot be selected.
            addHeaderView(header, null, false)
            adapter = this@TaoCourseDescFragment.adapter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Comments are fetched again each time the view is created.
        refreshComments()
    }

    fun refreshComments() {
        // Comments are fetched by the course id with the type "course".
        ApiComment.list(course.id, "course", object : Network.OnResponseListListener<CommentModel> {
            override fun onSuccess(list: List<CommentModel>?) {
                comments.clear()
                list?.let { comments.addAll(it) }
                adapter.notifyDataSetChanged()
            }

            override fun onFailure(status: Int, message: String) = toast(message)

            override fun onError(message: String) = toast(message)
        })
    }

    private fun toast(message: String) {
        // Skipped when the fragment is no longer attached.
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        private const val ARG_COURSE = "course"

        fun newInstance(course: CourseInfoModel.CourseModel) = TaoCourseDescFragment().apply {
            // The course is stored as a JSON string, so it survives re-creation of the fragment.
            arguments = Bundle().apply { putString(ARG_COURSE, Network.gson.toJson(course)) }
        }
    }
}
