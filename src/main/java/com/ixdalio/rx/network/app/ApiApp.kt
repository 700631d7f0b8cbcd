package com.ixdalio.rx.network.app

import android.content.Context
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.send

/** Group `app`: POST api/app/<function>. */
object ApiApp {
    /** api/app/smsCode (imageCode typed by the user, type "register"); data: string, the text shown after sending */
    fun smsCode(loginName: String, imageCode: String, type: String, listener: Network.OnResponseStringListener) =
        listener.send("app/smsCode", "loginName" to loginName, "imageCode" to imageCode, "type" to type)

    /** api/app/imageCode (type "register"); data: {"code": Base64 PNG, every copy of the request's token removed before decoding} */
    fun imageCode(loginName: String, type: String, listener: Network.OnResponseModelListener<ImageCodeModel.VCode>) =
        listener.send("app/imageCode", "loginName" to loginName, "type" to type)

    /**
     * api/app/syncConfig (versionCode, channel, pushChannelId, pushUserId; null ones are left out);
     * data: SyncConfigModel {"token": {"id", "savetime", "expires"}, "enableRegister", "enableVerifyFace", "enableLoginVerifyFace"}
     */
    fun syncConfig(context: Context, loginName: String, versionCode: Int, channel: String?, pushChannelId: String?, pushUserId: String?,
                   listener: Network.OnResponseModelListener<SyncConfigModel>) =
        listener.send("app/syncConfig", "loginName" to loginName, "versionCode" to versionCode, "channel" to channel,
            "pushChannelId" to pushChannelId, "pushUserId" to pushUserId)
}
