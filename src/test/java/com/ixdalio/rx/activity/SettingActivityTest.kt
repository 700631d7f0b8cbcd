/*
 * Tests the settings screen logged out and logged in: the push switch, the login redirect for
 * password management, the about page and its two protocol links, clearing the cache, and logging
 * out. Clearing the cache and logging out both ask first in a dialog. confirm() answers that
 * dialog with its positive button and returns the question shown, so each test can check which
 * dialog appeared.
 */
package com.ixdalio.rx.activity

import android.content.DialogInterface
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.entity.CourseRecord
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.push.PushSetting
import com.ixdalio.rx.utils.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class SettingActivityTest : AppTest() {
    /** The confirmation MyDialogFragment shows: its question, then 确定. */
    private fun confirm(): String {
        // Gives the dialog time to show before the latest one is read.
        pass(100)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val question = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the work started by the click run before the test checks its effects.
        pass(100)
        return question
    }

    @Test
    fun loggedOutSettingsAndAbout() {
        val settings = start(SettingActivity::class.java)
        assertEquals(listOf("设置"), texts(settings.findViewById(R.id.toolbar))) // its own title alone
        // Logged out, the exit row is hidden.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.setting_exit_rl).visibility)
        // push: on by default, the switch turns it off
        val push = settings.findViewById<Switch>(R.id.setting_push_switch)
        assertTrue(push.isChecked)
        push.performClick()
        assertFalse(PushSetting().isAvailable(app))
        // Logged out, password management sends the user to the login screen.
        settings.findViewById<View>(R.id.manager_pwd_rl).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted()?.component?.className)
        settings.findViewById<View>(R.id.setting_about_rl).performClick()
        val about = start(AboutActivity::class.java, nextStarted())
        assertEquals(listOf("关于"), texts(about.findViewById(R.id.toolbar)))
        val texts = texts(about.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("关于", "1.1.6", "版本 1.1.6", "Copyright © 2022 自考在线")))
        // Both links open ProcotolActivity; only the ProtocolType extra, 9992 or 9993, tells them
        // apart.
        for ((id, type) in listOf(R.id.service_tv to 9992, R.id.private_tv to 9993)) {
            about.findViewById<View>(id).performClick()
            val page = nextStarted()!!
            assertEquals(ProcotolActivity::class.java.name to type, page.component?.className to page.getIntExtra("ProtocolType", 0))
        }
    }

    @Test
    fun clearsTheCache() {
        // A 4096-byte file under a subfolder of the cache directory makes the shown size something
        // other than 0K.
        File(app.cacheDir, "img/a.png").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(4096))
        val settings = start(SettingActivity::class.java)
        val size = settings.findViewById<TextView>(R.id.cache_size)
        assertNotEquals("0K", size.text.toString())
        settings.findViewById<View>(R.id.cache_clear_rl).performClick()
        assertEquals(SettingActivity.CLEAN_CACHE_TITLE, confirm())
        assertEquals("0K", size.text.toString())
        // The whole cache directory is emptied, the subfolder included.
        assertTrue(app.cacheDir.listFiles()!!.isEmpty())
    }

    @Test
    fun logoutAsksThenClearsUserAndRecords() {
        signIn()
        // A course record and a video progress entry are seeded so logout can be seen wiping both.
        RxDbHelp.getHelper(app).save(CourseRecord().apply { courseId = "c2"; chapterId = "c2-1"; sectionId = "c2-1-1" })
        val progress = app.getSharedPreferences("mediakit_progress", 0)
        progress.edit().putInt("http://x/v.mp4", 30).commit()
        val settings = start(SettingActivity::class.java)
        settings.findViewById<View>(R.id.setting_exit_rl).performClick()
        assertEquals(SettingActivity.EXIT_TITLE, confirm())
        // After logout the login name reads back as an empty string.
        assertEquals("", UserManager.getLoginName(app))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "LOGOUT_ACTION" })
        assertTrue(progress.all.isEmpty())
        assertNull(RxDbHelp.getHelper(app).getRecordById("c2"))
        assertTrue(settings.isFinishing)
    }
}
