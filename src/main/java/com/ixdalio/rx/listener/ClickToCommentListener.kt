package com.ixdalio.rx.listener

/** Receives the text sent from sendCommentView; subclasses post it. */
open class ClickToCommentListener {
    open fun toComment(content: String) {
        // 基类不处理，由子类发送评论
    }
}
