/*
 * Checks the Network layer's callbacks against the test server. Reply turns each outcome into one
 * text: success, server status with message, or transport error, marked when the callback ran off
 * the main looper. Faults come from pointing serverUrl at a closed port or at an unserved path,
 * and from removing the active network. The last two tests check that the device token and the
 * user_id default argument reach the server, once through signIn and once through the login
 * screen.
 */
package com.ixdalio.rx.network

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.activity.LoginActivity
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.app.ImageCodeModel
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseListModel
import com.ixdalio.rx.network.course.RequestCourseListQueryParameter
import com.ixdalio.rx.network.questionbank.ApiQuestionBank
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

class NetworkTest : AppTest() {
    /** One reply as text: "ok", "<status> <message>" or "error <message>", marked when it came off the main looper. */
    private class Reply<T> : Network.OnResponseModelListener<T>, Network.OnResponseListListener<T> {
        var text: String? = null
        var model: T? = null
        var list: List<T>? = null
        private fun got(s: String) {
            // The prefix makes an equality check such as "ok" fail when a callback runs on another
            // thread, instead of passing quietly.
            text = if (Looper.myLooper() == Looper.getMainLooper()) s else "off main: $s"
        }
        override fun onSuccess(model: T?) = got("ok").also { this.model = model }
        override fun onSuccess(list: List<T>?) = got("ok").also { this.list = list }
        override fun onFailure(status: Int, message: String) = got("$status $message")
        override fun onError(message: String) = got("error $message")
    }

    /**
     * Starts the call, then waits until any of the four callbacks has set text.
     */
    private fun <T> reply(call: (Reply<T>) -> Unit): Reply<T> = Reply<T>().also { r -> call(r); waitUntil { r.text != null } }

    /** ApiQuestionBank.checkExamination finds the user by the default argument user_id. */
    private fun exam(): String {
        var text: String? = null
        // checkExamination reports through two lambdas instead of a listener, so it gets its own
        // helper; a failure becomes status and message, as in Reply.
        ApiQuestionBank.checkExamination("q1", { text = "ok" }, { status, message -> text = "$status $message" })
        waitUntil { text != null }
        return text!!
    }

    @Test
    fun eachEnvelopeReachesItsCallbackOnTheMainLooper() {
        val user = reply<UserModel.UserInfoModel> { ApiUser.signIn("", "13800000000", "123456", it) }
        assertEquals("ok", user.text)
        assertEquals("学员小王", user.model!!.nickName)
        val page = reply<CourseListModel.ListModel> { ApiCourse.list(RequestCourseListQueryParameter(), it) }
        assertEquals(10, page.list!!.size)
        // A wrong password should arrive through onFailure with the server's status 3, not through
        // onError.
        assertEquals("3 用户名或密码错误", reply<UserModel.UserInfoModel> { ApiUser.signIn("", "13800000000", "x", it) }.text)
        // status 2: the device token is not signed in
        assertEquals("2 登录已失效，请重新登录", reply<UserModel> { ApiUser.info("13800000000", it) }.text)
    }

    @Test
    fun transportFaultsGoToOnError() {
        // Binding port 0 picks a free port, and use closes the socket at once, so connections to
        // that port are expected to be refused.
        val port = ServerSocket(0).use { it.localPort }
        Network.networkConfig.serverUrl = "http://127.0.0.1:$port/"
        assertTrue(reply<UserModel.UserInfoModel> { ApiUser.signIn("", "13800000000", "123456", it) }.text!!.startsWith("error "))
        // Unlike Reply's listener, which gets onError, checkExamination should report the
        // transport fault as status -1 in its failure lambda.
        assertTrue(exam().startsWith("-1 "))
        // An address that answers something other than the API (HTTP 404)
        Network.networkConfig.serverUrl = server.url() + "nothing/"
        // A non-API answer should reach onError with the HTTP status line as its message.
        assertEquals("error HTTP 404 Not Found", reply<UserModel.UserInfoModel> { ApiUser.signIn("", "13800000000", "123456", it) }.text)
    }

    @Test
    fun noNetworkGivesOnErrorWithoutARequest() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the call must fail before anything is sent; the null image code
        // checked below proves no request arrived.
        @Suppress("DEPRECATION") shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("error 网络不可用", reply<ImageCodeModel.VCode> { ApiApp.imageCode("13800000000", "register", it) }.text)
        assertNull("no code was issued", server.imageCode("register", "13800000000"))
    }

    @Test
    fun tokenAndDefaultArgsReachTheServer() {
        // Before signIn the device token is not signed in, so the exam check fails with status 3.
        assertEquals("3 请先登录", exam())
        signIn() // the device token is now signed in, the stored user gives user_id
        val info = reply<UserModel> { ApiUser.info("13800000000", it) }
        assertEquals("ok", info.text)
        assertEquals("u1", info.model!!.userInfo!!.id)
        assertEquals("ok", exam())
    }

    @Test
    fun requestsAfterLoginReplacedDefaultArgsCarryTheNewId() {
        assertEquals("3 请先登录", exam())
        val login = start(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.user_name).setText("13800000000")
        login.findViewById<EditText>(R.id.password).setText("123456")
        login.findViewById<View>(R.id.sign_in_button).performClick()
        waitUntil { login.isFinishing }
        // Logging in through the screen must already have put the new user_id into the default
        // arguments, so the next request carries it.
        assertEquals("u1", Network.networkConfig.defaultArgs()["user_id"])
        assertEquals("ok", exam())
        assertEquals("u1", UserManager.getUserId(app))
    }
}
