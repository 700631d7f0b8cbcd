package com.ixdalio.rx.network.tangram

import android.content.Context
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.send
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

object TangramApi {
    /** A plain GET of any URL (RxApplication's X5 loader, through Network.load). */
    interface Api {
        @GET
        fun get(@Url url: String): Call<ResponseBody>
    }

    /** api/home/tangramData; data: the home-page document as a JSON string (see notes/tangram-format.md) */
    fun tangramData(context: Context, listener: Network.OnResponseStringListener) =
        listener.send("home/tangramData")
}
