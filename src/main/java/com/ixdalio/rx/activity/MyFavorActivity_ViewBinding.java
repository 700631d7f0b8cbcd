/*
 * Binds MyFavorActivity's tab layout and view pager with ButterKnife and routes clicks on the next
 * button to its onClick; unbind undoes this once.
 */
package com.ixdalio.rx.activity;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixdalio.app.zkzx.R;
import com.ixdalio.rx.base.BaseActivity_ViewBinding;
import com.google.android.material.tabs.TabLayout;

public class MyFavorActivity_ViewBinding extends BaseActivity_ViewBinding {
    private MyFavorActivity target;

    /**
     * Kept so unbind can remove the click listener.
     */
    private View view7f0902ac;

    public MyFavorActivity_ViewBinding(MyFavorActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public MyFavorActivity_ViewBinding(final MyFavorActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        // findRequiredViewAsType throws when the id is missing or the view has another type; the
        // quoted text names the field in that error.
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
        target.myPager = Utils.findRequiredViewAsType(source, com.ixdalio.qx.R.id.my_pager, "field 'myPager'", ViewPager.class);
        view = Utils.findRequiredView(source, com.ixdalio.qx.R.id.next_button, "method 'onClick'");
        view7f0902ac = view;
        // Debouncing ignores clicks that arrive while an earlier click is still being debounced,
        // so rapid taps are not all delivered to onClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick();
            }
        });
    }

    @Override
    public void unbind() {
        MyFavorActivity target = this.target;
        // A second unbind fails here rather than clearing fields on an activity already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        // 类、全局变量赋值
        target.tabLayout = null;
        target.myPager = null;

        // view监听事件
        view7f0902ac.setOnClickListener(null);
        view7f0902ac = null;

        super.unbind();
    }
}
