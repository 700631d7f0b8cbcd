/*
 * Drives a course detail page: it loads a course, shows its tabs, plays preview or bought section
 * videos, and records how far the learner got. getCourseInfo fetches the course, and its success
 * path runs updateView, which resets playback state and builds the PageAdapter, and then
 * rebuildVideoData, which fills the free and full video lists. Taps on the cover, on directory
 * rows and on replay resolve a Video through getFreeVideo or getVideo. A bought section is played
 * only after playWithRealUrl fetches its real address. Player callbacks feed playProcess and
 * videoDuration, trigger face checks at server-given positions, and on finish save progress to the
 * server and to a local CourseRecord before counting down to the next section. videos, videoIndex,
 * freeVideos, freeIndex, courseRecord and startTime are shared by all of these paths, so each must
 * be read together with the code that resets it.
 */
package com.ixdalio.rx.activity

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.ixdalio.loading.hideLoading
import com.ixdalio.loading.listPageLoading
import com.ixdalio.mediakit.play.video.view.SuperVideoPlayer
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.entity.CourseRecord
import com.ixdalio.rx.extensions.display
import com.ixdalio.rx.extensions.hideBar
import com.ixdalio.rx.extensions.showBar
import com.ixdalio.rx.face.FaceAuthorizeActivity
import com.ixdalio.rx.face.FaceKit
import com.ixdalio.rx.fragment.TaoCourseChapterFragment
import com.ixdalio.rx.fragment.TaoCourseDescFragment
import com.ixdalio.rx.fragment.TaoCoursePackageFragment
import com.ixdalio.rx.helper.RxDbHelp
import com.ixdalio.rx.network.Network
import com.ixdalio.rx.network.comment.ApiComment
import com.ixdalio.rx.network.course.ApiCourse
import com.ixdalio.rx.network.course.CourseInfoModel
import com.ixdalio.rx.network.course.SectionInfoModel
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.ixdalio.rx.utils.PreferenceUtils
import com.ixdalio.rx.utils.TimeUtils
import com.ixdalio.rx.utils.ToastUtils
import com.ixdalio.rx.utils.UserManager
import com.githang.statusbar.StatusBarCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.longsichao.app.rx.base.image.BaseImage
import com.umeng.analytics.MobclickAgent

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_tao_course_info.*
import q.rorbin.badgeview.QBadgeView

/**
 * Directory row taps arrive through OnListFragmentInteractionListener, and player events arrive
 * through VideoPlayCallback; together these drive all playback after the course has loaded.
 */
class TaoCourseInfoActivity : AppCompatActivity(), TaoCourseChapterFragment.OnListFragmentInteractionListener,
    SuperVideoPlayer.VideoPlayCallback {
    /**
     * Empty when the intent has no "package_id"; it is sent unchanged with the info, progress and
     * face verification requests.
     */
    private var packageId: String = ""
    private lateinit var courseId: String
    private lateinit var context: Context
    private var isFavor: Boolean = false
    private var course: CourseInfoModel.CourseModel? = null
    private var currentMenu: Menu? = null
    private lateinit var pageAdapter: PageAdapter
    lateinit var badgeView: QBadgeView

    /**
     * The latest progress and duration reported by onProgress. saveRecord treats both as seconds,
     * as its conversion to milliseconds shows.
     */
    private var playProcess = 0
    private var videoDuration = 0

    /**
     * A null list means the free list still has to be built. freeIndex starts at -1 so that the
     * first sequential getFreeVideo call advances it to 0.
     */
    private var freeVideos: MutableList<Video>? = null
    private var freeIndex = -1
    private var videos: MutableList<Video> = mutableListOf()
    /**
     * -1 means nothing has been chosen yet. The replay button sets -2 so that getVideo skips
     * resuming from the stored record and starts at the first video.
     */
    private var videoIndex = -1
    private lateinit var from: String

    /**
     * Tracks which layout was applied last, through setPortraitView or setLandscapeView. It can
     * differ from requestedOrientation, so the back handling checks both.
     */
    private var portrait: Boolean = true

    private var courseRecord: CourseRecord? = null
    /**
     * A one-shot listener set by onPlayFinish; each of its callbacks clears it, so ordinary saves
     * from onPause or row changes report to nobody.
     */
    private var onSaveProgressListener: OnSaveProgressListener? = null

    /**
     * After a return to portrait, the delayed message releases the orientation lock, so the sensor
     * can rotate the screen again.
     */
    private val screenHandler = Handler(Handler.Callback {
        this@TaoCourseInfoActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        true
    })

    /**
     * Formats startTime for the progress request. A fixed locale keeps the digits and layout the
     * same on every device.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    /**
     * Start of the current watching span. A successful save clears it, and onResume and each
     * playback start set it again.
     */
    private var startTime: Date? = null
    private var faceVerifyPositionInfo: FaceVerifyPositionInfo? = null
    /**
     * The section most recently sent to playWithRealUrl; face verification reports against it.
     */
    private var currentSectionId = ""
    /**
     * While true, onProgress starts no new face prompt. It stays true after a failed verification
     * so that only the retry dialog is shown.
     */
    private var checkingFace = false

    /**
     * Built on first use, which is the first onProgress call.
     */
    private val preferenceUtils by lazy { PreferenceUtils(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_course_info)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            this.setDisplayShowTitleEnabled(false)
            this.setDisplayHomeAsUpEnabled(true)
            this.setHomeAsUpIndicator(R.drawable.course_info_back)
        }
        this.context = this
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setPortraitView()
        toolbar.setNavigationOnClickListener { onBack() }
        root.listPageLoading()
        // The !! makes a missing "course_id" extra throw, so every caller must supply it.
        this.courseId = intent.getStringExtra("course_id")!!
        this.packageId = intent.getStringExtra("package_id") ?: ""
        try {
            // "from" is URL-encoded as UTF-8 before getCourseInfo sends it; without the extra it
            // is an empty string.
            this.from = if (intent.hasExtra("from")) {
                URLEncoder.encode(intent.getStringExtra("from"), "utf-8")
            } else {
                ""
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Speed choice and touch seeking are turned off before any video is loaded.
        video_view.enablePlaySpeed(false)
        video_view.firstPlay()
        video_view.enableTouchBackForward(false)
        // Nothing about the course is known until this request succeeds, and the loading view
        // stays up until then.
        getCourseInfo()
        // A back key in an empty comment box drops focus, and the focus listener below then
        // restores the comment tool row.
        comment_text.setBackListener {
            if (comment_text.text.isNullOrBlank()) {
                comment_text.clearFocus()
            }
        }
        // When the box loses focus the editor is swapped back for the tool row. The buy button
        // returns unless the course is known to be bought, so it also shows while course is still
        // null.
        comment_text.setOnFocusChangeListener { _: View, b: Boolean ->
            if (!b) {
                comment_text.visibility = View.GONE
                comment_btn.visibility = View.INVISIBLE
                buy_button.visibility = if (course?.isBuy ==true) View.GONE else View.VISIBLE
                comment_tool_layout.visibility = View.VISIBLE
            }
        }
        // Any touch on the page clears the comment draft and hides the keyboard. Returning false
        // leaves the touch unconsumed.
        root.setOnTouchListener { _, event ->
            comment_text.clearFocus()
            comment_text.setText("")
            hideSoftInput()
            false
        }
        badgeView = QBadgeView(context)
        badgeView.setBadgeBackgroundColor(R.color.color_B4B4B4);
        badgeView.setBadgeGravity(Gravity.TOP or Gravity.END);
        badgeView.setBadgeTextSize(9f, true);
        // The reverse of the focus-loss handler: the box and send button appear, get focus and the
        // keyboard, and the buy button and tool row are hidden.
        comment_tool_layout.setOnClickListener {

            comment_text.visibility = View.VISIBLE
            comment_btn.visibility = View.VISIBLE
            comment_text.requestFocus()
            showSoftInput()
            buy_button.visibility = View.INVISIBLE
            comment_tool_layout.visibility = View.GONE
        }

        // A blank comment only sets an inline error. When the user is not logged in, nothing is
        // sent and nothing is shown.
        comment_btn.setOnClickListener {
            RXAnalyties.onEvent(this, it, "ADD_COMMENT")
            val commentString = comment_text.text.toString()
            if (commentString.isBlank()) {
                comment_text.error = "评论内容不能为空"
                return@setOnClickListener
            }

            if (UserManager.isLogin(context)) {
                val userAccount = UserManager.getLoginName(context)
                val userName = UserManager.getNickName(context)
                commitComment(this.courseId, commentString, userAccount, userName)
                // 隐藏软键盘
                hideSoftInput()
            }
        }
        // A logged-in tap adds the course for the user; on success addFreeGoods reloads the
        // course, which rebuilds the page in its bought state.
        buy_button.setOnClickListener {
            RXAnalyties.onEvent(this, it, "ADD_ORDER")
            if (UserManager.isLogin(context)) {
                addFreeGoods()
            }
        }
        // A package cover reacts only when it has a preview and is not bought. Other courses play
        // the next free video when not bought, or resume through playVideo with only the course
        // id, which makes getVideo resume from the local record.
        cover_layout.setOnClickListener {
            course?.let {
                // 课程包仅在有预览且未购买时可点击播放
                if (it.type != "package" || (!it.preview.isNullOrEmpty() && !it.isBuy)) {
                    if (!it.isBuy) {
                        playFreeVideo()
                    } else {
                        playVideo(it.id)
                    }
                }
            }
        }
        // Replay restarts a preview sequence at its first entry, because getFreeVideo advances
        // freeIndex from -1 to 0. For a bought course, -2 makes getVideo ignore the saved record
        // and start at the first video.
        replay_btn.setOnClickListener {
            course?.let {
                if (!it.isBuy) {
                    freeIndex = -1
                    playFreeVideo()
                } else {
                    videoIndex = -2
                    playVideo(it.id)
                }
            }
        }
    }

    /**
     * The server's reply text is shown as a toast. getCourseInfo then reloads the course, and
     * updateView resets playback indices and recreates the tabs.
     */
    private fun addFreeGoods() {
        val loginName = UserManager.getLoginName(context)
        val userId = UserManager.getUserId(context)
        ApiCourse.addFreeGoods(loginName, userId, courseId, object : Network.OnResponseStringListener {
            override fun onSuccess(entity: String) {
                ToastUtils.showToast(context, entity)
                getCourseInfo()
            }

            override fun onFailure(status: Int, msg: String) {
                ToastUtils.showToast(context, status.toString() + " " + msg)
            }

            override fun onError(message: String) {
                ToastUtils.showToast(context, message)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("TaoCourseInfoActivity", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode, data=$data")
        when {
            // Outcome of a face verification started from checkingFace.
            requestCode == 123 -> {
                Log.d("TaoCourseInfoActivity", "onActivityResult: face result")
                val authorized = resultCode == Activity.RESULT_OK
                Log.d("TaoCourseInfoActivity", "onActivityResult: authorized = $authorized")
                // On failure checkingFace stays true, so onProgress does not stack a second prompt
                // on the retry dialog.
                checkingFace = !authorized
                faceVerifyPositionInfo?.also {
                    if (authorized) {
                        Log.d("TaoCourseInfoActivity", "onActivityResult: ready")
                        // Removing the passed position means reaching the same progress again in
                        // this section does not ask for verification again.
                        it.positionList.remove(it.currentCheckingPosition)
                        video_view.goOnPlay()
                    } else {
                        Log.d("TaoCourseInfoActivity", "onActivityResult: reopen face")
                        checkingFace(it.currentCheckingPosition, true)
                    }
                }
                Log.d("TaoCourseInfoActivity", "onActivityResult: face result done")
            }
            // Pauses the player and reloads the course, so updateView rebuilds the page from fresh
            // data.
            requestCode == 10000 && resultCode == 176 -> {
                video_view.onPause()
                getCourseInfo()
            }
        }
    }

    /**
     * Reports progress for the video at videoIndex, so the index must point at a real entry when
     * this is called. With the default retries of 2, up to three requests are made for one save.
     */
    private fun saveProgress(progress: Int, retries: Int = 2) {
        val video = videos[videoIndex]
        // When a video has no section id, the chapter id is sent in its place.
        val sectionId = if (video.sectionId.isBlank()) {
            video.chapterId
        } else {
            video.sectionId
        }

        val loginName = UserManager.getLoginName(context)
        // The span start falls back to the current time when no span is open.
        ApiCourse.saveProgress(loginName, courseId, sectionId, packageId, progress, dateFormat.format(startTime ?: Date()), object : Network.OnResponseBaseListener {
            override fun onSuccess() {
                Log.d("saveProgress", "onSuccess")
                onSaveProgressListener?.onSaveSuccess()
                // Clearing the start means the next span begins at the next playback start or
                // resume.
                startTime = null
            }

            override fun onFailure(status: Int, msg: String) {
                Log.d("saveProgress", "onFailure $status $msg")
                onSaveProgressListener?.onSaveFail()
                // A failed submission is sent again with the same progress, at most twice more,
                // after the listener has been told of the failure.
                if (retries > 0) saveProgress(progress, retries - 1)
            }

            override fun onError(message: String) {
                Log.d("saveProgress", "onError $message")
                onSaveProgressListener?.onSaveFail()
                if (retries > 0) saveProgress(progress, retries - 1)
            }
        })
    }

    /**
     * Removes the cover and the tip before playback so the player surface is visible.
     */
    private fun hideOverlayout() {
        cover_layout.visibility = View.GONE
        tip_layout.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("淘课详情")
        RXAnalyties.onResume(this, "淘课详情")
        video_view.onResume()
        // Set only when empty, so a span left open by a failed save keeps its original start.
        if (startTime == null) {
            startTime = Date()
        }
    }

    override fun onPause() {
        //是否在倒计时
        if (next_pb.visibility != View.VISIBLE) {
            // While the next-section countdown is visible, onPlayFinish has already saved the
            // finished video and getNextVideo has already moved videoIndex on, so saving now would
            // credit the old progress to the next section.
            saveRecord(videoDuration, playProcess)
        }
        super.onPause()
        MobclickAgent.onPageEnd("淘课详情")
        RXAnalyties.onPuase(this, "淘课详情")
        // Leaving the page always restores portrait and the system bars.
        switchScreen(SCREEN_ORIENTATION_PORTRAIT)
        video_view.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        video_view.onDestroy()
    }

    override fun onBackPressed() {
        RxApplication.isBack = false
        super.onBackPressed()

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) { //按下的如果是BACK
            // In landscape, back rotates to portrait instead of leaving the page.
            if (!portrait || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                switchScreen(SCREEN_ORIENTATION_PORTRAIT)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Landscape hides the system bars and the menu items and fills the screen with the player.
     * Portrait restores them and, 2000 ms later, unlocks the orientation through screenHandler.
     */
    private fun switchScreen(orientation: Int) {
        requestedOrientation = orientation
        if (orientation == SCREEN_ORIENTATION_LANDSCAPE) {
            window.hideBar()
            setLandscapeView()
            currentMenu?.let {
                for (i in 0 until it.size()) {
                    val item = it.getItem(i)
                    item.isVisible = false
                }
            }
        } else {
            currentMenu?.let {
                for (i in 0 until it.size()) {
                    val item = it.getItem(i)
                    item.isVisible = true
                }
            }
            window.showBar()
            setPortraitView()
            // Clearing pending messages first leaves one unlock pending after repeated switches.
            screenHandler.removeMessages(0)
            screenHandler.sendEmptyMessageDelayed(0, 2000L)
        }
    }

    private fun setPortraitView() {
        portrait = true
        container.visibility = View.VISIBLE
        bootom_layout.visibility = View.VISIBLE
        // The expired notice replaces the bottom bar, so both must not show at once.
        if (expiried_ll.visibility == View.VISIBLE) {
            bootom_layout.visibility = View.GONE
        }

        val params = video_layout.layoutParams as AppBarLayout.LayoutParams
        params.width = display().widthPixels
        // A 16:9 box from the display width: 1080 px wide gives 1080 * 9 / 16 = 607 px high after
        // integer division.
        params.height = params.width * 9 / 16
        Log.i("====", "${params.height} ${params.width}")
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        video_layout.layoutParams = params
    }

    private fun setLandscapeView() {
        portrait = false
        container.visibility = View.GONE
        bootom_layout.visibility = View.GONE

        val params = video_layout.layoutParams as AppBarLayout.LayoutParams
        params.width = display().widthPixels
        params.height = display().heightPixels
        // Without SCROLL_FLAG_SCROLL the full-screen player does not scroll away with the app bar.
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        video_layout.layoutParams = params
    }


    /**
     * Handles rotations made by the system, for example after the lock is released. It applies the
     * same layout and bar changes as switchScreen but leaves the menu items alone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.i("==========", "${newConfig.orientation}")
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                window.hideBar()
                setLandscapeView()
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                window.showBar()
                setPortraitView()
            }
        }

        super.onConfigurationChanged(newConfig)
    }

    override fun onListFragmentInteraction(chapter: CourseInfoModel.ChapterModel, section: CourseInfoModel.SectionModel) {
        course?.let {
            if (!it.isBuy) {
                // Before buying, only sections marked free play as previews; any other row opens
                // the add-to-study dialog.
                if (section.isFreePlay) {
                    playFreeVideo(chapter.id, section.id)
                    app_bar.setExpanded(true)
                } else {
                    unBuyPlayTips()
                }
            } else {
                // The current video's progress is saved before the chosen section replaces it. A
                // section marked "已学完" restarts at 0; otherwise it starts at its studyTime.
                saveRecord(videoDuration, playProcess)
                video_view.firstPlay(section.studyStatus != "已学完")
                playVideo(
                    it.id, chapter.id, section.id, section.video ?: "",
                    position = if (section.studyStatus == "已学完") 0.0 else section.studyTime,
                    checkFirstPlayStatus = false
                )
                app_bar.setExpanded(true)
            }
        }

    }

    /**
     * Saves only bought courses with at least 1 second played. The server save comes first; the
     * local record needs a non-empty video list, and both use the entry at videoIndex.
     */
    private fun saveRecord(videoDuration: Int, playProcess: Int) {
        if (playProcess < 1) return
        val course = course ?: return
        if (!course.isBuy) return
        saveProgress(playProcess)
        if (courseRecord == null) {
            courseRecord = CourseRecord()
        }
        // The record object is created even when the list is empty, but nothing is filled in or
        // stored then.
        if (videos.size <= 0) return
        val video = videos[videoIndex]
        courseRecord?.courseId = course.id
        courseRecord?.courseName = course.name
        courseRecord?.courseLogo = course.imageUrl
        courseRecord?.chapterId = video.chapterId
        courseRecord?.sectionId = video.sectionId
        // Duration is in seconds, so it is converted to milliseconds for the time string.
        courseRecord?.courseLength = TimeUtils.getShortTimeStr(videoDuration.toLong() * 1000)
        courseRecord?.playPosition = playProcess.toFloat()
        // Five seconds are added before taking the percentage, and Math.rint rounds half to even.
        // For example, 40 s of 120 s gives 45 / 120 * 100 = 37.5, stored as "38%", and 95 s of 100
        // s reaches 100, which also resets the resume position to 0. A zero duration gives an
        // infinite ratio and is stored as 100%.
        var r = ((playProcess.toFloat() + 5) / videoDuration * 100).toDouble()
        r = Math.rint(r)
        if (r >= 100) {
            courseRecord?.playPosition = 0.0f
            r = 100.0
        }
        if (r < 0) r = 0.0
        // A record already at "100%" keeps it, so rewatching part of a finished section never
        // lowers its percentage.
        if ("100%" == courseRecord?.playProgress) {
            courseRecord?.playProgress = "100%"
        } else {
            courseRecord?.playProgress = "" + r.toInt() + "%"
        }

        // The local timestamp uses the device locale, unlike the Locale.CHINA format sent to the
        // server.
        courseRecord?.create_time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

        val dbHelper = RxDbHelp.getHelper(context)
        dbHelper.save(courseRecord)
    }

    /**
     * getFreeVideo returns either a Video or an Int code. Blank ids play the next free entry in
     * order; a chapter and section pair plays that entry.
     */
    private fun playFreeVideo(chapterId: String = "", sectionId: String = "") {
        when (val video = getFreeVideo(chapterId, sectionId)) {
            is Video -> {
                hideOverlayout()
                // Index 1 holds the directory fragment only for ordinary courses, so the type is
                // checked before the row is highlighted.
                if (::pageAdapter.isInitialized && pageAdapter.fragments.size > 1) {
                    if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                        (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(video.chapterId, video.sectionId)
                    }
                }

                // Previews are played from 0 with a Referer header added to the request.
                val header = HashMap<String, String>()
                header["Referer"] = "https://www.portal.example/"
                video_view.playCourseVideo(video.url, 0, video.rawSection?.name, header)
            }
            FREE_VIDEO_URL_NULL -> {
                showTip("视频异常,无法播放")
            }
            NO_PREVIEW_AND_FREE_VIDEO -> {
                showTip("暂无可试看视频,您可以购买课程后学习")
            }
            // After the last free entry, the tip offers replay and has no countdown.
            FREE_VIDEO_ALL_PLAYED -> {
                cover_layout.visibility = View.GONE
                tip_layout.visibility = View.VISIBLE
                tip_text.text = "购买后可观看完整视频"
                replay_btn.visibility = View.VISIBLE
                next_pb.visibility = View.GONE
            }
        }
    }

    /**
     * The positive button adds the course for a logged-in user, which reloads the page as bought.
     */
    private fun unBuyPlayTips() {
        val builder = AlertDialog.Builder(context).setTitle("提示").setMessage("将课程加入学习后观看视频").setPositiveButton("加入学习") { dialog: DialogInterface, _: Int ->
            if (UserManager.isLogin(context)) {
                addFreeGoods()
            }
            dialog.dismiss()
        }.setNegativeButton("取消") { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * The cover stays visible behind the tip, and replay is shown only when asked for.
     */
    private fun showTip(tips: String, showReplay: Boolean = false) {
        tip_layout.visibility = View.VISIBLE
        tip_text.text = tips
        replay_btn.visibility = if (showReplay) View.VISIBLE else View.GONE
        next_pb.visibility = View.GONE
        cover_layout.visibility = View.VISIBLE
    }

    private fun rebuildVideoData() {
        // The lists are built once per course load. A null freeVideos marks them as not yet built,
        // and both lists are rebuilt together.
        if (freeVideos == null) {
            freeVideos = mutableListOf()
            videos = mutableListOf()
            course?.let {
                // The preview gets blank chapter and section ids, so a row tap can never select
                // it; it plays only in sequential order, as the first free entry.
                if (!it.preview.isNullOrBlank()) {
                    freeVideos?.add(Video(it.id, "", "", it.preview))
                }

                if (it.chapters != null) {
                    for (chapter in it.chapters) {
                        for (section in chapter.sections) {
                            // Each section becomes one Video, in chapter and section order,
                            // starting at its studyTime. Free sections are added to both lists, so
                            // freeIndex and videoIndex count different lists.
                            val video = Video(courseId = this.course?.id ?: "", chapterId = chapter.id, sectionId = section.id, url = section.video ?: "", position = section.studyTime.toFloat(), rawSection = section)
                            if (section.isFreePlay) {
                                freeVideos?.add(video)
                            }
                            videos.add(video)
                        }
                    }
                }
            }
        }
    }

    private fun getFreeVideo(chapterId: String = "", sectionId: String = ""): Any {
        rebuildVideoData()
        freeVideos?.apply {
            if (this.size == 0) {
                return NO_PREVIEW_AND_FREE_VIDEO
            }
            // Each sequential call moves one step. With a preview and two free sections, calls
            // return entries 0, 1 and 2, then FREE_VIDEO_ALL_PLAYED, and freeIndex keeps growing
            // on further calls until replay resets it.
            if (chapterId.isBlank() || sectionId.isBlank()) {
                freeIndex++
                if (freeIndex >= this.size) {
                    return FREE_VIDEO_ALL_PLAYED
                }
                val video = this[freeIndex]
                return if (video.url.isEmpty()) {
                    FREE_VIDEO_URL_NULL
                } else {
                    video
                }
            } else {
                // Selecting a section also moves freeIndex to it, so the next sequential call
                // continues after that section.
                for (i in indices) {
                    val video = this[i]
                    if (video.chapterId == chapterId && video.sectionId == sectionId) {
                        freeIndex = i
                        return if (video.url.isEmpty()) {
                            FREE_VIDEO_URL_NULL
                        } else {
                            video
                        }
                    }
                }
            }
        }
        // Reached when the requested section is not among the free entries.
        return NO_PREVIEW_AND_FREE_VIDEO
    }

    private fun playVideo(courseId: String, chapterId: String = "", sectionId: String = "", url: String = "", position: Double = 0.0, checkFirstPlayStatus: Boolean = true) {
        // Nothing plays for an unbought course, but a null course passes this guard.
        course?.let {
            if (!it.isBuy) {
                unBuyPlayTips()
                return
            }
        }
        when (val video = getVideo(courseId, chapterId, sectionId, url, position)) {
            is Video -> {
                hideOverlayout()
                if (checkFirstPlayStatus){
                    video_view.firstPlay(video.rawSection?.studyStatus != "已学完")
                }
                // A finished section always starts from the beginning; any other starts at the
                // position getVideo chose.
                val playPosition = if (video.rawSection?.studyStatus == "已学完") 0 else video.position.toInt()
                if (::pageAdapter.isInitialized && pageAdapter.fragments.size > 1) {
                    if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                        (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(video.chapterId, video.sectionId)
                        if (video.rawSection?.studyStatus != "已学完") {
                            (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateStudyStatus(video.chapterId, video.sectionId, "学习中")
                        }
                    }
                }
                // The list entry has no playable address of its own here; playWithRealUrl fetches
                // it, and the watching span restarts at this point.
                playWithRealUrl(courseId, video.sectionId, playPosition)
                startTime = Date()
            }
            is String -> {
                showTip(video)
            }
        }
    }

    /**
     * getNextVideo has already advanced videoIndex. A Video starts a 3000 ms countdown before
     * playback, and a message string shows the end tip with replay.
     */
    private fun playNextVideo() {
        when (val video = getNextVideo()) {
            is Video -> {
                cover_layout.visibility = View.GONE
                tip_layout.visibility = View.VISIBLE
                tip_text.text = "即将播放下一章节"
                replay_btn.visibility = View.GONE
                next_pb.visibility = View.VISIBLE
                next_pb.setProgressLineWidth(20) //圆的宽度
                next_pb.setTimeMillis(3000)
                next_pb.setProgress(100)
                next_pb.start()

                // Playback starts only when the countdown reports progress 1. The directory row is
                // highlighted and marked as being studied unless it is already finished.
                next_pb.setCountdownProgressListener(0) { _: Int, progress: Int ->
                    if (progress == 1) {
                        hideOverlayout()
                        if (::pageAdapter.isInitialized && pageAdapter.fragments.size > 1) {
                            if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                                (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(video.chapterId, video.sectionId)
                                if (video.rawSection?.studyStatus != "已学完") {
                                    (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateStudyStatus(video.chapterId, video.sectionId, "学习中")
                                }
                            }
                        }
                        playWithRealUrl(courseId, video.sectionId, video.position.toInt())
                        startTime = Date()
                    }
                }
            }
            is String -> {
                cover_layout.visibility = View.GONE
                tip_layout.visibility = View.VISIBLE
                tip_text.text = video
                replay_btn.visibility = View.VISIBLE
                next_pb.visibility = View.GONE
            }
        }
    }

    /**
     * Returns a Video or a message string. Blank ids resume from the course's stored record, or
     * start at the first video; given ids look up that section's record.
     */
    private fun getVideo(courseId: String, chapterId: String, sectionId: String, url: String, position: Double = 0.0): Any {
        if (videos.size <= 0) return "课程即将更新"
        lateinit var video: Video

        if (chapterId.isBlank() || sectionId.isBlank()) {
            //继续播放
            courseRecord = getRecord(courseId)
            // -2 from replay skips the record even when one exists. Otherwise the matching entry
            // takes the record's position, and playProcess is seeded so that an early save reports
            // it.
            if (courseRecord != null && videoIndex != -2) {
                for ((i, v) in videos.withIndex()) {
                    if (v.chapterId == courseRecord!!.chapterId && v.sectionId == courseRecord!!.sectionId) {
                        videoIndex = i
                        v.position = courseRecord!!.playPosition
                        playProcess = courseRecord!!.playPosition.toInt()
                        video = v
                        break
                    }
                }
            } else {
                videoIndex = 0
                video = videos[0]
            }
        } else {
            //指定播放
            courseRecord = getRecord(courseId, chapterId, sectionId)
            // Points videoIndex at the requested section so that later saves and the title lookup
            // use it.
            for ((i, v) in videos.withIndex()) {
                if (v.chapterId == chapterId && v.sectionId == sectionId) {
                    videoIndex = i
                    break
                }
            }
            video = if (courseRecord == null) {
                Video(courseId, chapterId, sectionId, url, position.toFloat(), videos[videoIndex].rawSection)
            } else {
                playProcess = courseRecord!!.playPosition.toInt()
                // The later of the stored position and the passed one wins; for example, a record
                // at 120 and a studyTime of 90 resume at 120.
                val pos = if (courseRecord!!.playPosition > position.toFloat()) {
                    courseRecord!!.playPosition
                } else {
                    position.toFloat()
                }
                Video(courseId, chapterId, sectionId, url, pos, videos[videoIndex].rawSection)
            }
        }
        if (video.url.isEmpty()) {
            return "视频异常,无法播放"
        }

        return video
    }

    /**
     * At the last entry a replay message is returned and the index stays put. Otherwise the index
     * advances, the new row is highlighted and the entry's position comes from any stored record
     * for that section.
     */
    private fun getNextVideo(): Any {
        if (this.videoIndex >= this.videos.size - 1) {
            return "意犹未尽,再看一遍!"
        } else {
            videoIndex++
            val video = videos[videoIndex]
            if (video.url.isEmpty()) {
                return "视频异常,无法播放"
            }
            if (::pageAdapter.isInitialized && pageAdapter.fragments.size > 1) {
                if (pageAdapter.fragments[1] is TaoCourseChapterFragment) {
                    (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateCurrentItem(video.chapterId, video.sectionId)
                }
            }
            //获取进度
            courseRecord = getRecord(courseId, video.chapterId, video.sectionId)
            if (courseRecord != null) video.position = courseRecord!!.playPosition
            return video
        }
    }


    /**
     * A blank course id returns no record. With both ids the section's record is read; otherwise
     * the course-level record is read.
     */
    private fun getRecord(courseId: String, chapterId: String = "", sectionId: String = ""): CourseRecord? {
        if (courseId.isBlank()) return null
        return this.run {
            if (chapterId.isNotBlank() && sectionId.isNotBlank()) {
                RxDbHelp.getHelper(context).getCourseRecordByCourseIdChapterIdSectionId(courseId, chapterId, sectionId)
            } else {
                RxDbHelp.getHelper(context).getRecordById(courseId)
            }
        }
    }

    /**
     * currentSectionId is stored first so that a face check during this video reports the right
     * section. The video title comes from the entry at videoIndex, so callers set the index before
     * calling.
     */
    private fun playWithRealUrl(courseId: String, sectionId: String, position: Int) {
        currentSectionId = sectionId
        ApiCourse.sectionInfo(courseId, sectionId, object : Network.OnResponseModelListener<SectionInfoModel> {
            override fun onSuccess(response: SectionInfoModel?) {
                if (response == null) {
                    showTip("视频异常,无法播放")
                } else {
                    // Each section load replaces the check positions with the server's timeList,
                    // so positions passed in another section do not carry over.
                    faceVerifyPositionInfo = FaceVerifyPositionInfo(response.timeList.toMutableList())
                    when {
                        response.videoUrl.isBlank() -> {
                            showTip("视频异常,无法播放")
                        }
                        else -> {
                            val header = HashMap<String, String>()
                            header["Referer"] = "https://www.portal.example/"
                            // The real address is played from the given position, with the same
                            // Referer header as previews.
                            video_view.playCourseVideo(response.videoUrl, position, videos[videoIndex].rawSection?.name, header)
                        }
                    }
                }
            }

            override fun onFailure(status: Int, msg: String) {
                Toast.makeText(this@TaoCourseInfoActivity, "$msg($status)", Toast.LENGTH_SHORT).show()
                showTip("视频异常,无法播放\n$msg($status)")
            }

            override fun onError(message: String) {
                Toast.makeText(this@TaoCourseInfoActivity, message, Toast.LENGTH_SHORT).show()
                showTip("视频异常,无法播放\n$message")
            }
        })
    }

    private fun commitComment(courseId: String, commentString: String, userAccount: String, userName: String) {
        // The button stays unclickable until one of the three outcomes below re-enables it, which
        // blocks double submissions.
        comment_btn.isClickable = false
        ApiComment.add(userAccount, userName, courseId, "course", commentString, object : Network.OnResponseBaseListener {

            override fun onSuccess() {
                comment_btn.isClickable = true
                ToastUtils.showToast(context, "评论成功")
                comment_text.clearFocus()
                comment_text.setText("")
                // Index 0 is the description fragment for every course type, and its comment list
                // is refreshed after posting.
                val fragment = pageAdapter.fragments[0] as TaoCourseDescFragment
                fragment.refreshComments()
            }

            override fun onFailure(status: Int, msg: String) {
                comment_btn.isClickable = true
                ToastUtils.showToast(context, msg)
            }

            override fun onError(message: String) {
                comment_btn.isClickable = true
                ToastUtils.showToast(context, message)
            }
        })
    }

    /**
     * Any exception is swallowed, including the case where no view has focus.
     */
    private fun hideSoftInput() {
        try {
            val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // 强制隐藏软键盘
            manager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        } catch (e: Exception) {
        }

    }


    private fun showSoftInput() {
        try {
            val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // 强制显示软键盘
            manager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED)
        } catch (e: Exception) {
        }

    }


    /**
     * A status of 2 keeps the page and shows the expired notice, which leads to
     * CourseCategoryActivity. Any other failure or error shows a message and closes the page.
     */
    private fun getCourseInfo() {
        ApiCourse.info(UserManager.getLoginName(this), courseId, packageId, from, object : Network.OnResponseModelListener<CourseInfoModel.CourseModel> {
            override fun onFailure(status: Int, msg: String) {
                root.hideLoading()
                if (status == 2) {
                    play_iv.visibility = View.GONE
                    expiried_ll.visibility = View.VISIBLE
                    bootom_layout.visibility = View.GONE
                    expiried_ll.setOnClickListener {
                        startActivity(Intent(context, CourseCategoryActivity::class.java))
                        finish()
                    }
                } else {
                    ToastUtils.showToast(context, msg)
                    finish()
                }
            }

            override fun onError(message: String) {
                ToastUtils.showToast(context, message)
                root.hideLoading()
                finish()
            }

            override fun onSuccess(courseModel: CourseInfoModel.CourseModel?) {
                this@TaoCourseInfoActivity.course = courseModel
                updateView()
                // Package courses skip building the lists here; getFreeVideo builds them when the
                // preview is first played.
                if (course?.type != "package") {
                    rebuildVideoData()
                }
                root.hideLoading()
            }
        })
    }

    /**
     * Runs after each course load, including reloads after buying. It recreates the adapter and
     * tabs, resets playback state, and sets the player callbacks.
     */
    private fun updateView() {
        course?.let {
            BaseImage.showImage(cover, it.imageUrl, R.drawable.default_null) { bitmap ->
                bitmap?.let {
                    // The status bar takes the color of the cover pixel at (1, 1), near its
                    // top-left corner.
                    StatusBarCompat.setStatusBarColor(this@TaoCourseInfoActivity, bitmap.getPixel(1, 1))
                }
            }
            cover_layout.visibility = View.VISIBLE
            // A reload, for example after buying, restarts free and bought playback indices and
            // progress, and has the video lists rebuilt.
            freeIndex = -1
            // freeVideos = null below makes the next rebuildVideoData rebuild both lists for the
            // new course data.
            videoIndex = -1
            playProcess = 0
            freeVideos = null
            isFavor = it.isFavor
            invalidateOptionsMenu()
            buy_button.visibility = if (it.isBuy) View.GONE else View.VISIBLE
            val currentItem: Int = if (it.isBuy) {
                1
            } else {
                0
            }
            // Bought courses open on the second tab and others on the description. Each load
            // builds a new adapter, so fragment references from an earlier load go stale.
            pageAdapter = PageAdapter()
            pager.adapter = pageAdapter
            pager.currentItem = currentItem
            TabLayoutMediator(tab_layout, pager) { tab, position ->
                tab.text = pageAdapter.titles[position]
            }.attach()
            tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })

            // "s_c_c" courses have only the description tab, so the tab strip is hidden. Package
            // courses hide the play icon when there is a preview or the course is bought.
            if (it.type == "s_c_c") {
                tab_layout.visibility = View.GONE
            } else {
                tab_layout.visibility = View.VISIBLE
                if (it.type == "package") {
                    if (!it.preview.isNullOrEmpty() || it.isBuy) {
                        play_iv.visibility = View.GONE
                    }
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    toolbar_title.visibility = View.VISIBLE
                }
            }

            setPortraitView()
            // The player reports to this activity only once a course has loaded.
            video_view.setVideoPlayCallback(this)
        }

    }


    /**
     * The titles and fragments are fixed by course type when the adapter is created, and
     * createFragment hands out those same instances. The activity casts index 1 to the directory
     * fragment for ordinary courses.
     */
    inner class PageAdapter : FragmentStateAdapter(this@TaoCourseInfoActivity) {
        lateinit var titles: Array<String>
        lateinit var fragments: Array<Fragment>

        override fun createFragment(position: Int) = fragments[position]

        override fun getItemCount() = titles.size

        init {
            course?.let {
                when (it.type) {
                    "s_c_c" -> {
                        titles = arrayOf("简介")
                        fragments = arrayOf(TaoCourseDescFragment.newInstance(it))
                    }
                    "package" -> {
                        titles = arrayOf("简介", "课程")
                        fragments = arrayOf(TaoCourseDescFragment.newInstance(it), TaoCoursePackageFragment.newInstance(it, courseId))
                    }
                    else -> {
                        titles = arrayOf("简介", "目录")
                        fragments = arrayOf(TaoCourseDescFragment.newInstance(it), TaoCourseChapterFragment.newInstance(it))
                    }
                }
            }
        }
    }

    /**
     * position is overwritten from local records before playback. rawSection is null only for the
     * preview entry, so the title and status reads on it use safe calls.
     */
    data class Video(var courseId: String, var chapterId: String, var sectionId: String, var url: String, var position: Float = 0.0f, var rawSection: CourseInfoModel.SectionModel? = null)

    /**
     * getFreeVideo returns these Int codes through Any, so a when on the result can tell them
     * apart from a Video.
     */
    companion object {
        private const val NO_PREVIEW_AND_FREE_VIDEO = 0
        private const val FREE_VIDEO_ALL_PLAYED = 1
        private const val FREE_VIDEO_URL_NULL = 2
        private const val TAG = "TaoCourseInfoActivity"
    }

    /**
     * The player could not find the file; a tip replaces the video.
     */
    override fun onFileNotFound() {
        showTip("大概是视频在火星吧,请联系客服咨询一下.")
    }

    override fun onNetDisconnect() {
        showTip("呀!网络好像有问题,播放不了,要不稍后试试?")
    }

    /**
     * An unbought course simply moves to the next free entry. A bought one passes the full
     * duration as progress to saveRecord, which stores it as 100% with the resume position reset
     * to 0.
     */
    override fun onPlayFinish() {
        val course = course ?: return
        // Nothing is saved for a course that is not bought: the next free video plays at once.
        if (!course.isBuy) return playFreeVideo()
        // On a successful save the section is marked "已学完" in memory and in the directory before
        // the countdown to the next section. A failure shows a toast and leaves playback stopped.
        onSaveProgressListener = object : OnSaveProgressListener {
            override fun onSaveSuccess() {
                onSaveProgressListener = null
                videos[videoIndex].rawSection?.apply {
                    this.studyStatus = "已学完"
                }
                if (course.isBuy) {
                    if (::pageAdapter.isInitialized) {
                        pageAdapter.notifyDataSetChanged()
                        val video = videos[videoIndex]
                        (pageAdapter.fragments[1] as TaoCourseChapterFragment).updateStudyStatus(video.chapterId, video.sectionId, "已学完")
                    }
                    playNextVideo()
                } else {
                    playFreeVideo()
                }
            }

            override fun onSaveFail() {
                onSaveProgressListener = null
                Toast.makeText(this@TaoCourseInfoActivity, "进度提交失败", Toast.LENGTH_SHORT).show()
            }
        }
        saveRecord(videoDuration, videoDuration)
    }

    override fun onSwitchPageType() {
        switchScreen(SCREEN_ORIENTATION_LANDSCAPE)
    }


    /**
     * Each playback start releases the orientation lock and clears FaceAuthorizeActivity's shared
     * is_authorized flag.
     */
    override fun onPlayBegin() {
        requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
        FaceAuthorizeActivity.is_authorized = false
    }

    override fun onProgress(duration: Int, progress: Int) {
        playProcess = progress
        videoDuration = duration
        // A face check is looked for on each tick unless one is pending or the preference has
        // turned it off.
        if (!checkingFace && preferenceUtils.isEnableVerifyFace()) {
            checkingFace(progress)
        }
    }

    /**
     * A prompt appears only when progress equals a listed position exactly. The player is paused
     * and the dialog cannot be cancelled, so playback resumes only through the face branch of
     * onActivityResult.
     */
    private fun checkingFace(progress: Int, relaunch: Boolean = false) {
        faceVerifyPositionInfo?.also { list ->
            list.positionList.firstOrNull { it == progress }?.also { position ->
                list.currentCheckingPosition = position
                checkingFace = true
                // currentCheckingPosition is kept so that onActivityResult knows which position to
                // remove or check again.
                video_view.pausePlay(true)
                AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(if (relaunch) "验证失败，请重新进行人脸验证" else "继续播放视频前，请先进行人脸验证")
                    .setCancelable(false)
                    .setPositiveButton(if (relaunch) "重新验证" else "开始验证") { _, _ ->
                        course?.also { course ->
                            FaceKit.courseVideoPlayingVerify(
                                this,
                                courseId,
                                currentSectionId,
                                position,
                                packageId,
                                course.studyId ?: ""
                            )
                        }
                    }
                    .show()
            }
        }
    }

    /**
     * Picture-in-picture exists only from API 26, so older devices ignore this request.
     */
    override fun onSwitchPip() {
        super.onSwitchPip()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
    }

    /**
     * Picture-in-picture uses the landscape layout, which hides the tabs and bottom bar, and
     * restores the portrait layout on exit.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            setLandscapeView()
        } else {
            setPortraitView()
        }
    }

    /** The toolbar's arrow and the player's 返回. */
    override fun onBack() {
        // Leaves the page only in portrait; from landscape it first rotates back.
        if (portrait && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            onBackPressed()
        } else {
            switchScreen(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }
}
