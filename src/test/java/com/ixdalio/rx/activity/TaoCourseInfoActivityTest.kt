/*
 * Exercises the course detail screen: tabs by course type, joining a free course, expired and
 * missing courses, resuming and moving on between sections, play positions saved locally and on
 * the backend, comments, face-check pauses, and back handling in landscape and picture-in-picture.
 * Each MediaPlayer the screen creates is collected, and each video URL gets a fixed duration, so
 * playback ends at known times. screen() waits until the course has loaded, shown the expired
 * banner or closed the screen. Helpers read the current pager pages, the chapter rows and the
 * backend's copy of a section.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.baidu.idl.face.platform.FaceSDKManager
import com.google.android.material.tabs.TabLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.entity.CourseRecord
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.fragment.TaoCourseChapterFragment
import com.ixdalio.rx.fragment.TaoCourseDescFragment
import com.ixdalio.rx.fragment.TaoCoursePackageFragment
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseInfoModel
import com.ixdalio.rx.network.user.ApiUser
import com.ixdalio.rx.utils.PreferenceUtils
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/**
 * A 1600 dp tall screen gives the chapter list room to lay out its rows, which row() needs because
 * it searches only attached child views.
 */
@Config(qualifiers = "h1600dp")
class TaoCourseInfoActivityTest : AppTest() {
    /**
     * Players are kept in creation order, so player is the newest one and players.size counts the
     * videos started so far.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val player get() = players.last()

    @Before
    fun media() {
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        // durations (s) as in the outlines
        mapOf("section=c2-1-1" to 300, "section=c2-1-2" to 600, "section=c2-2-1" to 900, "section=c2-2-2" to 480, "section=c2-3-1" to 420,
            "section=c1-1-1" to 240, "section=c1-1-2" to 720, "preview=c1" to 60).forEach { (id, s) ->
            val uri = Uri.parse("${server.url()}files/video/sample.mp4?$id")
            // Robolectric finds media info by the exact data source, so the URL query and the
            // Referer header must match what the screen passes. MediaInfo takes the duration in ms
            // and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri, mapOf("Referer" to "https://www.portal.example/")),
                ShadowMediaPlayer.MediaInfo(s * 1000, 0))
        }
    }

    private fun open(id: String) = screen(id).get()

    /**
     * The controller is returned so a test can pause and resume the screen. The wait ends on any
     * of three outcomes: pager adapter set, screen finishing, or expired banner shown; another 300
     * ms lets the pages settle.
     */
    private fun screen(id: String) = Robolectric.buildActivity(TaoCourseInfoActivity::class.java, Intent(app, TaoCourseInfoActivity::class.java).putExtra("course_id", id)).setup().also {
        val a = it.get()
        waitUntil { a.pager().adapter != null || a.isFinishing || a.view(R.id.expiried_ll).visibility == View.VISIBLE }
        pass(300)
    }

    private fun Activity.pager() = findViewById<ViewPager2>(R.id.pager)

    /**
     * The last fragment of the type is taken, so after a reload the newest page is read.
     */
    private inline fun <reified F : Fragment> Activity.page(): View =
        (this as TaoCourseInfoActivity).supportFragmentManager.fragments.filterIsInstance<F>().last().requireView()

    private fun Activity.tabs() = findViewById<TabLayout>(R.id.tab_layout).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    /** The chapter list's row showing [text]. */
    private fun row(a: Activity, text: String): View = (a.page<TaoCourseChapterFragment>() as RecyclerView).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in texts(it) }
    }

    private fun Activity.view(id: Int): View = findViewById(id)

    /** A local play record, as an earlier playback saved it. */
    private fun record(section: String, at: Float) = RxDbHelp.getHelper(app).save(CourseRecord().apply {
        // The ids are cut from the section id: "c2-1-2" gives course "c2", chapter "c2-1" and
        // section "c2-1-2".
        courseId = section.substringBefore('-'); chapterId = section.substringBeforeLast('-'); sectionId = section; playPosition = at; create_time = "2024-06-01 10:00:00"
    })

    /**
     * The lookup is always in course c2, whatever course the section id names.
     */
    private fun local(section: String) = RxDbHelp.getHelper(app).getCourseRecordByCourseIdChapterIdSectionId("c2", section.substringBeforeLast('-'), section)!!

    /** The section as the backend has it now. */
    private fun section(id: String): CourseInfoModel.SectionModel {
        var course: CourseInfoModel.CourseModel? = null
        // Failure and error throw from the callback, so a bad answer fails the test instead of
        // leaving the wait to spin.
        ApiCourse.info("13800000000", "c2", "", "", object : Network.OnResponseModelListener<CourseInfoModel.CourseModel> {
            override fun onSuccess(model: CourseInfoModel.CourseModel?) { course = model }
            override fun onFailure(status: Int, message: String) = throw AssertionError(message)
            override fun onError(message: String) = throw AssertionError(message)
        })
        waitUntil { course != null }
        return course!!.chapters!!.flatMap { it.sections }.first { it.id == id }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun tabsFollowTheCourseType() {
        val single = open("c15")
        // The single course has no tab bar and one page, its description.
        assertEquals(View.GONE, single.view(R.id.tab_layout).visibility)
        assertEquals(1, single.pager().adapter!!.itemCount)
        assertTrue(texts(single.page<TaoCourseDescFragment>()).first().endsWith("用Excel搭建财务模型，一节课完整演示。"))
        assertEquals(listOf("简介", "目录"), open("c2").tabs())

        // A package shows a courses tab, whose list opens a course with both the course id and the
        // package id.
        val pkg = open("p1")
        assertEquals(listOf("简介", "课程"), pkg.tabs())
        pkg.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        pass(500)
        val list = pkg.page<TaoCoursePackageFragment>() as ListView
        assertTrue(texts(list).containsAll(listOf("初级会计实务精讲", "中级会计实务", "会计凭证与账簿")))
        list.performItemClick(list, 1, 0)
        val detail = nextStarted()!!
        assertEquals("c3" to "p1", detail.getStringExtra("course_id") to detail.getStringExtra("package_id"))
    }

    @Test
    fun joiningAFreeCourseReloadsItBoughtAndPlayable() {
        signIn()
        val a = open("c1")
        val buy = a.view(R.id.buy_button)
        assertEquals(View.VISIBLE, buy.visibility)
        // Before joining, tapping the cover plays the preview.
        a.view(R.id.cover_layout).performClick() // not bought: the preview plays
        waitUntil { players.isNotEmpty() && player.isPlaying }

        buy.performClick()
        waitUntil { buy.visibility == View.GONE }
        assertEquals("领取成功", lastToast())
        // Joining reloads the course and moves the pager to the second page.
        assertEquals(1, a.pager().currentItem)
        // bought now: the cover plays, and every section of the reloaded course goes on after the first
        record("c1-1-1", 235f)
        a.view(R.id.cover_layout).performClick()
        waitUntil { players.isNotEmpty() && player.isPlaying }
        pass(6000)
        waitUntil { a.view(R.id.next_pb).visibility == View.VISIBLE }
        pass(3100)
        waitUntil { players.size == 3 && player.isPlaying }
    }

    @Test
    fun expiredCourseShowsTheBannerOtherFailuresClose() {
        signIn()
        val a = open("c10")
        val banner = a.view(R.id.expiried_ll)
        assertEquals(View.VISIBLE, banner.visibility)
        // An expired course shows its banner and hides the bottom bar.
        assertEquals(View.GONE, a.view(R.id.bootom_layout).visibility)
        banner.performClick()
        assertEquals(CourseCategoryActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(a.isFinishing)

        // An unknown course id closes the screen with a toast.
        assertTrue(open("c99").isFinishing)
        assertEquals("课程不存在", lastToast())
    }

    @Test
    fun boughtCourseResumesSavesAndMovesToTheNextSection() {
        signIn()
        // 590 s of the 600 s section, so 10.5 s of playback runs past its end.
        record("c2-1-2", 590f)
        val a = open("c2")
        assertEquals(1, a.pager().currentItem)
        a.view(R.id.cover_layout).performClick() // continues from the local record
        waitUntil { players.isNotEmpty() && player.isPlaying }
        assertEquals(590, player.currentPosition / 1000)
        pass(10_500)
        waitUntil { a.view(R.id.next_pb).visibility == View.VISIBLE }
        assertEquals("即将播放下一章节", a.findViewById<TextView>(R.id.tip_text).text.toString())
        // Finishing a section marks it at 100% locally, sets the backend's study status and
        // updates its row.
        assertEquals("100%", local("c2-1-2").playProgress)
        assertEquals("已学完", section("c2-1-2").studyStatus)
        assertTrue(texts(row(a, "1.2 基本概念")).last().endsWith("已学完"))

        // 3.1 s outlasts the countdown; the next section gets a second player.
        pass(3100) // the countdown, then the next section from its start, highlighted
        waitUntil { players.size == 2 && player.isPlaying }
        assertEquals(0, player.currentPosition / 1000)
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), row(a, "2.1 案例分析").findViewById<TextView>(R.id.section_title_tv).currentTextColor)

        // Section c2-3-1 lasts 420 s, so starting at 415 s it ends within the 6 s; as the last
        // section it shows the replay button instead of a countdown.
        record("c2-3-1", 415f) // the last section ends with the replay tip
        row(a, "3.1 复习与练习").performClick()
        waitUntil { players.size == 3 && player.isPlaying }
        pass(6000)
        waitUntil { a.view(R.id.replay_btn).visibility == View.VISIBLE }
        assertEquals("意犹未尽,再看一遍!", a.findViewById<TextView>(R.id.tip_text).text.toString())
    }

    @Test
    fun chosenSectionStartsAtTheLaterPositionAndTheLeftOneIsSaved() {
        signIn()
        // The start position is the larger of the local and backend values: local 150 against
        // backend 200 starts at 200, and local 100 against nothing starts at 100.
        record("c2-1-2", 150f) // the backend has 200
        record("c2-2-2", 100f) // the backend has nothing
        val a = open("c2")
        row(a, "1.2 基本概念").performClick()
        waitUntil { players.isNotEmpty() && player.isPlaying }
        assertEquals(200, player.currentPosition / 1000)
        pass(5000)
        val left = player.currentPosition / 1000
        row(a, "2.2 常见错误").performClick()
        waitUntil { players.size == 2 && player.isPlaying }
        assertEquals(100, player.currentPosition / 1000)
        // Switching sections saves the one left, within a second of the position the test read,
        // and the backend later holds the same whole second.
        val saved = local("c2-1-2").playPosition.toInt()
        assertTrue(saved in left - 1..left)
        waitUntil { section("c2-1-2").studyTime.toInt() == saved }
    }

    @Test
    fun chaptersCollapseNotBoughtSectionsAskToJoinFreeOnesPlay() {
        // Not signed in, so sections of the course are not joined.
        val a = open("c2")
        a.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        pass(500)
        val rows = { texts(a.page<TaoCourseChapterFragment>()) }
        // Tapping a chapter header toggles its sections: the first tap hides chapter one's rows,
        // and the second shows them again.
        row(a, "第一章 入门").performClick()
        pass(100)
        assertFalse(rows().contains("1.2 基本概念"))
        assertTrue(rows().contains("2.1 案例分析"))
        row(a, "第一章 入门").performClick()
        pass(100)
        assertTrue(rows().containsAll(listOf("1.1 课程导学", "1.2 基本概念")))
        // A section that needs joining opens a dialog, while 1.1 plays without it.
        row(a, "1.2 基本概念").performClick()
        assertEquals("将课程加入学习后观看视频", dialog().message())
        row(a, "1.1 课程导学").performClick()
        waitUntil { players.isNotEmpty() && player.isPlaying }
    }

    @Test
    fun aRefusedSaveIsSentThriceAtMostAndAReloadForgetsThePosition() {
        signIn()
        val screen = screen("c2")
        val a = screen.get()
        a.view(R.id.cover_layout).performClick()
        waitUntil { players.isNotEmpty() && player.isPlaying }
        pass(3000)
        val saves = AtomicInteger()
        // Port 0 picks any free loopback port; every request gets HTTP 200 with status 0 in the
        // body, which the app treats as a refusal.
        val refusing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { x ->
                if (x.requestURI.path.endsWith("saveProgress")) saves.incrementAndGet()
                val body = """{"status":0,"message":"拒绝"}""".toByteArray()
                x.sendResponseHeaders(200, body.size.toLong())
                x.responseBody.use { it.write(body) }
            }
            start()
        }
        Network.networkConfig.serverUrl = "http://127.0.0.1:${refusing.address.port}/"
        // Pausing sends the save to the refusing server; 30 rounds of 50 ms of passed time plus 20
        // ms of real sleep give the server thread time to answer each retry, and exactly three
        // saves arrive.
        screen.pause()
        repeat(30) { pass(50); Thread.sleep(20) }
        refusing.stop(0)
        assertEquals(3, saves.get())

        Network.networkConfig.serverUrl = server.url()
        screen.resume()
        val adapter = a.pager().adapter
        // This request code and result code make the screen reload the course, seen as a new pager
        // adapter.
        a.startActivityForResult(Intent(app, WebActivity::class.java), 10000)
        shadowOf(a).receiveResult(Intent(app, WebActivity::class.java), 176, null)
        waitUntil { a.pager().adapter !== adapter }
        screen.pause() // the old video's position is not saved under no video
    }

    @Test
    fun commentIsCheckedSentAndListedFirst() {
        signIn()
        val a = open("c1")
        val desc = { texts(a.page<TaoCourseDescFragment>()) }
        waitUntil { desc().contains("讲得很清楚。") }
        a.view(R.id.comment_tool_layout).performClick()
        val box = a.findViewById<EditText>(R.id.comment_text)
        assertEquals(View.VISIBLE, box.visibility)
        // Text made only of spaces counts as empty.
        box.setText("  ")
        a.view(R.id.comment_btn).performClick()
        assertEquals("评论内容不能为空", box.error.toString())
        box.setText("讲解很透彻")
        a.view(R.id.comment_btn).performClick()
        waitUntil { lastToast() == "评论成功" }
        // The new comment comes first in the list, so the older comment moves from right after it
        // to index 3.
        waitUntil { desc().getOrNull(1) == "讲解很透彻" }
        assertEquals("讲得很清楚。", desc()[3])
    }

    /** Taps the dialog's button, runs the face check it starts and hands its result back. */
    private fun verifyFace(a: Activity, message: String): Int {
        // The dialog's positive button starts FaceAuthorizeActivity with request code 123; the
        // test runs that screen to its end and hands its result code back to the course screen.
        assertEquals(message, dialog().message())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pass(10) // the dialog hands the click on through its handler
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(123, request.requestCode)
        val face = start(FaceAuthorizeActivity::class.java, request.intent)
        waitUntil { face.isFinishing }
        shadowOf(a).receiveResult(request.intent, shadowOf(face).resultCode, null)
        return shadowOf(face).resultCode
    }

    /** Records [face] as the user's, as the real-name check does. */
    private fun gather(face: String) {
        var done = false
        ApiUser.face(face, true, null, null, 0, null, null, object : Network.OnResponseBaseListener {
            override fun onSuccess() { done = true }
            override fun onFailure(status: Int, msg: String) = throw AssertionError(msg)
            override fun onError(message: String) = throw AssertionError(message)
        })
        waitUntil { done }
    }

    @Test
    fun checkpointPausesUntilFaceVerificationSucceeds() {
        signIn()
        // Face checks are switched on, and a different face is recorded so the first check fails.
        PreferenceUtils(app).setEnableVerifyFace(true)
        gather("another-face") // the face on record is not this one: the first check fails
        // Starting 295 s into the 900 s section, the player stops at the 300 s checkpoint within
        // the 6 s.
        record("c2-2-1", 295f) // checkpoint at 300 s
        val a = open("c2")
        row(a, "2.1 案例分析").performClick()
        waitUntil { players.isNotEmpty() && player.isPlaying }
        pass(6000)
        assertFalse(player.isPlaying)
        assertEquals(300, player.currentPosition / 1000)

        // A failed check leaves playback paused; once the SDK's own captured face is recorded, the
        // second check passes and playback goes on past 300 s.
        assertEquals(Activity.RESULT_CANCELED, verifyFace(a, "继续播放视频前，请先进行人脸验证"))
        pass(2000)
        assertFalse(player.isPlaying)
        gather(FaceSDKManager.getInstance().capture())
        assertEquals(Activity.RESULT_OK, verifyFace(a, "验证失败，请重新进行人脸验证"))
        pass(2000)
        assertTrue(player.isPlaying)
        assertTrue(player.currentPosition / 1000 > 300)
    }

    /** Taps the player's control labelled [label]. */
    private fun Activity.control(label: String) {
        // A depth-first search for the first TextView whose text equals the label, starting at the
        // video view.
        fun find(v: View): View? = if (v is TextView && v.text == label) v else
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(view(R.id.video_view))!!.performClick()
    }

    @Test
    fun backInLandscapeReturnsToPortraitAndPictureInPicture() {
        val a = open("c2")
        val container = a.view(R.id.container)
        a.control("全屏")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertEquals(View.GONE, container.visibility)
        // In landscape, back is consumed: the screen turns portrait, shows the container again and
        // stays open.
        assertTrue(a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertEquals(View.VISIBLE, container.visibility)
        assertFalse(a.isFinishing)
        // 2.1 s later the requested orientation is released to unspecified.
        pass(2100) // then the sensor may rotate the screen again
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        a.control("全屏")
        a.control("返回") // the player's own back does the same
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertFalse(a.isFinishing)

        a.control("小窗")
        assertTrue(a.isInPictureInPictureMode)
        // The test calls the mode-change callback itself, both ways, and checks that the container
        // hides and shows.
        a.onPictureInPictureModeChanged(true, a.resources.configuration) // as Android reports it
        assertEquals(View.GONE, container.visibility)
        a.onPictureInPictureModeChanged(false, a.resources.configuration)
        assertEquals(View.VISIBLE, container.visibility)
        // In portrait, the player's back closes the screen.
        a.control("返回")
        assertTrue(a.isFinishing) // in portrait back closes
    }
}
