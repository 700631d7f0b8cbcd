package com.ixdalio.rx.push

interface PushMessageListener {
    /** a push message (JSON), delivered only while push is on */
    fun onMessage(message: String)

    /** the push ids (channel/user id) were reported again */
    fun onPushInfoUpdated()
}
