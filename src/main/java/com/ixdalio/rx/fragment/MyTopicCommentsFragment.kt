/*
 * The user's comments in the MyItemsFragment list. Rows show the comment text and an info line,
 * the list is loaded from ApiUser, and a comment is deleted through ApiComment by its id.
 */
package com.ixdalio.rx.fragment

import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.comment.CommentModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.UserManager
import com.ixdalio.rx.utils.ViewHolder

/** 我的评论: rows show 删除 while Constants.SHOW_DELETE is on. */
class MyTopicCommentsFragment : MyItemsFragment<CommentModel>(R.layout.item_my_comment) {

    override fun bind(holder: ViewHolder, item: CommentModel) {
        holder.setText(R.id.comment_content_tv, item.content)
        // Null parts are dropped: with a title and a time the line reads "title  time", and with
        // only a time it reads just the time.
        holder.setText(R.id.comment_info_tv, listOfNotNull(item.targetTitle, item.createTime).joinToString("  "))
    }

    override fun load(listener: Network.OnResponseListListener<CommentModel>) =
        ApiUser.myComment(UserManager.getLoginName(requireContext()), listener)

    override fun delete(item: CommentModel, listener: Network.OnResponseBaseListener) =
        ApiComment.delete(UserManager.getLoginName(requireContext()), item.id, listener)
}
