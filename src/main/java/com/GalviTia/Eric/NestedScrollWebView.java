/*
 * Each touch event is copied and shifted by the distance the parent has moved this view, then
 * handed to WebView. On a move, the parent gets the first chance to consume the delta. The split
 * between what this view scrolls and what is left over is then reported back. All nested-scroll
 * calls delegate to NestedScrollingChildHelper.
 */
package com.GalviTia.Eric;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A WebView that acts as a nested scrolling child, so the vertical scroll it does not
 * consume is passed on to its nested scrolling parent. Flings are dispatched as well.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	@SuppressWarnings("unused")
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	private NestedScrollingChildHelper scrollingHelper;
	/**
	 * Reused output arrays filled by the helper; index 1 holds the vertical value.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	/**
	 * Running total of the parent's window offsets during the current gesture. It is reset on
	 * ACTION_DOWN so every tracked event stays in the view's moved coordinates.
	 */
	private int nestedOffsetY;
	private int lastMotionY;

	public NestedScrollWebView(Context aContext) {
		super(aContext);
		initNestedScrolling();
	}

	public NestedScrollWebView(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		initNestedScrolling();
	}

	public NestedScrollWebView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		initNestedScrolling();
	}

	/**
	 * Each constructor calls this, because every nested-scroll method dereferences the helper.
	 */
	private void initNestedScrolling() {
		scrollingHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float aVelocityX, float aVelocityY, boolean aConsumed) {
		return scrollingHelper.dispatchNestedFling(aVelocityX, aVelocityY, aConsumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float aVelocityX, float aVelocityY) {
		return scrollingHelper.dispatchNestedPreFling(aVelocityX, aVelocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int aDx, int aDy, int[] aConsumed, int[] aOffsetInWindow) {
		return scrollingHelper.dispatchNestedPreScroll(aDx, aDy, aConsumed, aOffsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int aDxConsumed, int aDyConsumed, int aDxUnconsumed, int aDyUnconsumed, int[] aOffsetInWindow) {
		return scrollingHelper.dispatchNestedScroll(aDxConsumed, aDyConsumed, aDxUnconsumed, aDyUnconsumed, aOffsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return scrollingHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return scrollingHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent aEvent) {
		boolean result = false;
		// Works on a copy so the offsets never alter the caller's event; the copy is recycled
		// before returning.
		MotionEvent trackedEvent = MotionEvent.obtain(aEvent);
		final int action = MotionEventCompat.getActionMasked(aEvent);
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}
		int y = (int) aEvent.getY();
		trackedEvent.offsetLocation(0, nestedOffsetY);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastMotionY = y;
			startNestedScroll(ViewGroup.SCROLL_AXIS_VERTICAL);
			result = super.onTouchEvent(trackedEvent);
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive value means the finger moved up: lastMotionY 500 and y 480 give 20.
			int deltaY = lastMotionY - y;
			if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
				// The parent takes its share first: if it consumes 15 of 20, this view handles 5.
				deltaY -= scrollConsumed[1];
				trackedEvent.offsetLocation(0, scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
			}
			int oldY = getScrollY();
			// Subtracts the window offset so the next delta measures finger travel relative to
			// where the view now sits.
			lastMotionY = y - scrollOffset[1];
			// Only the top edge is clamped. With oldY 3 and deltaY -10, newScrollY is 0,
			// dyConsumed is -3 and dyUnconsumed is -7, which goes to the parent.
			int newScrollY = Math.max(0, oldY + deltaY);
			int dyConsumed = newScrollY - oldY;
			int dyUnconsumed = deltaY - dyConsumed;
			if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
				lastMotionY -= scrollOffset[1];
				trackedEvent.offsetLocation(0, scrollOffset[1]);
				nestedOffsetY += scrollOffset[1];
			}
			result = super.onTouchEvent(trackedEvent);
			break;
		// A second finger going down or up ends the nested scroll just as lifting or cancelling
		// does.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_DOWN:
			stopNestedScroll();
			result = super.onTouchEvent(trackedEvent);
			break;
		}
		trackedEvent.recycle();
		return result;
	}

	@Override
	public void setNestedScrollingEnabled(boolean aEnabled) {
		scrollingHelper.setNestedScrollingEnabled(aEnabled);
	}

	@Override
	public boolean startNestedScroll(int aAxes) {
		return scrollingHelper.startNestedScroll(aAxes);
	}

	@Override
	public void stopNestedScroll() {
		scrollingHelper.stopNestedScroll();
	}
}
