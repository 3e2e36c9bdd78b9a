/*
 * Paints a drawable over the system window inset areas of a LinearLayout. fitSystemWindows keeps a
 * copy of the incoming insets and consumes them. draw then uses them to fill four edge bands after
 * the children are drawn. The drawable comes from the ScrimInsetsFrameLayout styleable and is
 * registered as a callback only while the view is attached.
 */
package com.GalviTia.Eric;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable statusBarBackground;
    private Rect lastInsets;
    private LinearInsetsCallback insetsCallback;
    private Rect scrimRect = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs, 0);

    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyAttributes(context, attrs, defStyleAttr);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        int defStyleRes = 0;

        TypedArray array  = context
                .obtainStyledAttributes(attrs,
                        ResourceIds.ResourceStyleables.ScrimInsetsFrameLayout,
                        defStyleAttr, defStyleRes);
        if (array != null) {
            // The drawable at styleable index 0 is optional. Without it, draw skips painting
            // entirely.
            statusBarBackground = array.getDrawable(0);
            array.recycle();

            setWillNotDraw(true);
        }

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && statusBarBackground != null) {
            // Saved so the translation below can be undone by restoreToCount.
            final int sc = canvas.save();
            // Offsetting by the scroll position pins the bands to the visible edges instead of the
            // scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            //draw top
            scrimRect.set(0, 0, width, lastInsets.top);
            // Example: width 720 with a top inset of 48 gives a top band of 0,0,720,48.
            statusBarBackground.setBounds(scrimRect);
            statusBarBackground.draw(canvas);

            //bottom
            scrimRect.set(0, height - lastInsets.bottom, width, height);
            // Example: height 1280 with a bottom inset of 96 gives a bottom band of
            // 0,1184,720,1280.
            statusBarBackground.setBounds(scrimRect);
            statusBarBackground.draw(canvas);

            //left
            scrimRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            // Left and right bands stop at the top and bottom bands, so no area is painted twice.
            // A zero inset gives an empty band.
            statusBarBackground.setBounds(scrimRect);
            statusBarBackground.draw(canvas);

            //right
            scrimRect.set(width - lastInsets.right, lastInsets.top, width,
                    height - lastInsets.bottom);
            statusBarBackground.setBounds(scrimRect);
            statusBarBackground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Takes a copy, so the stored insets do not follow later changes to the caller's Rect.
        lastInsets = new Rect(insets);
        // Drawing is turned on only if a scrim drawable exists.
        setWillNotDraw(statusBarBackground == null);
        android.support.v4.view.z.c(this);
        // Skips the superclass, so no padding is applied for the insets, and returning true
        // consumes them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The drawable can request redraws through this view only while it is attached. Detaching
        // clears the link.
        if (statusBarBackground != null) {
            statusBarBackground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusBarBackground != null) {
            statusBarBackground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(LinearInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public static interface LinearInsetsCallback {
    }
}
