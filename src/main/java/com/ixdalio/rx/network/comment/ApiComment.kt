package com.ixdalio.rx.network.comment

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.send

/** Group `comment`: POST api/comment/<function>. */
object ApiComment {
    /** api/comment/add (targetId = course or topic id, type "course" or "topic"; null fields are left out); data ignored */
    fun add(loginName: String?, nickName: String?, targetId: String?, type: String?, content: String?, listener: Network.OnResponseBaseListener) =
        listener.send("comment/add", "loginName" to loginName, "nickName" to nickName, "targetId" to targetId, "type" to type, "content" to content)

    /** api/comment/delete: removes the user's comment commentId; data ignored */
    fun delete(loginName: String, commentId: String, listener: Network.OnResponseBaseListener) =
        listener.send("comment/delete", "loginName" to loginName, "commentId" to commentId)

    /** api/comment/list (targetId = course or topic id, type "course" or "topic"); data: [CommentModel] with nickName, newest first */
    fun list(targetId: String, type: String, listener: Network.OnResponseListListener<CommentModel>) =
        listener.send("comment/list", "targetId" to targetId, "type" to type)
}

/** A row of ApiUser.myComment: the comment and the title of the post or course it was made on. */
class CommentModel {
    var id: String = ""
    var content: String? = null
    var targetTitle: String? = null
    /** the author's nickname (ApiComment.list) */
    var nickName: String? = null
    /** "yyyy-MM-dd HH:mm:ss" */
    var createTime: String? = null
}
