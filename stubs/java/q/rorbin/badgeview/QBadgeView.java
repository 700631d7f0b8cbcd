// Stand-in for q.rorbin.badgeview.QBadgeView (badge view library, not served): keeps the badge style; the app binds it to no target.
package q.rorbin.badgeview;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public class QBadgeView extends View implements Badge {
    private int badgeBackgroundColor;
    private int badgeGravity;
    private float badgeTextSize;

    public QBadgeView(Context context) {
        super(context);
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        badgeBackgroundColor = color;
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        badgeGravity = gravity;
        return this;
    }

    @Override
    public Badge setBadgeTextSize(float size, boolean isSpValue) {
        badgeTextSize = isSpValue
                ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics())
                : size;
        return this;
    }
}
