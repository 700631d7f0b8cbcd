/*
 * Shows the user's favourites in two tabs, courses and posts, with a title-bar button that toggles
 * a delete mode. initData sets up the pager and tabs and resets the static Constants.SHOW_DELETE
 * flag. onClick flips that flag, signals the posts page's web view through JavaScript and redraws
 * the course list, and onBackPressed clears the flag. The handlers cast fragments.get(0) to the
 * course fragment and fragments.get(1) to the post fragment, so the list must hold them in that
 * order before any tab switch or button press.
 */
package com.ixdalio.rx.activity;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import com.ixdalio.qx.R;
import com.ixdalio.rx.adapter.MyFavorPageAdapter;
import com.ixdalio.rx.base.BaseActivity;
import com.ixdalio.rx.config.Constants;
import com.ixdalio.rx.fragment.MyFavorCourseFragment;
import com.ixdalio.rx.fragment.MyFavorTopicFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MyFavorActivity extends BaseActivity {

    /**
     * Tab labels, in page order.
     */
    private String[] titles = {"课程", "帖子"};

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
        commonTitleTv.setText("我的收藏");
        nextButton.setText("删除");

        // The flag is static, so delete mode left over from another screen is cleared here.
        Constants.SHOW_DELETE = false;

        MyFavorPageAdapter adapter = new MyFavorPageAdapter((Activity) context, getSupportFragmentManager(), titles);
        myPager.setAdapter(adapter);
        // With two pages, a limit of 2 keeps both fragments alive, so the button handler can reach
        // either page.
        myPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(myPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the course tab reloads on selection.
                if (tab.getPosition() == 0) {
                    ((MyFavorCourseFragment) fragments.get(0)).loadData();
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
        // The button label is the mode state: "删除" means delete mode is off, "完成" means on; any
        // other label changes nothing but still redraws the course list.
        if (nextButton.getText().equals("删除")) {
            Constants.SHOW_DELETE = true;
            nextButton.setText("完成");

            ((MyFavorTopicFragment) fragments.get(1)).topicListWebview.loadUrl("javascript:showDelete(true)");
        } else if (nextButton.getText().equals("完成")) {
            Constants.SHOW_DELETE = false;
            nextButton.setText("删除");

            ((MyFavorTopicFragment) fragments.get(1)).topicListWebview.loadUrl("javascript:showDelete(false)");
        }
        ((MyFavorCourseFragment) fragments.get(0)).getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Reset before leaving, because the static flag would otherwise outlive this screen.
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
