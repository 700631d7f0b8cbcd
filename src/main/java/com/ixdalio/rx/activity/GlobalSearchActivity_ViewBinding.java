/*
 * Binds the global search screen with ButterKnife. The constructor finds the search field, the
 * pinned-header result list, the empty-data layout and the cancel button in the source view. It
 * stores them on the activity and forwards their events to its onEditorAction, onItemClick and
 * onClick methods. unbind reverses all of this and may run only once.
 */
package com.ixdalio.rx.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixdalio.qx.R;
import com.ixdalio.rx.base.BaseActivity_ViewBinding;
import com.ixdalio.rx.view.PinnedHeaderListView;

public class GlobalSearchActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * Held until unbind; null afterwards marks the bindings as cleared.
     */
    private GlobalSearchActivity target;

    /**
     * Kept so unbind can detach the listener it attached to each view.
     */
    private View view7f0901b6;
    private View view7f0901b7;
    private View view7f0901b8;

    public GlobalSearchActivity_ViewBinding(GlobalSearchActivity target) {
        // Uses the window's decor view as the root, so the ids are searched across the whole
        // activity layout.
        this(target, target.getWindow().getDecorView());
    }

    public GlobalSearchActivity_ViewBinding(final GlobalSearchActivity target, View source) {
        super(target, source);

        this.target = target;

        View view;
        // findRequiredView throws when the id is absent; the quoted text only names the binding in
        // that error.
        view = Utils.findRequiredView(source, R.id.global_search_et, "method 'onEditorAction'");
        target.globalSearchEt = Utils.castView(view, R.id.global_search_et, "field 'globalSearchEt'", EditText.class);
        view7f0901b7 = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
                // The returned value tells the TextView whether the activity consumed the editor
                // action.
                return target.onEditorAction(p0, p1, p2);
            }
        });
        view = Utils.findRequiredView(source, R.id.global_search_phlv, "field 'globalSearchPhlv' and method 'onItemClick'");
        target.globalSearchPhlv = Utils.castView(view, R.id.global_search_phlv, "field 'globalSearchPhlv'", PinnedHeaderListView.class);
        view7f0901b8 = view;
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
                target.onItemClick(p0, p1, p2, p3);
            }
        });
        // Stored as a plain View, so no type check is made.
        target.noDataLayout = Utils.findRequiredView(source, com.ixdalio.app.zkzx.R.id.no_data_layout, "field 'noDataLayout'");
        view = Utils.findRequiredView(source, R.id.global_search_cancel_tv, "method 'onClick'");
        view7f0901b6 = view;
        // The debouncing listener ignores a click that arrives while an earlier one is still being
        // debounced, so rapid taps on cancel are not all delivered.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick();
            }
        });
    }

    @Override
    public void unbind() {
        GlobalSearchActivity target = this.target;
        // A second call finds the target already null and fails instead of touching stale views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        // 类、全局变量赋值
        target.globalSearchEt = null;
        target.globalSearchPhlv = null;
        target.noDataLayout = null;

        // view监听事件
        ((TextView) view7f0901b7).setOnEditorActionListener(null);
        view7f0901b7 = null;
        ((AdapterView<?>) view7f0901b8).setOnItemClickListener(null);
        view7f0901b8 = null;
        view7f0901b6.setOnClickListener(null);
        view7f0901b6 = null;

        super.unbind();
    }
}
