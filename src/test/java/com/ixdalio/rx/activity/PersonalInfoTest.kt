/*
 * Tests the personal-information screens with a signed-in user: password change, nickname and
 * signature limits, mobile change by SMS code, account switch, profile and title completion,
 * protocol pages, and avatar, sex and platform. Each flow starts the screen under test, fills its
 * fields with the shared type and click helpers, and reads the outcome from toasts, UserManager or
 * the next started intent. Validation cases come in the order the screens check them, each step
 * fixing the previous failure. Backend replies are awaited with waitUntil, while local checks are
 * asserted at once.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.utils.UserManager
import com.longsichao.app.rx.base.image.ImagePickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

class PersonalInfoTest : AppTest() {
    @Test
    fun changePasswordChecksInOrderThenSaves() {
        signIn()
        val a = start(ChangePasswordActivity::class.java)
        fun save(old: String, new: String, sure: String) {
            a.type(R.id.oldpassword_edit, old)
            a.type(R.id.newpassword_edit, new)
            a.type(R.id.setpassword_surepassword_edit, sure)
            a.click(R.id.setpassword_save_btn)
        }
        save("", "", "")
        assertEquals(app.getString(R.string.old_pwd_null_tips), lastToast())
        save("123456", "", "")
        assertEquals(app.getString(R.string.new_pwd_null_tips), lastToast())
        // Five characters fail the six-character minimum, even with a matching confirmation.
        save("123456", "abcde", "abcde")
        assertEquals("密码不能小于6位", lastToast())
        // The new password and its confirmation differ by one character and are rejected before
        // any request.
        save("123456", "abcdef", "abcdeg")
        assertEquals(app.getString(R.string.sure_pwd_null_tips), lastToast())
        // Only a wrong old password reaches the backend, whose refusal keeps the screen open.
        save("000000", "abcdef", "abcdef")
        waitUntil { lastToast() == "原密码错误" }
        assertFalse(a.isFinishing)
        save("123456", "abcdef", "abcdef")
        waitUntil { a.isFinishing }
        assertEquals(app.getString(R.string.save_pwd_success), lastToast())
        // Signing in with the new password confirms that the backend stored it.
        signIn(password = "abcdef")
    }

    @Test
    fun nicknameAndSignatureLimits() {
        signIn()
        val setting = start(UserInfoSettingActivity::class.java)
        assertEquals("学员小王", setting.findViewById<TextView>(R.id.nickname_label).text.toString())
        fun edit(row: Int, tooLong: String, limitTip: Int, ok: String) {
            setting.click(row)
            val a = start(UserInfoChanegActivity::class.java, nextStarted())
            // A blank entry is refused as empty before the length check.
            a.type(R.id.user_change_et, " ")
            a.click(R.id.user_change_btn)
            assertEquals("更改信息不能为空", lastToast())
            a.type(R.id.user_change_et, tooLong)
            a.click(R.id.user_change_btn)
            assertEquals(app.getString(limitTip), lastToast())
            a.type(R.id.user_change_et, ok)
            a.click(R.id.user_change_btn)
            waitUntil { a.isFinishing }
        }
        // Nickname: eleven characters exceed the limit and ten pass.
        edit(R.id.sub_service_nickname, "一二三四五六七八九十壹", R.string.login_nickname_less_than_10, "一二三四五六七八九十")
        assertEquals("一二三四五六七八九十", UserManager.getNickName(app))
        // Signature: 28 characters pass, and one more exceeds the limit.
        val sign = "天天向上".repeat(7)
        edit(R.id.sub_service_signtitle, "$sign!", R.string.login_sign_less_than_28, sign)
        assertEquals(sign, UserManager.getSignature(app))
    }

    @Test
    fun mobileChangeAndAccountSwitch() {
        signIn()
        start(UserInfoSettingActivity::class.java).click(R.id.sub_service_mobile)
        val m = start(MobileChangeActivity::class.java, nextStarted())
        m.type(R.id.mobile_new, "13900000000")
        m.click(R.id.mobile_get_code)
        // A number already used by another account is refused by the backend.
        waitUntil { lastToast() == "该手机号已被使用" }
        m.type(R.id.mobile_new, "13812345678")
        m.click(R.id.mobile_get_code)
        waitUntil { lastToast()!!.startsWith("获取验证成功") }
        // The code follows the success prefix in the toast; stripping the prefix gives the code to
        // enter.
        m.type(R.id.mobile_sns_code, lastToast()!!.removePrefix("获取验证成功"))
        m.click(R.id.mobile_save)
        waitUntil { m.isFinishing }
        assertEquals("13812345678", UserManager.getMobile(app))

        signIn("staff01", "staff01")
        start(UserInfoSettingActivity::class.java).click(R.id.sub_service_account)
        val s = start(SwitchAccountActivity::class.java, nextStarted())
        val list = s.findViewById<ListView>(R.id.account_lv)
        // staff01 can switch to one account, shown as a name with the login in parentheses.
        assertEquals("内部助教（staff02）", list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        waitUntil { s.isFinishing }
        assertEquals("staff02", UserManager.getLoginName(app))
    }

    @Test
    fun completeInfoThenTitleSelection() {
        signIn("13900000000", "654321")
        val sure = start(UserSureActivity::class.java, Intent(app, UserSureActivity::class.java)
            .putExtra(UserSureActivity.KEY_NICK_NAME, "李会计").putExtra(UserSureActivity.KEY_LOGIN_NAME, "13900000000"))
        assertEquals("李会计", sure.findViewById<TextView>(R.id.editRegisterUName).text.toString())
        // A blank nickname is refused, and one containing a space gets the same format tip as the
        // login name.
        sure.type(R.id.editRegisterUName, " ")
        sure.click(R.id.buttonLogin)
        assertEquals(app.getString(R.string.login_nickname_notnull_tip), lastToast())
        sure.type(R.id.editRegisterUName, "李 会计")
        sure.click(R.id.buttonLogin)
        assertEquals(app.getString(R.string.forgot_username_ilegel_tip), lastToast())
        sure.type(R.id.editRegisterUName, "李会计师")
        sure.click(R.id.buttonLogin)
        waitUntil { sure.isFinishing }
        assertEquals("李会计师", UserManager.getNickName(app))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "LOGIN_ACTION" })

        // no title chosen yet: title selection follows
        val titles = start(UserTitleActivity::class.java, nextStarted())
        val rv = titles.findViewById<RecyclerView>(R.id.user_title_rv)
        fun row(position: Int) = rv.findViewHolderForAdapterPosition(position)!!.itemView
        // Waiting for position 3 ensures that rows 1 to 3 are bound before they are read.
        waitUntil { rv.findViewHolderForAdapterPosition(3) != null }
        assertEquals(listOf("请选择您的职称"), texts(row(1)))
        assertEquals(listOf("初级会计师"), texts(row(2)))
        // Next without a chosen title only shows a toast and keeps the screen open.
        titles.click(R.id.next_button)
        assertEquals("请选择职称", lastToast())
        row(3).performClick()
        titles.click(R.id.next_button)
        waitUntil { titles.isFinishing }
        assertTrue(UserManager.getUser(app).isUpdateTitle())
    }

    @Test
    fun protocolPagesByType() {
        val about = start(AboutActivity::class.java)
        // Four intents in order: the about screen's service and privacy links, then the protocol
        // link of the register screen and of the completion screen; each is paired with the title
        // ProcotolActivity should show.
        val intents = listOf(R.id.service_tv, R.id.private_tv).map { about.click(it); nextStarted()!! } +
            start(RegisterActivity::class.java).let { it.click(R.id.procotol_text1); nextStarted()!! } +
            start(UserSureActivity::class.java).let { it.click(R.id.procotol_text1); nextStarted()!! }
        for ((intent, title) in intents.zip(listOf("服务协议", "隐私政策", "用户注册协议", "用户服务协议"))) {
            val page = start(ProcotolActivity::class.java, intent)
            assertEquals(title, page.findViewById<TextView>(R.id.common_title_tv).text.toString())
            val url = shadowOf(page.findViewById<WebView>(R.id.protocol_webview)).lastLoadedUrl
            // The loaded URL is fetched to check that the served HTML carries the same title.
            assertTrue(url, URL(url).readText().contains("<title>$title</title>"))
        }
    }

    @Test
    fun avatarSexAndPlatform() {
        // signIn returns the user; its avatar is kept so the wait can detect the upload.
        val old = signIn().avatar
        val s = start(UserInfoSettingActivity::class.java)
        s.click(R.id.sub_service_user)
        val picker = start(ImagePickerActivity::class.java, nextStarted())
        // The picker asks the system for content; the result is supplied by hand as a file URI to
        // a freshly written 8×8 PNG.
        val pick = shadowOf(picker).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val png = File(app.cacheDir, "picked.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitUntil { UserManager.getAvatarUrl(app) != old }
        // The uploaded avatar is served back byte for byte equal to the picked file.
        assertTrue(URL(UserManager.getAvatarUrl(app)).readBytes().contentEquals(png.readBytes()))
        // The image view's tag holds the URL it was loaded from.
        assertEquals(UserManager.getAvatarUrl(app), s.findViewById<ImageView>(R.id.user_header_image).tag)

        fun choose(row: Int, preset: Int, item: Int) {
            s.click(row)
            // The choice dialog is the latest shown, and its checked item reflects the current
            // value.
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            assertEquals(preset, list.checkedItemPosition)
            list.performItemClick(null, item, 0)
        }
        choose(R.id.sub_service_sex, 0, 1) // 男 -> 女
        assertEquals("女", s.findViewById<TextView>(R.id.sex_label).text.toString())
        // The label changes at once; the stored value, F for the second choice, follows the
        // backend's reply.
        waitUntil { UserManager.getSex(app) == "F" }
        choose(R.id.sub_service_platform, 0, 1)
        assertEquals("税务学院", s.findViewById<TextView>(R.id.platform_label).text.toString())
        // Choosing the second platform stores its id.
        waitUntil { UserManager.getActivePlatform(app) == "13" }

        signIn("13900000000", "654321") // one platform: nothing to switch
        // For a user with a single platform, the platform row is hidden.
        assertEquals(View.GONE, start(UserInfoSettingActivity::class.java).findViewById<View>(R.id.sub_service_platform).visibility)
    }
}
