/*
 * Drives sign-up end to end against the test server. A config sync first stores a device token,
 * the login screen hands over to the register screen, and each field is left empty or malformed in
 * turn so that every tap on register shows the next field's error. The image-code and SMS-code
 * round trips are then run, including the send button's countdown. Last, a valid sign-up closes
 * the screen and stores the login and nick names.
 */
package com.ixdalio.rx.activity

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.network.app.ApiApp
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RegisterActivityTest : AppTest() {
    @Test
    fun registerChecksCodesAndSignsUp() {
        // the config sync gives the device token and turns registration on
        ApiApp.syncConfig(app, "", 1016, null, null, null, SyncConfigListener(app, 1016, false))
        // The sync answers asynchronously, so the test polls until the token is written before it
        // opens any screen.
        waitUntil { PreferenceUtils(app).token != null }
        val login = start(LoginActivity::class.java)
        login.click(R.id.registerButton)
        assertTrue(login.isFinishing)
        val reg = start(RegisterActivity::class.java, nextStarted())
        val getSms = reg.findViewById<TextView>(R.id.get_sns_code)
        // Each call expects the error of the first field that still fails, so the calls below
        // follow the screen's validation order.
        fun check(field: Int, expected: String) {
            reg.click(R.id.register)
            assertEquals(expected, reg.error(field))
        }

        check(R.id.phone_num, app.getString(R.string.forgot_username_null_tip))
        // Ten digits is not a valid mobile number: the image-code row stays hidden and the error
        // changes from the empty-number text to the invalid-number text.
        reg.type(R.id.phone_num, "1381234567")
        assertEquals(View.GONE, reg.findViewById<View>(R.id.image_code_layout).visibility)
        check(R.id.phone_num, app.getString(R.string.user_change_right_mobile))
        // With eleven digits the image-code row appears and the picture starts loading.
        reg.type(R.id.phone_num, "13812345678")
        assertEquals(View.VISIBLE, reg.findViewById<View>(R.id.image_code_layout).visibility)
        // the picture comes with the device token inside its Base64 text; the screen takes it out
        val image = reg.findViewById<ImageView>(R.id.image)
        waitUntil { image.drawable != null }
        // A 120 px wide bitmap shows that the text left after removing the token decoded to a real
        // image.
        assertEquals(120, (image.drawable as BitmapDrawable).bitmap.width)
        check(R.id.image_code, "输入右侧计算结果")
        // Any non-empty text passes here; only the server judges the image code, when an SMS is
        // requested.
        reg.type(R.id.image_code, "abcd")
        check(R.id.password, app.getString(R.string.forgot_password_null_tip))
        reg.type(R.id.password, "12345")
        check(R.id.password, app.getString(R.string.forgot_password_too_short))
        reg.type(R.id.password, "123456")
        check(R.id.sns_code, app.getString(R.string.forgot_sns_code_null_tip))
        reg.type(R.id.sns_code, "000000")
        check(R.id.nick_name, app.getString(R.string.forgot_nick_name_null_tip))
        reg.type(R.id.nick_name, "新 同学")
        // A space makes the name illegal, thirteen characters is rejected as too long, and the
        // three-character name passes.
        check(R.id.nick_name, app.getString(R.string.forgot_username_ilegel_tip))
        reg.type(R.id.nick_name, "一二三四五六七八九十一二三")
        check(R.id.nick_name, app.getString(R.string.login_nickname_less_than_10))
        reg.type(R.id.nick_name, "新同学")
        reg.findViewById<CheckBox>(R.id.checkbox).isChecked = false
        // With the agreement unchecked, register answers with a toast instead of a field error.
        reg.click(R.id.register)
        assertEquals("请阅读注册协议", lastToast())
        reg.findViewById<CheckBox>(R.id.checkbox).isChecked = true

        // a wrong image code: the countdown that started with the click stops again
        getSms.performClick()
        waitUntil { lastToast() == "图形验证码错误或已失效" }
        // Three seconds after the failure the button shows its idle label again and is enabled.
        pass(3000)
        assertEquals("获取验证码", getSms.text.toString())
        assertTrue(getSms.isEnabled)

        // The server helper returns the image code it issued for this phone and the "register"
        // purpose.
        reg.type(R.id.image_code, server.imageCode("register", "13812345678"))
        getSms.performClick()
        waitUntil { lastToast()!!.startsWith("获取验证成功") }
        // The test server appends the SMS code to the success toast; the test keeps it for the
        // final sign-up.
        val code = lastToast()!!.removePrefix("获取验证成功")
        assertTrue(getSms.text.endsWith("秒"))
        // After 55 s the countdown is still running and after 61 s it is over, so it ends between
        // the two.
        pass(55000)
        assertFalse(getSms.isEnabled)
        pass(6000)
        assertTrue(getSms.isEnabled)
        assertEquals("获取验证码", getSms.text.toString())

        // The SMS field still holds 000000, which the server rejects.
        reg.click(R.id.register)
        waitUntil { lastToast() == "短信验证码错误或已失效" }
        reg.type(R.id.sns_code, code)
        reg.click(R.id.register)
        waitUntil { reg.isFinishing }
        assertEquals("注册成功", lastToast())
        assertEquals("13812345678", UserManager.getLoginName(app))
        assertEquals("新同学", UserManager.getNickName(app))
    }
}
