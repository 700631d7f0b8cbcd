package com.ixdalio.rx.network.message

import com.ixdalio.qx.R
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.request
import com.ixdalio.rx.network.send

/** A message category row of the message centre; `type` selects the list of ApiMessage.list. */
data class MessageCategoryModel(
    val title: String = "",
    val showTitle: String? = null,
    val content: String? = null,
    val iconResId: Int = 0,
    val newCount: Int = 0,
    val type: String = ""
) {
    /** The backend can't send a resource id: the icon follows the category's type. */
    fun withIcon() = copy(iconResId = when (type) {
        "system" -> R.drawable.ic_message_system
        "course" -> R.drawable.ic_message_course
        "activity" -> R.drawable.ic_message_activity
        else -> R.drawable.ic_message_other
    })
}

class MessageModel {
    var messageId: String = ""
    var title: String? = null
    var content: String? = null
    /** "yyyy-MM-dd HH:mm:ss" */
    var createTime: String? = null
    var isRead: Boolean = false
}

/** Group `message`: POST api/message/<function>. Transport errors reach errorResponse as (-1, message). */
object ApiMessage {
    /** api/message/category; data: [MessageCategoryModel] with newCount = the user's unread messages of that type */
    fun category(loginName: String, valueResponse: (List<MessageCategoryModel>) -> Unit, errorResponse: (Int, String) -> Unit) =
        send<List<MessageCategoryModel>>("message/category", { valueResponse(it.map(MessageCategoryModel::withIcon)) }, errorResponse,
            "loginName" to loginName)

    /** api/message/info (id = messageId); data: MessageModel */
    fun info(loginName: String, id: String, valueResponse: (MessageModel) -> Unit, errorResponse: (Int, String) -> Unit) =
        send("message/info", valueResponse, errorResponse, "loginName" to loginName, "id" to id)

    /** api/message/list (type of a category); data: [MessageModel], newest first, isRead per user */
    fun list(loginName: String, type: String, valueResponse: (List<MessageModel>) -> Unit, errorResponse: (Int, String) -> Unit) =
        send("message/list", valueResponse, errorResponse, "loginName" to loginName, "type" to type)

    /** api/message/read: marks the message read for the user; data ignored */
    fun read(loginName: String, messageId: String, type: String, valueResponse: () -> Unit, errorResponse: (Int, String) -> Unit) =
        Network.request("message/read", arrayOf("loginName" to loginName, "messageId" to messageId, "type" to type), {},
            { valueResponse() }, errorResponse, { errorResponse(-1, it) })
}
