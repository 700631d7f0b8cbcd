/*
 * Tests MyFavorActivity and MyTopicActivity. Each holds a web fragment for posts and a list
 * fragment, and the title's next_button switches delete mode on both. page checks that the web
 * fragment loaded the user's list page and that the served HTML contains the expected post and a
 * showDelete function. toggle taps the button and returns the page's last loaded URL, which is the
 * script call, with the delete-button visibility of the list's first row. Deletes go through the
 * backend, which the favourites test confirms with a fresh request.
 */
package com.ixdalio.rx.activity

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.fragment.TopicWebFragment
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.CourseEntity
import com.ixdalio.rx.network.user.ApiUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** 我的收藏 and 我的帖子: a post page and a list, with the title button's delete mode. */
class MyFavorActivityTest : AppTest() {
    /**
     * Set by each test before toggle uses it.
     */
    private lateinit var button: TextView

    /** The post page: the user's list of [type], served with the post [title] and showDelete(). */
    private fun page(fragment: Fragment, type: String, title: String) {
        val url = shadowOf((fragment as TopicWebFragment).topicListWebview).lastLoadedUrl
        assertTrue(url, url.contains("/h5/app/corner/list.html?type=$type&login_name=13800000000"))
        // Fetches the page again over HTTP from the stub server, so the check is on what the
        // webview would receive.
        val html = URL(url).readText()
        assertTrue(html, html.contains(title) && html.contains("function showDelete"))
    }

    /** Taps the title button; returns the page's last script and the list's first row delete visibility. */
    private fun toggle(page: Fragment, list: Fragment): Pair<String, Int?> {
        button.performClick()
        pass(100)
        // On an empty list there is no row, so the visibility in the pair is null.
        val row = (list.requireView() as ListView).getChildAt(0)
        return shadowOf((page as TopicWebFragment).topicListWebview).lastLoadedUrl to row?.findViewById<View>(R.id.item_delete_btn)?.visibility
    }

    private fun rows(list: Fragment) = (list.requireView() as ListView).adapter.count

    @Test
    fun favouritesDeleteMode() {
        signIn()
        val activity = start(MyFavorActivity::class.java)
        button = activity.findViewById(R.id.next_button)
        // The first fragment is used as the post page and the second as the list, as page and
        // toggle expect.
        val (courses, posts) = activity.fragments
        waitUntil { rows(courses) == 1 }
        assertEquals("删除", button.text.toString())
        page(posts, "favor", "初级会计备考经验分享")
        assertEquals("javascript:showDelete(true)" to View.VISIBLE, toggle(posts, courses))
        assertEquals("完成", button.text.toString())
        // A second tap sends showDelete(false) and hides the row's delete button again.
        assertEquals("javascript:showDelete(false)" to View.GONE, toggle(posts, courses))
        assertEquals("删除", button.text.toString())

        // deleting goes through the backend
        toggle(posts, courses)
        (courses.requireView() as ListView).getChildAt(0).findViewById<View>(R.id.item_delete_btn).performClick()
        waitUntil { rows(courses) == 0 }
        var left = -1
        // Asks the backend directly for the user's favourite courses; on failure or error, left
        // stays -1 and the wait below times out.
        ApiUser.favorCourse("13800000000", object : Network.OnResponseListListener<CourseEntity> {
            override fun onSuccess(list: List<CourseEntity>?) { left = list!!.size }
            override fun onFailure(status: Int, message: String) = Unit
            override fun onError(message: String) = Unit
        })
        waitUntil { left == 0 }
    }

    @Test
    fun myPostsDeleteMode() {
        signIn()
        val activity = start(MyTopicActivity::class.java)
        button = activity.findViewById(R.id.next_button)
        val (posts, comments) = activity.fragments
        waitUntil { rows(comments) == 1 }
        val row = (comments.requireView() as ListView).getChildAt(0)
        // The comment row shows the comment text, then the post title with its time.
        assertEquals(listOf("很有帮助，谢谢分享！", "初级会计备考经验分享  2024-04-01 12:00:00"), texts(row))
        page(posts, "mine", "增值税发票常见问题")
        assertEquals("javascript:showDelete(true)" to View.VISIBLE, toggle(posts, comments))
        row.findViewById<View>(R.id.item_delete_btn).performClick()
        waitUntil { rows(comments) == 0 }
        // With its only comment deleted, the list has no row, so the visibility is null while the
        // page still receives the script.
        assertEquals("javascript:showDelete(false)" to null, toggle(posts, comments))
    }
}
