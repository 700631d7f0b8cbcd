package com.ixdalio.rx.network

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.Executor

/**
 * The API client. Every Api* call is a form POST to <serverUrl>api/<group>/<method> carrying its
 * fields, `token` and networkConfig.defaultArgs(); the reply is {"status", "message", "data"}:
 * status 1 hands `data` to onSuccess, any other status goes to onFailure(status, message),
 * transport and parse errors go to onError. Every callback runs on the main looper.
 */
object Network {
    var networkConfig: NetworkConfig = NetworkConfig()

    /** serverUrl without the trailing slash; H5 pages live under it */
    val h5Url: String
        get() = networkConfig.serverUrl.trimEnd('/')

    internal val gson = Gson()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private var client: OkHttpClient? = null
    private var clientConfig: NetworkConfig? = null
    private var retrofit: Retrofit? = null
    private var retrofitUrl = ""

    fun <T> load(service: Class<T>): T = retrofit().create(service)

    /** Built on first use, again when the config or the server address changes. */
    @Synchronized
    private fun retrofit(): Retrofit {
        val config = networkConfig
        if (client == null || clientConfig !== config) {
            client = OkHttpClient.Builder().cache(Cache(config.cacheFile(), 10L * 1024 * 1024)).build()
            clientConfig = config
            retrofit = null
        }
        val url = config.serverUrl.let { if (it.endsWith("/")) it else "$it/" }
        if (retrofit == null || url != retrofitUrl) {
            // Callbacks come on OkHttp's thread everywhere; they are posted to the main looper here.
            retrofit = Retrofit.Builder().baseUrl(url).client(client!!).callbackExecutor(Executor { it.run() }).build()
            retrofitUrl = url
        }
        return retrofit!!
    }

    internal fun onMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    internal interface Service {
        @FormUrlEncoded
        @POST("api/{path}")
        fun post(@Path("path", encoded = true) path: String, @FieldMap fields: Map<String, String>): Call<ResponseBody>

        @Multipart
        @POST("api/{path}")
        fun upload(@Path("path", encoded = true) path: String, @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
                   @Part file: MultipartBody.Part): Call<ResponseBody>
    }

    interface OnResponseModelListener<T> {
        fun onSuccess(model: T?)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseListListener<T> {
        fun onSuccess(list: List<T>?)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseStringListener {
        fun onSuccess(result: String)
        fun onFailure(status: Int, message: String)
        fun onError(message: String)
    }

    interface OnResponseBaseListener {
        fun onSuccess()
        fun onFailure(status: Int, msg: String)
        fun onError(message: String)
    }

    interface OnResponseList2Listener<A, B> {
        fun onSuccess(data1: List<A>?, data2: List<B>?)
        fun onFailure(errorCode: Int, errorMsg: String)
        fun onError(errorMsg: String)
    }
}

/**
 * The one request path: POSTs [fields] (nulls left out) plus token and defaultArgs, read now, to
 * api/[path]; with [file] as multipart (file part named file.first). [parse] turns `data` into the
 * result off the main thread; its exceptions count as errors.
 */
internal fun <R> Network.request(
    path: String, fields: Array<out Pair<String, Any?>>, parse: (JsonElement?) -> R,
    onSuccess: (R) -> Unit, onFailure: (Int, String) -> Unit, onError: (String) -> Unit,
    file: Pair<String, File>? = null
) {
    val config = networkConfig
    if (!config.networkAvailable()) {
        onMain { onError("网络不可用") }
        return
    }
    val form = LinkedHashMap(config.defaultArgs())
    form["token"] = config.token()
    for ((key, value) in fields) if (value != null) form[key] = value.toString()
    val service = load(Network.Service::class.java)
    val call = if (file == null) service.post(path, form) else {
        val text = "text/plain; charset=utf-8".toMediaType()
        val body = file.second.asRequestBody("application/octet-stream".toMediaType())
        service.upload(path, form.mapValues { it.value.toRequestBody(text) },
            MultipartBody.Part.createFormData(file.first, file.second.name, body))
    }
    call.enqueue(object : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            val reply: () -> Unit = try {
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    val message = "HTTP ${response.code()} ${response.message()}"
                    ({ onError(message) })
                } else {
                    val envelope = JsonParser.parseString(body.string()).asJsonObject
                    val status = envelope.get("status").asInt
                    val message = envelope.get("message")?.takeUnless { it.isJsonNull }?.asString ?: ""
                    if (status == 1) {
                        val result = parse(envelope.get("data")?.takeUnless { it.isJsonNull })
                        ({ onSuccess(result) })
                    } else {
                        ({ onFailure(status, message) })
                    }
                }
            } catch (e: Exception) {
                val message = e.message ?: e.toString()
                ({ onError(message) })
            }
            onMain(reply)
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            onMain { onError(t.message ?: t.toString()) }
        }
    })
}

internal inline fun <reified T> tokenType(): Type = object : TypeToken<T>() {}.type

internal inline fun <reified T> parseAs(data: JsonElement?): T? = data?.let { Network.gson.fromJson<T>(it, tokenType<T>()) }

internal inline fun <reified T> Network.OnResponseModelListener<T>.send(path: String, vararg fields: Pair<String, Any?>, file: Pair<String, File>? = null) =
    Network.request(path, fields, { parseAs<T>(it) }, ::onSuccess, ::onFailure, ::onError, file)

internal inline fun <reified T> Network.OnResponseListListener<T>.send(path: String, vararg fields: Pair<String, Any?>) =
    Network.request(path, fields, { parseAs<List<T>>(it) }, ::onSuccess, ::onFailure, ::onError)

/** `data` as text: a JSON string's value, any other JSON as written, null as "". */
internal fun Network.OnResponseStringListener.send(path: String, vararg fields: Pair<String, Any?>) =
    Network.request(path, fields, { if (it == null) "" else if (it.isJsonPrimitive) it.asString else it.toString() },
        ::onSuccess, ::onFailure, ::onError)

internal fun Network.OnResponseBaseListener.send(path: String, vararg fields: Pair<String, Any?>) =
    Network.request(path, fields, {}, { onSuccess() }, ::onFailure, ::onError)

/** For the lambda-style Api functions: a missing `data` and transport errors go to failure(-1, message). */
internal inline fun <reified T : Any> send(path: String, noinline success: (T) -> Unit, noinline failure: (Int, String) -> Unit, vararg fields: Pair<String, Any?>) =
    Network.request(path, fields, { parseAs<T>(it) ?: throw IllegalStateException("no data") }, success, failure, { failure(-1, it) })
