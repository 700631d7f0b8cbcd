package com.ixdalio.rx.network.common

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.request
import com.ixdalio.rx.network.send

/** Group `common`: POST api/common/<function>. */
object ApiCommon {
    /** api/common/addVote (type "topic"): one vote per user and target; data ignored */
    fun addVote(loginName: String, targetId: String, type: String, listener: Network.OnResponseBaseListener) =
        listener.send("common/addVote", "loginName" to loginName, "targetId" to targetId, "type" to type)

    /** api/common/analytics (page; event, absent for a page view; duration: ms on the page, 0 for an event): one record; data ignored */
    fun analytics(page: String, event: String?, duration: Long) =
        Network.request("common/analytics", arrayOf("page" to page, "event" to event, "duration" to duration), {}, {}, { _, _ -> }, {})
}
