// Stand-in for com.leaf.library.StatusBarUtil (status-bar styling library, not served): leaves the status bar as the theme sets it.
package com.leaf.library;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class StatusBarUtil {
    /** The real library draws the bar under the view's gradient; here the theme's bar stays. */
    public static void setGradientColor(Activity activity, View view) {
    }

    /** The real library pads the view by the status bar height for a see-through bar, which is not used here. */
    public static void setPaddingTop(Context context, View view) {
    }
}
