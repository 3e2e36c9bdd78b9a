/*
 * Stand-in for the support library's NestedScrollingChildHelper: finds the view's nested scrolling
 * parent and hands start, pre-scroll, scroll, pre-fling, fling and stop on to it through ViewParent.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

    private final View view;
    private ViewParent parent;
    private boolean enabled;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (this.enabled)
            stopNestedScroll();
        this.enabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return enabled;
    }

    public boolean hasNestedScrollingParent() {
        return parent != null;
    }

    public boolean startNestedScroll(int axes) {
        if (parent != null)
            return true;
        if (enabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View)
                    child = (View) p;
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        // Unlike the support library's helper, this does not check that nested scrolling is
        // enabled. All-zero deltas also leave offsetInWindow as it was instead of zeroing it, here
        // and in the pre-scroll below.
        if (parent == null || (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0))
            return false;
        int[] before = windowLocation();
        parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        setOffset(before, offsetInWindow);
        return true;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (parent == null || (dx == 0 && dy == 0))
            return false;
        int[] before = windowLocation();
        // A null consumed array fails here, where the support library's helper uses its own array.
        consumed[0] = 0;
        consumed[1] = 0;
        parent.onNestedPreScroll(view, dx, dy, consumed);
        setOffset(before, offsetInWindow);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] windowLocation() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    private void setOffset(int[] before, int[] offsetInWindow) {
        if (offsetInWindow != null) {
            int[] after = windowLocation();
            offsetInWindow[0] = after[0] - before[0];
            offsetInWindow[1] = after[1] - before[1];
        }
    }
}
