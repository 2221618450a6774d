/*
 * Wraps PopupWindow: the constructor takes the context, focus flag and dismiss listener from the
 * caller, setContentLayout inflates the content, and updateLayout either moves and resizes a
 * showing window or sizes and shows it.
 */
package com.tencent.klevin.ads.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Pop-up window anchored at the bottom of a parent view. Nothing shows it by name:
 * updateLayout sizes it and shows it the first time it lays it out.
 */
public class BasePopWindow extends PopupWindow {
    protected Context context;
    protected View contentView;
    private final View parentView;

    public BasePopWindow(View parentView, boolean focusable, PopupWindow.OnDismissListener dismissListener) {
        super(parentView.getContext());
        this.parentView = parentView;
        // The parent's (Activity) context, so views inside can reach their Activity.
        this.context = parentView.getContext();
        setFocusable(focusable);
        setOnDismissListener(dismissListener);
        // A transparent background, so only the inflated content is visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setContentLayout(int layoutId) {
        // Inflated with no root, so the layout's own root layout parameters are ignored; width and
        // height come from updateLayout.
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(contentView);
    }

    /**
     * width x height, marginLeft from the parent's left edge and marginBottom above its bottom edge.
     */
    public void updateLayout(int width, int height, int marginLeft, int marginBottom) {
        if (isShowing()) {
            // For a showing window only position and size change; update takes x, y, then width,
            // height, unlike this method's parameter order.
            update(marginLeft, marginBottom, width, height);
            return;
        }
        setWidth(width);
        setHeight(height);
        showAtLocation(parentView, Gravity.LEFT | Gravity.BOTTOM, marginLeft, marginBottom);
    }
}
