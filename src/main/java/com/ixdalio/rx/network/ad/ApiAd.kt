package com.ixdalio.rx.network.ad

import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.request
import com.ixdalio.rx.network.send

/** An ad; `type` says what a tap opens with `businessData` (category, course, course_package, topic, internal_url, external_url). */
class AdModel {
    var id: String? = null
    var type: String = ""
    var title: String? = null
    var businessData: String? = null
    var location: String? = null
    var imageUrl: String? = null
}

/** Group `ad`: POST api/ad/<function>. Transport errors reach `failure` as (-1, message). */
object ApiAd {
    /** api/ad/getAds; data: [AdModel], the full-screen ads */
    fun getAds(success: (List<AdModel>) -> Unit, failure: (Int, String) -> Unit) =
        send("ad/getAds", success, failure)

    /** api/ad/categoryAd (userId, loginName); data: [AdModel], the ads of the user's categories */
    fun categoryAd(userId: String, loginName: String, success: (List<AdModel>) -> Unit, failure: (Int, String) -> Unit) =
        send("ad/categoryAd", success, failure, "userId" to userId, "loginName" to loginName)

    /** api/ad/count (adsId): counts one tap; data ignored */
    fun count(adsId: String?) =
        Network.request("ad/count", arrayOf("adsId" to adsId), {}, {}, { _, _ -> }, {})
}
