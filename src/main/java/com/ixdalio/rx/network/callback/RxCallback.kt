package com.ixdalio.rx.network.callback

import com.ixdalio.rx.network.Network
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** A Retrofit callback for Network.load services: the body, or (HTTP code or -1, message), on the main looper. */
abstract class RxCallback<T> : Callback<T> {
    abstract fun onResponse(body: T)

    abstract fun onFailure(statusCode: Int, msg: String)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val body = response.body()
        if (response.isSuccessful && body != null) {
            Network.onMain { onResponse(body) }
        } else {
            Network.onMain { onFailure(response.code(), response.message()) }
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        Network.onMain { onFailure(-1, t.message ?: t.toString()) }
    }
}
