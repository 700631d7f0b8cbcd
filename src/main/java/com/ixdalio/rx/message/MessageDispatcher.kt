package com.ixdalio.rx.message

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.ixdalio.rx.network.message.MessageModel

object MessageDispatcher {
    /** A push message: JSON of a MessageModel plus its "type"; opened like a tapped list item. */
    @JvmStatic
    fun notificationMessage(context: Context, message: String) {
        try {
            val json = JsonParser.parseString(message).asJsonObject
            val model = Gson().fromJson(json, MessageModel::class.java)
            val type = json.get("type")?.takeUnless { it.isJsonNull }?.asString
            messageListItemClick(context, type, model)
        } catch (e: Exception) {
            Log.w("MessageDispatcher", "bad push message: $message", e)
        }
    }

    /**
     * Opens a message. Every type opens the message detail: by ID when it has one, else with the
     * message's own title, time and content.
     */
    @JvmStatic
    fun messageListItemClick(context: Context, type: String?, message: MessageModel) {
        val intent = Intent(context, MessageDetailActivity::class.java)
            .putExtra(MessageDetailActivity.KEY_ID, message.messageId)
            .putExtra(MessageDetailActivity.KEY_TITLE, message.title)
            .putExtra(MessageDetailActivity.KEY_TIME, message.createTime)
            .putExtra(MessageDetailActivity.KEY_CONTENT, message.content)
        // 从 Application 打开时需要新任务
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
