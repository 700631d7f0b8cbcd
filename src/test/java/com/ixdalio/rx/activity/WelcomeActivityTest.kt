package com.ixdalio.rx.activity

import android.widget.TextView
import com.ixdalio.qx.R
import com.ixdalio.rx.AppTest
import com.ixdalio.rx.utils.DirUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class WelcomeActivityTest : AppTest() {
    @Test
    fun firstRunShowsTheProtocolDialog() {
        assertNotNull("RxApplication.onCreate ran", DirUtils.cacheDir)
        val welcome = start(WelcomeActivity::class.java)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(welcome.window.decorView).contains(app.getString(R.string.app_name)))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("同意", dialog.findViewById<TextView>(R.id.positive_button).text.toString())
    }
}
