/*
 * Shows a horizontal list of full-screen ads from AdsUtil, then moves on to MainActivity. If
 * RxApplication.quitTime is nonzero it only closes. A countdown updates the skip label each second
 * and skips by itself near the end. Tapping an ad opens it through WelcomeActivity.adClick, stops
 * the timer and sets isClickedAd, so the jump happens when the user comes back and onResume sees
 * the flag. isBackground stops any jump while the screen is paused.
 */
package com.ixdalio.rx.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdalio.adsmodule.AdsUtil
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.adapter.AdAdapter

class AdActivity : AppCompatActivity() {

    private var countDownTimer: CountDownTimer? = null
    private var isBackground = false
    private lateinit var context: Context
    private var isClickedAd: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_layout)
        context = this
        val appBean = AdsUtil.getFullscreenAd()
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.ad_view)?.apply {
            layoutManager = linearLayoutManager
        }
        findViewById<RecyclerView>(R.id.ad_view)?.apply {
            adapter = AdAdapter(appBean) {
                WelcomeActivity.adClick(it, this@AdActivity)
                countDownTimer?.cancel()
                isClickedAd = true;
            }
        }
        // 4000 ms with 1000 ms ticks. Integer division turns millisUntilFinished into whole
        // seconds, so 3990 shows as 3 and 1990 as 1.
        countDownTimer = object : CountDownTimer(4000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val sec = millisUntilFinished / 1000
                Log.i("time", "$sec")
                findViewById<TextView>(R.id.count_down)?.text =
                    getString(R.string.skip, sec)

                // The skip fires from onTick at one second left, not from onFinish, and it goes
                // through the same click listener as a manual skip. That cancels the timer before
                // it finishes.
                if (sec == 1L) {
                    // 跳过广告
                    findViewById<TextView>(R.id.count_down)?.performClick()
                }
            }

            override fun onFinish() {
            }
        }
        findViewById<TextView>(R.id.count_down)?.setOnClickListener {
            countDownTimer?.cancel()
            jumpActivity()
        }
    }

    override fun onResume() {
        super.onResume()
        isBackground = false
        // start() restarts the countdown from the full 4 seconds each time, because onPause
        // cancels it.
        countDownTimer?.start()
        if(isClickedAd){
            jumpActivity()
        }
    }

    override fun onPause() {
        super.onPause()
        isBackground = true
        countDownTimer?.cancel()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        countDownTimer?.cancel()
        finish()
    }

    private fun jumpActivity() {
        // This guard stops a skip from starting MainActivity while the screen is in the
        // background.
        if (!isBackground) {
            if (0L != RxApplication.quitTime) {
                finish()
            } else {
                val intent = Intent(context, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

}
