/*
 * Paints a drawable over the system window inset areas of a FrameLayout. fitSystemWindows stores
 * the insets it receives and consumes them. After the children are drawn, draw fills the top,
 * bottom, left and right bands with the drawable read from the layout attributes. The drawable has
 * this view as its callback only while the view is attached to a window.
 */
package com.GalviTia.Eric;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable statusBarBackground;
    private Rect lastInsets;
    private FrameInsetsCallback insetsCallback;
    private Rect scrimRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
            // Index 0 of the styleable is the scrim drawable. If it is absent, the field stays
            // null and draw paints nothing.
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
            // The save and restore pair keeps the scroll translation from affecting later drawing
            // on the canvas.
            final int sc = canvas.save();
            // Translating by the scroll offset keeps the bands fixed to the visible edges when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            //draw top
            scrimRect.set(0, 0, width, lastInsets.top);
            // Example: a 1080 px wide view with a 63 px top inset gets a top band of 0,0,1080,63.
            statusBarBackground.setBounds(scrimRect);
            statusBarBackground.draw(canvas);

            //bottom
            scrimRect.set(0, height - lastInsets.bottom, width, height);
            // Example: with height 1920 and a bottom inset of 126, the bottom band is
            // 0,1794,1080,1920.
            statusBarBackground.setBounds(scrimRect);
            statusBarBackground.draw(canvas);

            //left
            scrimRect.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            // Side bands run only between the top and bottom bands, so corners are painted once.
            // With a left inset of 0, the band 0,63,0,1794 is empty.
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

    @SuppressWarnings("deprecation")
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes to the caller's Rect do not alter the stored insets.
        lastInsets = new Rect(insets);
        // Drawing is enabled only when there is a drawable to paint.
        setWillNotDraw(statusBarBackground == null);

        android.support.v4.view.z.c(this);

        // The superclass is not called, so the insets are not applied as padding, and returning
        // true marks them consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (statusBarBackground != null) {
            // Registering the view lets a changing drawable ask for a redraw. The callback is
            // cleared on detach, so the drawable stops referencing the view.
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

    public void setOnInsetsCallback(FrameInsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public static interface FrameInsetsCallback {
    }
}
