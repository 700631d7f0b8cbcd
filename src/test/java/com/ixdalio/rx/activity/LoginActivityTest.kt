/*
 * Tests login validation, the login flow, and real-name and face verification. The file-level
 * Activity helpers declared here serve other tests in the package as well. Login checks run in a
 * fixed order: an empty user name, then its format, then an empty password, each setting an error
 * on its field before any request is made, and a wrong password leaves the user logged out. With
 * face verification on, a user without a recorded face goes through RealNameAuthActivity and
 * FaceAuthorizeActivity, whose result completes the login and records the face for the next login
 * to compare against.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Internal, so other test classes in the package share these helpers.
 */
internal fun Activity.click(id: Int) = findViewById<View>(id).performClick()
internal fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
/**
 * Null when no error is set on the field.
 */
internal fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()

class LoginActivityTest : AppTest() {
    // Waits for a start made from background work, keeping the first non-null intent seen while
    // polling.
    private fun started(): Intent {
        var intent: Intent? = null
        waitUntil { nextStarted()?.also { intent = it } != null }
        return intent!!
    }

    private fun Activity.signIn(name: String, password: String) {
        type(R.id.user_name, name)
        type(R.id.password, password)
        click(R.id.sign_in_button)
    }

    @Test
    fun loginChecksInOrderThenSignsIn() {
        // a logged-out user tapping a personal-info row is sent to the login screen
        start(UserInfoSettingActivity::class.java).click(R.id.sub_service_nickname)
        val login = start(LoginActivity::class.java, nextStarted()!!.also { assertEquals(LoginActivity::class.java.name, it.component!!.className) })
        // A blank name gets the empty-name tip, so whitespace counts as empty.
        login.signIn(" ", "")
        assertEquals(app.getString(R.string.forgot_username_null_tip), login.error(R.id.user_name))
        // A name containing a space fails the format check.
        login.signIn("138 0000", "")
        assertEquals(app.getString(R.string.forgot_username_ilegel_tip), login.error(R.id.user_name))
        login.signIn("13800000000", " ")
        assertEquals(app.getString(R.string.forgot_password_null_tip), login.error(R.id.password))

        login.signIn("13800000000", "654321")
        // The backend's refusal arrives only as a toast; the screen stays open and no login name
        // is stored.
        waitUntil { lastToast() == "用户名或密码错误" }
        assertFalse(login.isFinishing)
        assertEquals("", UserManager.getLoginName(app))

        login.signIn("13800000000", "123456")
        waitUntil { login.isFinishing }
        assertEquals(app.getString(R.string.login_success), lastToast())
        assertEquals("学员小王", UserManager.getNickName(app))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "LOGIN_ACTION" })

        // The visitor button closes the login screen.
        assertTrue(start(LoginActivity::class.java).apply { click(R.id.visitor) }.isFinishing)
    }

    @Test
    fun faceVerificationSendsAUserWithoutFaceThroughRealNameAuth() {
        // With face verification on, a successful login of a user with no recorded face goes to
        // real-name auth instead of finishing.
        PreferenceUtils(app).setEnableVerifyFace(true)
        val login = start(LoginActivity::class.java)
        login.signIn("13900000000", "654321")
        val authIntent = started()
        assertEquals(RealNameAuthActivity::class.java.name, authIntent.component!!.className)
        // The user is not logged in yet: the login completes only after verification.
        assertEquals("", UserManager.getLoginName(app))

        val auth = start(RealNameAuthActivity::class.java, authIntent)
        fun next(name: String, id: String) {
            auth.type(R.id.realName, name)
            auth.type(R.id.realNameId, id)
            auth.click(R.id.realNameNextButton)
        }
        next("", "")
        assertEquals(app.getString(R.string.please_fill_name), lastToast())
        next("李会计", "")
        assertEquals(app.getString(R.string.please_fill_id), lastToast())
        // A 17-character number is rejected locally, before any request.
        next("李会计", "11010119900307123")
        assertEquals(app.getString(R.string.please_input_right_id_card), lastToast())
        next("李会计", "110101199003071234") // wrong check digit: the backend refuses it
        waitUntil { lastToast() == "身份证号校验失败" }
        assertFalse(auth.isFinishing)

        next("李会计", "110101199003071233")
        var face = started()
        assertEquals(FaceAuthorizeActivity::class.java.name, face.component!!.className)
        start(FaceAuthorizeActivity::class.java, face)
        waitUntil { auth.isFinishing }
        // Separately built activities are not linked, so the auth screen's result code is passed
        // to the login screen by hand with receiveResult.
        assertEquals(17, shadowOf(auth).resultCode)
        shadowOf(login).receiveResult(authIntent, 17, null)
        assertTrue(login.isFinishing)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "LOGIN_ACTION" })
        assertEquals(1, UserManager.getUser(app).isGatherFace)
        assertEquals("13900000000", UserManager.getLoginName(app))

        // the face is recorded now: with login face checks on, the next login compares against it
        PreferenceUtils(app).setEnableLoginVerifyFace(true)
        UserManager.clearUser(app)
        val again = start(LoginActivity::class.java)
        again.signIn("13900000000", "654321")
        face = started()
        // With gather false, the face screen checks the face rather than recording it.
        assertFalse(face.getBooleanExtra("gather", false))
        start(FaceAuthorizeActivity::class.java, face)
        waitUntil { again.isFinishing }
        assertEquals("13900000000", UserManager.getLoginName(app))
    }
}
