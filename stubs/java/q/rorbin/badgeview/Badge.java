// Stand-in for q.rorbin.badgeview.Badge (badge view library, not served): the setters the app calls.
package q.rorbin.badgeview;

public interface Badge {
    Badge setBadgeBackgroundColor(int color);

    Badge setBadgeGravity(int gravity);

    Badge setBadgeTextSize(float size, boolean isSpValue);
}
