/*
 * Caches a list row's child views so an adapter can bind them without repeated lookups. get
 * returns the holder kept in a recycled view's tag, or inflates the layout and tags the new view.
 * getView fills the per-id cache on first use. The setters all use that lookup and return the
 * holder so calls can be chained.
 */
package com.ixdalio.rx.utils;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.longsichao.app.rx.base.image.BaseImage;

/**
 * A list row: the inflated convert view with its child views cached by id. It is kept in the
 * convert view's tag and reused with it.
 */
public class ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();
    private final View convertView;

    private ViewHolder(ViewGroup parent, int layoutId) {
        // Inflating with attachToRoot false applies the parent's layout params without adding the
        // row to it; the list adds the row itself.
        convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        convertView.setTag(this);
    }

    public static ViewHolder get(View convertView, ViewGroup parent, int layoutId) {
        // The instanceof test sends any view whose tag holds something else to a fresh inflate;
        // layoutId is not compared, so a recycled view is returned as it is.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            return (ViewHolder) convertView.getTag();
        }
        return new ViewHolder(parent, layoutId);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            // A missing id is stored as null, so the next call looks it up again and the cast
            // returns null.
            views.put(viewId, view);
        }
        return (T) view;
    }

    public View getConvertView() {
        return convertView;
    }

    public ViewHolder setText(int viewId, CharSequence text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public ViewHolder setTextColor(int viewId, int color) {
        TextView tv = getView(viewId);
        tv.setTextColor(color);
        return this;
    }

    public ViewHolder setImage(int viewId, String url) {
        ImageView iv = getView(viewId);
        BaseImage.showImage(url, iv);
        return this;
    }

    public ViewHolder setImage(int viewId, int resId) {
        ImageView iv = getView(viewId);
        iv.setImageResource(resId);
        return this;
    }

    public ViewHolder setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }
}
