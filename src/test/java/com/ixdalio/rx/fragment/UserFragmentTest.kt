/*
 * Tests the 我的 tab of MainActivity: what it shows when logged out and when logged in, the logout
 * after user/info reports an expired login, and the screens its entries open. mine() selects the
 * tab, throws away any intents the home tab started, and returns the fragment's view. The later
 * checks click views in that view and read the next started intent.
 */
package com.ixdalio.rx.fragment

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ixdalio.questionbank.activity.PaperListActivity
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.activity.*
import com.ixdalio.rx.message.MessageCenterActivity
import com.ixdalio.rx.network.user.UserModel
import com.ixdalio.rx.utils.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UserFragmentTest : AppTest() {
    /** The 我的 tab of MainActivity. */
    private fun mine(): View {
        val main = start(MainActivity::class.java)
        // Tab 1 is the 我的 tab.
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(1)!!.select()
        pass(100)
        // Throws away any starts from the home tab, so that the next started intent comes from
        // this tab.
        while (nextStarted() != null) Unit // the home tab's own starts, if any
        // The fragment is found by its tag "mine".
        return main.supportFragmentManager.findFragmentByTag("mine")!!.requireView()
    }

    /**
     * Reads a TextView's text under this view by id.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks a view by id and returns the intent it started. It fails if nothing was started.
     */
    private fun View.opens(id: Int): Intent {
        findViewById<View>(id).performClick()
        return nextStarted()!!
    }

    @Test
    fun loggedOutAsksToLogIn() {
        val mine = mine()
        assertEquals("快,点我登录", mine.text(R.id.nick_name_tv))
        assertEquals(View.GONE, mine.findViewById<View>(R.id.user_real_name).visibility)
        // When logged out, the top user area opens login.
        assertEquals(LoginActivity::class.java.name, mine.opens(R.id.top_user_layout).component?.className)
    }

    @Test
    fun loggedInShowsUserAndUnreadCount() {
        val user = signIn()
        val mine = mine()
        // The nickname is the mobile number with its middle digits masked.
        assertEquals("138****0000", mine.text(R.id.nick_name_tv))
        assertEquals("王小明", mine.text(R.id.user_real_name))
        // unread: m2-m5 (m1 is read)
        waitUntil { mine.text(R.id.message_count) != "0 >" }
        // The count reads "N >"; a fetched 4 replaces the first "0 >".
        assertEquals("4 >", mine.text(R.id.message_count).trim())
        val avatar = mine.findViewById<ImageView>(R.id.user_avatar)
        // The avatar's tag holds the user's avatar URL. The test then waits until a bitmap has
        // loaded from it.
        assertEquals(user.avatar, avatar.tag)
        waitUntil { avatar.drawable is BitmapDrawable }
    }

    @Test
    fun expiredLoginLogsOut() {
        // a stored user whose device token is not signed in: user/info answers status 2
        UserManager.setUser(app, UserModel.UserInfoModel().apply { loginName = "13800000000"; mobile = loginName })
        // Saved play progress is added first, so the check below can show that logging out clears
        // it.
        val progress = app.getSharedPreferences("mediakit_progress", 0)
        progress.edit().putInt("http://x/v.mp4", 30).commit()
        val mine = mine()
        // An expired login returns the tab to its logged-out text.
        waitUntil { mine.text(R.id.nick_name_tv) == "快,点我登录" }
        assertEquals("", UserManager.getLoginName(app))
        // Logging out clears the login name and sends the LOGOUT_ACTION broadcast.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "LOGOUT_ACTION" })
        assertTrue(progress.all.isEmpty())
        assertEquals("登录已失效，请重新登录", lastToast())
    }

    @Test
    fun entriesOpenTheirScreens() {
        val user = signIn()
        val mine = mine()
        // Settings is a toolbar menu item, so it is triggered through the menu rather than a
        // click.
        mine.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0)
        assertEquals(SettingActivity::class.java.name, nextStarted()?.component?.className)
        assertEquals(UserInfoSettingActivity::class.java.name, mine.opens(R.id.top_user_layout).component?.className)
        // The class list page ends with the user id, the login name and 12.
        assertTrue(mine.opens(R.id.class_layout).getStringExtra("Url")!!.endsWith("#/m/classList/${user.id}/13800000000/12"))
        assertEquals(MessageCenterActivity::class.java.name, mine.opens(R.id.message_layout).component?.className)
        val dial = mine.opens(R.id.cs_layout)
        // The service entry dials a fixed number.
        assertEquals(Intent.ACTION_DIAL to "tel:010-55501234", dial.action to dial.data.toString())
        // 我的考试: the mock exam list; an exam that may be taken opens its page
        val papers = start(PaperListActivity::class.java, mine.opens(R.id.down_layout))
        val list = papers.findViewById<RecyclerView>(R.id.paper_list_view)
        // Waits until the list has rows, because the mock exams load from the server.
        waitUntil { list.childCount > 0 }
        list.getChildAt(0).performClick()
        var exam: Intent? = null
        // Keeps polling until the exam tap starts something, and keeps that intent.
        waitUntil { nextStarted()?.also { exam = it } != null }
        assertEquals(WebActivity::class.java.name, exam!!.component?.className)
        // The exam page opens with its title bar hidden.
        assertTrue(exam!!.getStringExtra("Url")!!.endsWith("?title_bar_mode=none#/m/exam/${user.id}/q1/12"))
    }
}
