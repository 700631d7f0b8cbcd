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
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.comment.CommentModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder

/** 我的评论: rows show 删除 while Constants.SHOW_DELETE is on. */
class MyTopicCommentsFragment : Fragment() {

    private val comments: MutableList<CommentModel> = ArrayList()

    private val adapter = object : CommonAdapter<CommentModel>(comments, R.layout.item_my_comment) {
        override fun convert(holder: ViewHolder, item: CommentModel) {
            holder.setText(R.id.comment_content_tv, item.content)
            holder.setText(R.id.comment_info_tv, listOfNotNull(item.targetTitle, item.createTime).joinToString("  "))
            holder.setVisibility(R.id.item_delete_btn, if (Constants.SHOW_DELETE) View.VISIBLE else View.GONE)
            holder.getView<TextView>(R.id.item_delete_btn).setOnClickListener { delete(item) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ListView(inflater.context).apply { adapter = this@MyTopicCommentsFragment.adapter }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    fun getAdapter(): BaseAdapter = adapter

    fun loadData() {
        ApiUser.myComment(UserManager.getLoginName(requireContext()), object : Network.OnResponseListListener<CommentModel> {
            override fun onSuccess(list: List<CommentModel>?) {
                comments.clear()
                list?.let { comments.addAll(it) }
                adapter.notifyDataSetChanged()
            }

            override fun onFailure(status: Int, message: String) = toast(message)

            override fun onError(message: String) = toast(message)
        })
    }

    private fun delete(comment: CommentModel) {
        ApiComment.delete(UserManager.getLoginName(requireContext()), comment.id, object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                comments.remove(comment)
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
