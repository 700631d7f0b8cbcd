package com.ixdalio.rx.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.tabs.TabLayout
import com.ixdalio.qx.R
import com.ixdalio.rx.RxApplication
import com.ixdalio.rx.fragment.TaoCourseHomeFragment
import com.ixdalio.rx.fragment.UserFragment
import com.ixdalio.rx.message.MessageDispatcher

/**
 * 首页 and 我的 as two tabs. A tab's fragment is added when first chosen; switching shows it and
 * hides the other, which KBaseFragment reports through onFragmentVisibleChange.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val tabs = findViewById<TabLayout>(R.id.main_tabs)
        if (savedInstanceState == null) showTab(0)
        // A push that came while the app was in the background (RxApplication keeps it) opens now, once.
        RxApplication.getbDPushCustomContent()?.takeIf { it.isNotEmpty() }?.let {
            RxApplication.setbDPushCustomContent("")
            MessageDispatcher.notificationMessage(this, it)
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun showTab(position: Int) {
        val tag = TAGS[position]
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments.filter { it.tag != tag }.forEach { transaction.hide(it) }
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        if (fragment == null) {
            val newFragment = if (position == 0) TaoCourseHomeFragment.newInstance() else UserFragment.newInstance()
            transaction.add(R.id.main_container, newFragment, tag)
        } else {
            transaction.show(fragment)
        }
        transaction.commit()
    }

    companion object {
        private val TAGS = arrayOf("home", "mine")
    }
}
