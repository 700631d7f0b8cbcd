/*
 * Shows the user's own posts and comments in two tabs, with a title-bar button that toggles a
 * delete mode. initData sets up the pager and tabs and resets the static Constants.SHOW_DELETE
 * flag. onClick flips that flag, signals the posts page's web view through JavaScript and redraws
 * the comments list, and onBackPressed clears the flag. The handlers cast fragments.get(0) to the
 * posts fragment and fragments.get(1) to the comments fragment, so the list must hold them in that
 * order first.
 */
package com.ixdalio.rx.activity;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixdalio.qx.R;
import com.ixdalio.rx.adapter.MyTopicPageAdapter;
import com.ixdalio.rx.base.BaseActivity;
import com.ixdalio.rx.config.Constants;
import com.ixdalio.rx.fragment.MyTopicCommentsFragment;
import com.ixdalio.rx.fragment.MyTopicFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MyTopicActivity extends BaseActivity {
    /**
     * Tab labels in page order: posts, then comments.
     */
    private String[] titles = {"我的帖子", "我的评论"};

    @BindView(com.ixdalio.app.zkzx.R.id.tab_layout)
    TabLayout tabLayout;

    @BindView(R.id.my_pager)
    ViewPager myPager;

    public List<Fragment> fragments = new ArrayList<>(2);


    @Override
    protected void initTitleBar() {
    }

    @Override
    protected void initSubView() {
    }

    @Override
    protected void initData() {
        nextButton.setVisibility(View.VISIBLE);
        commonTitleTv.setText("我的帖子");
        nextButton.setText("删除");

        // The flag is static, so delete mode left from another screen is cleared on entry.
        Constants.SHOW_DELETE = false;

        MyTopicPageAdapter adapter = new MyTopicPageAdapter((Activity) context, getSupportFragmentManager(), titles);
        myPager.setAdapter(adapter);
        // With two pages, a limit of 2 keeps both fragments alive for the button handler.
        myPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(myPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the comments tab reloads when selected.
                if (tab.getPosition() == 1) {
                    ((MyTopicCommentsFragment) fragments.get(1)).loadData();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * 切换删除模式
     */
    @OnClick(R.id.next_button)
    public void onClick() {
        // The button label is the mode state: "删除" means off and "完成" means on; any other label
        // only triggers the comments redraw.
        if (nextButton.getText().equals("删除")) {
            Constants.SHOW_DELETE = true;
            nextButton.setText("完成");

            ((MyTopicFragment) fragments.get(0)).topicListWebview.loadUrl("javascript:showDelete(true)");
        } else if (nextButton.getText().equals("完成")) {
            Constants.SHOW_DELETE = false;
            nextButton.setText("删除");

            ((MyTopicFragment) fragments.get(0)).topicListWebview.loadUrl("javascript:showDelete(false)");
        }
        ((MyTopicCommentsFragment) fragments.get(1)).getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Cleared before leaving so the static flag does not carry delete mode into other screens.
        if (Constants.SHOW_DELETE) {
            Constants.SHOW_DELETE = false;
        }
        super.onBackPressed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_topic;
    }
}
