package com.ixdalio.rx.activity

import android.content.Intent
import android.widget.TextView
import com.ixdalio.qx.BuildConfig
import com.ixdalio.qx.R
import com.ixdalio.rx.base.BaseActivity
import com.ixdalio.rx.rongxueanalytics.RXAnalyties
import com.umeng.analytics.MobclickAgent

class AboutActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_about_layout
    }

    override fun initSubView() {}

    override fun initData() {
        findViewById<TextView>(R.id.common_title_tv)?.text = "关于"
        findViewById<TextView>(R.id.ll_about_version_tv)?.text = BuildConfig.VERSION_NAME
        findViewById<TextView>(R.id.about_copyright)?.text = getString(R.string.about_copyright, BuildConfig.BUILD_YEAR)
        findViewById<TextView>(R.id.about_version_tv)?.text = getString(R.string.version_lable, BuildConfig.VERSION_NAME)
        // Listeners are attached after the texts are set. onClick calls setOnClickListener on
        // findViewById results with no null check, so the layout must contain service_tv and
        // private_tv.
        onClick()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("关于页面")
        RXAnalyties.onResume(this@AboutActivity, "关于页面")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("关于页面")
        RXAnalyties.onPuase(this@AboutActivity, "关于页面")
    }

    fun onClick(){
        findViewById<TextView>(R.id.service_tv).setOnClickListener{
            val intent = Intent(context, ProcotolActivity::class.java)
            // ProcotolActivity receives 9992 here and 9993 from the private_tv link under the same
            // "ProtocolType" key; nothing else differs between the two intents.
            intent.putExtra("ProtocolType", 9992)
            context.startActivity(intent)
        }
        findViewById<TextView>(R.id.private_tv).setOnClickListener{
            val intent = Intent(context, ProcotolActivity::class.java)
            intent.putExtra("ProtocolType", 9993)
            context.startActivity(intent)
        }
    }

}
