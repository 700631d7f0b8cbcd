/*
 * Binds RelatedCourseListActivity's course ListView and SwipeRefreshLayout with ButterKnife. No
 * listeners are attached here, so unbind only nulls these two fields before the base class clears
 * its own.
 */
package com.ixdalio.rx.activity;

import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.internal.Utils;

import com.ixdalio.app.zkzx.R;
import com.ixdalio.rx.base.BaseActivity_ViewBinding;

public class RelatedCourseListActivity_ViewBinding extends BaseActivity_ViewBinding {
    private RelatedCourseListActivity target;

    public RelatedCourseListActivity_ViewBinding(RelatedCourseListActivity target) {
        // Searches the whole window's decor view for the ids.
        this(target, target.getWindow().getDecorView());
    }

    public RelatedCourseListActivity_ViewBinding(RelatedCourseListActivity target, View source) {
        super(target, source);

        this.target = target;

        // Throws when either id is missing or has another view type, so initData can use both
        // fields without null checks.
        target.courseLv = Utils.findRequiredViewAsType(source, R.id.course_lv, "field 'courseLv'", ListView.class);
        target.swipeContainer = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'swipeContainer'", SwipeRefreshLayout.class);
    }

    @Override
    public void unbind() {
        RelatedCourseListActivity target = this.target;
        // A second unbind fails here instead of repeating the clearing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        // 类、全局变量赋值
        target.courseLv = null;
        target.swipeContainer = null;

        super.unbind();
    }
}
