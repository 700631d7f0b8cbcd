package com.ixdalio.rx

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ixdalio.rx.activity.SyncConfigListener
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/** Base of the app's tests: RxApplication from the manifest, a fresh stubs/server behind the real network layer. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected lateinit var server: StubServer
    protected val app: RxApplication get() = RuntimeEnvironment.getApplication() as RxApplication

    @Before
    fun startServer() {
        server = StubServer.start(0)
        Network.networkConfig.serverUrl = server.url()
        RxApplication.setToken(null) // statics outlive the test that set them; preferences don't
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper, its clock moving in 50 ms steps, until [done] holds: replies come from OkHttp threads. */
    protected fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            pass(50)
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Lets [ms] of the main looper's clock pass (postDelayed work, countdowns). */
    protected fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /** A signed-in user, as after the config sync and LoginActivity: the device token, then the stored user. */
    protected fun signIn(loginName: String = "13800000000", password: String = "123456"): UserModel.UserInfoModel {
        ApiApp.syncConfig(app, "", 1016, null, null, null, SyncConfigListener(app, 1016, false))
        waitUntil { PreferenceUtils(app).token != null }
        var user: UserModel.UserInfoModel? = null
        ApiUser.signIn("", loginName, password, object : Network.OnResponseModelListener<UserModel.UserInfoModel> {
            override fun onSuccess(model: UserModel.UserInfoModel?) { user = model }
            override fun onFailure(status: Int, message: String) = throw AssertionError(message)
            override fun onError(message: String) = throw AssertionError(message)
        })
        waitUntil { user != null }
        UserManager.setUser(app, user!!)
        return user!!
    }

    /** The Intent the app last started, or null. */
    protected fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    protected fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    protected fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
