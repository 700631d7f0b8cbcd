/*
 * ButterKnife-style binder: the constructors look up next_button and common_title_tv and assign
 * them to the activity's fields, and unbind sets those fields back to null. The views are looked
 * up in the window's decor view unless another source view is given.
 */
package com.ixdalio.rx.base;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixdalio.qx.R;

/**
 * Binds the title and the title-bar button of activity_base. Both are optional, so screens whose
 * toolbar holds other content still bind.
 */
public class BaseActivity_ViewBinding implements Unbinder {
    private BaseActivity target;

    public BaseActivity_ViewBinding(BaseActivity target) {
        // The decor view holds the whole window, including the title bar.
        this(target, target.getWindow().getDecorView());
    }

    public BaseActivity_ViewBinding(BaseActivity target, View source) {
        this.target = target;

        // The optional lookup yields null for a missing view instead of throwing, so activity code
        // must null-check these fields.
        target.nextButton = Utils.findOptionalViewAsType(source, R.id.next_button, "field 'nextButton'", TextView.class);
        target.commonTitleTv = Utils.findOptionalViewAsType(source, R.id.common_title_tv, "field 'commonTitleTv'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BaseActivity target = this.target;
        // A second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields, so a later unbind is detected.
        this.target = null;

        target.nextButton = null;
        target.commonTitleTv = null;
    }
}
