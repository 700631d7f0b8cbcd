/*
 * Runs the global search by posting the login name and word to home/doGlobalSearch. The parse
 * lambda, run by Network.request, splits the response's data object into a course list and a topic
 * list. The resulting pair reaches onSuccess as two arguments, while the failure and error
 * callbacks go straight to the listener.
 */
package com.ixdalio.rx.network.home

import com.google.gson.JsonElement
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.request
import com.ixdalio.rx.network.tokenType

/** A global-search hit (course or topic); also a saved search-history entry. */
class SearchEntity {
    var typeTitle: String? = null
    var title: String = ""
    var id: String = ""
    var image: String? = null
}

/** Group `home`: POST api/home/<function>. */
object ApiHome {
    /** api/home/doGlobalSearch (word); data: {"course": [SearchEntity], "topic": [SearchEntity]} */
    fun doGlobalSearch(loginName: String, word: String, listener: Network.OnResponseList2Listener<SearchEntity, SearchEntity>) {
        val type = tokenType<List<SearchEntity>>()
        // A missing or non-object data, or an absent key, gives null for that list rather than an
        // error; e.g. {"course": [...]} yields (list, null).
        val parse = { data: JsonElement? ->
            val found = data?.takeIf { it.isJsonObject }?.asJsonObject
            val course: List<SearchEntity>? = found?.get("course")?.let { Network.gson.fromJson(it, type) }
            val topic: List<SearchEntity>? = found?.get("topic")?.let { Network.gson.fromJson(it, type) }
            course to topic
        }
        Network.request("home/doGlobalSearch", arrayOf("loginName" to loginName, "word" to word), parse,
            { listener.onSuccess(it.first, it.second) }, listener::onFailure, listener::onError)
    }
}
