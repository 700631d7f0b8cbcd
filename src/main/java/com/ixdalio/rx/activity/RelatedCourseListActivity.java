/*
 * Lists courses related to one course. initData reads that course's category, id, name, tag and
 * teacher from the launching intent, builds a request map and calls ApiCourse.relatedCourse. The
 * JSON reply's "list" array is parsed into CourseEntity objects and passed to the base class's
 * list listener, which was given courseList, the list behind CourseListAdapter. Pull-to-refresh
 * repeats the same request with the same map, while scrolling to the end only shows a no-more
 * footer, so results come as one page. Tapping a row opens that course's detail screen and closes
 * this one.
 */
package com.ixdalio.rx.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

import com.ixdalio.app.zkzx.R;
import com.ixdalio.rx.adapter.CommonAdapter;
import com.ixdalio.rx.base.BaseActivity;
import com.ixdalio.rx.network.Network;
import com.ixdalio.rx.network.course.ApiCourse;
import com.ixdalio.rx.network.course.CourseEntity;
import com.ixdalio.rx.rongxueanalytics.RXAnalyties;
import com.ixdalio.rx.utils.ViewHolder;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 相关课程
 */

public class RelatedCourseListActivity extends BaseActivity {

    /**
     * Intent extra keys that callers use to pass the source course's fields.
     */
    public static final String COURSE_CATEGORY = "CourseCategory";
    public static final String COURSE_ID = "CourseId";
    public static final String COURSE_NAME = "CourseName";
    public static final String COURSE_TAG = "CourseTag";
    public static final String COURSE_TEACHER = "CourseTeacher";

    /**
     * These empty defaults stay in the request when the matching extra is absent.
     */
    private String courseCategoryId = "";
    private String courseId = "";
    private String courseName = "";
    private String courseTag = "";
    private String courseTeacher = "";

    @BindView(R.id.course_lv)
    ListView courseLv;
    @BindView(R.id.swipe_container)
    SwipeRefreshLayout swipeContainer;

    private ArrayList<CourseEntity> courseList;
    private HashMap<String, String> map;
    private Network.OnResponseStringListener refreshAndLoadMoreListener;

    @Override
    protected void initTitleBar() {
    }

    @Override
    protected void initSubView() {
    }

    @Override
    protected void initData() {
        if (commonTitleTv != null) {
            commonTitleTv.setText(com.ixdalio.qx.R.string.label_related_course);
        }
        Intent intent = getIntent();
        // Without an intent no request can be built, so the screen reports a data error and
        // closes.
        if (intent == null) {
            Toast.makeText(this, com.ixdalio.qx.R.string.label_data_error, Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        if (intent.hasExtra(COURSE_CATEGORY)) {
            courseCategoryId = intent.getStringExtra(COURSE_CATEGORY);
        }
        if (intent.hasExtra(COURSE_ID)) {
            courseId = intent.getStringExtra(COURSE_ID);
        }
        if (intent.hasExtra(COURSE_NAME)) {
            courseName = intent.getStringExtra(COURSE_NAME);
        }
        if (intent.hasExtra(COURSE_TAG)) {
            courseTag = intent.getStringExtra(COURSE_TAG);
        }
        if (intent.hasExtra(COURSE_TEACHER)) {
            courseTeacher = intent.getStringExtra(COURSE_TEACHER);
        }

        courseList = new ArrayList<>();
        context = this;
        // The same courseList is handed to the adapter and to the list listener below.
        CourseListAdapter adapter = new CourseListAdapter(courseList);

        // Two separate LvOnScrollListener instances serve refresh and scrolling; both reuse the
        // activity's map and response listener.
        swipeContainer.setOnRefreshListener(new LvOnScrollListener());
        courseLv.setOnScrollListener(new LvOnScrollListener());

        courseLv.setAdapter(adapter);
        courseLv.setOnItemClickListener((parent, view, position, id) -> {
            Intent i = new Intent(RelatedCourseListActivity.this, TaoCourseInfoActivity.class);

            // Looks up the row's course in courseList by position and passes its id and name;
            // finishing afterwards means back skips this list.
            i.putExtra("course_id", courseList.get(position).getId());
            i.putExtra("title", courseList.get(position).getName());
            startActivity(i);
            this.finish();
        });

        initListWrapper(swipeContainer, courseLv, adapter);
        // The result holds the courses under "list"; the base's list listener shows them.
        OnApiResponseListListener<CourseEntity> listListener = new OnApiResponseListListener<>(courseList);
        // The TypeToken keeps the generic List<CourseEntity> type, which Gson needs in order to
        // build CourseEntity elements.
        Type type = new TypeToken<List<CourseEntity>>() {
        }.getType();
        refreshAndLoadMoreListener = new Network.OnResponseStringListener() {
            @Override
            public void onSuccess(String result) {
                // getAsJsonObject throws IllegalStateException when the reply is not a JSON
                // object.
                listListener.onSuccess(new Gson().fromJson(JsonParser.parseString(result).getAsJsonObject().get("list"), type));
            }

            @Override
            public void onFailure(int status, String message) {
                listListener.onFailure(status, message);
            }

            @Override
            public void onError(String message) {
                listListener.onError(message);
            }
        };

        // Kept in a field so onRefresh resends exactly these parameters.
        map = getStringHashMap();
        ApiCourse.relatedCourse(map, refreshAndLoadMoreListener);
    }

    /**
     * Builds the request parameters. Only the tag is URL-encoded: for example "a b" becomes "a+b".
     * The other values go in as they are.
     */
    private HashMap<String, String> getStringHashMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("course_id", courseId);
        map.put("title", courseName);
        try {
            // URLEncoder.encode fails on null, so a null or empty tag becomes "" first.
            if (TextUtils.isEmpty(courseTag)) {
                courseTag = "";
            }
            map.put("tag", URLEncoder.encode(courseTag, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        map.put("category_id", courseCategoryId);
        map.put("teacher", courseTeacher);
        return map;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts page timing under the same page name that onPause ends.
        MobclickAgent.onPageStart("相关课程页");
        RXAnalyties.onResume(this, "相关课程页");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("相关课程页");
        RXAnalyties.onPuase(this, "相关课程页");
    }

    @Override
    protected int getLayoutId() {
        return com.ixdalio.qx.R.layout.activity_related_course_list;
    }

    /**
     * Serves both as the swipe refresh listener and as the list's scroll listener.
     */
    class LvOnScrollListener extends MoreRefreshListener {
        @Override
        public void onLoadMore() {
            super.onLoadMore();
            // Load-more sends no request; it only switches the footer to the no-more text.
            setFooterMoreView(false, com.ixdalio.qx.R.string.footer_more_nomore);
        }

        @Override
        public void onRefresh() {
            super.onRefresh();
            // Reuses the map from initData, so a refresh fetches the same related courses again.
            ApiCourse.relatedCourse(map, refreshAndLoadMoreListener);
        }
    }

    /**
     * 课程列表适配器
     */
    private class CourseListAdapter extends CommonAdapter<CourseEntity> {

        CourseListAdapter(List<CourseEntity> lists) {
            super(lists, com.ixdalio.qx.R.layout.item_course_list);
        }

        @Override
        public void convert(ViewHolder holder, final CourseEntity item) {
            holder.setText(com.ixdalio.qx.R.id.course_plays, getString(com.ixdalio.qx.R.string.format_view_count, item.getPlays()));
            holder.setText(com.ixdalio.qx.R.id.course_title, item.getName());
            holder.setImage(com.ixdalio.qx.R.id.course_list_iv, item.getImage_url());
            holder.setText(com.ixdalio.qx.R.id.item_teacher, item.getTeacher());

            // Prices below 0.01 count as zero, which avoids an exact comparison on the double. For
            // example, original 0 and current 19.9 hide the old price and show 19.9.
            if (item.getOriginal_price() < 0.01) {
                holder.getView(com.ixdalio.qx.R.id.item_price_old).setVisibility(View.GONE);
            } else {
                holder.setText(com.ixdalio.qx.R.id.item_price_old, getString(com.ixdalio.qx.R.string.format_rmb, item.getOriginal_price()));
                TextView textView = (TextView) holder.getView(com.ixdalio.qx.R.id.item_price_old);
                // Draws the old price struck through.
                textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                textView.setVisibility(View.VISIBLE);
            }
            if (item.getCurrent_price() < 0.01) {
                holder.setText(com.ixdalio.qx.R.id.item_price, getString(com.ixdalio.qx.R.string.label_free));
                // A free course also hides the old price even if it was shown just above; for
                // example, original 99 and current 0 show only the free label.
                holder.getView(com.ixdalio.qx.R.id.item_price_old).setVisibility(View.GONE);
            } else {
                holder.setText(com.ixdalio.qx.R.id.item_price, getString(com.ixdalio.qx.R.string.format_rmb, item.getCurrent_price()));
                // Rows are reused, so each branch sets visibility explicitly.
                holder.getView(com.ixdalio.qx.R.id.item_price).setVisibility(View.VISIBLE);
            }
        }


    }
}
