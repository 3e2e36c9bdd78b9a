/*
 * Exercises standalone views and hooks without the screens that host them. It covers
 * NestedScrollWebView's nested scrolling against a recording parent, the scrim-inset layouts
 * drawing over insets, and MaxTextureSizeLinearLayout recording canvas limits. It also covers the
 * Glide module listed in the manifest and the interstitial receiver's capture of a paused item.
 * Native graphics mode makes drawing produce real pixels, which drawWithInsets reads back.
 */
package com.GalviTia.Eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Examples of the controls and hooks made for other screens, used the way a screen or its host would. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A parent that takes vertical nested scrolls, consumes half of each pre-scroll by moving the
     * child that much, and records the rest.
     */
    static class ScrollingParent extends FrameLayout {
        /**
         * Records each nested-scroll callback in order, so a single assertion can check the whole
         * sequence.
         */
        final List<String> calls = new ArrayList<>();

        ScrollingParent() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            calls.add("start");
            // Accepts only scrolls that include the vertical axis; purely horizontal scrolls are
            // refused.
            return (axes & SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            // Integer halving truncates toward zero: 20 gives 10, and -30 gives -15.
            consumed[1] = dy / 2;
            // Moves the child up by the amount consumed: 10 px for a dy of 20.
            target.offsetTopAndBottom(-consumed[1]);
            calls.add("pre " + dy);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
        }

        @Override
        public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
            calls.add("fling " + (int) velocityY);
            // Returning true reports the fling as consumed, so dispatchNestedFling answers true.
            return true;
        }

        @Override
        public void onStopNestedScroll(View child) {
            calls.add("stop");
        }
    }

    private static MotionEvent touch(int action, int y) {
        // Down time and event time are the same; x is fixed at 50 and the meta state is 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 50, y, 0);
    }

    @Test
    public void nestedScrollWebViewOffersItsScrollToItsParent() {
        ScrollingParent parent = new ScrollingParent();
        NestedScrollWebView web = new NestedScrollWebView(app);
        parent.addView(web);
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(parent);
        web.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
        // Moving from 500 to 480 is an upward drag with dy 20; the parent takes 10, and the web
        // view reports consuming the other 10.
        web.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 480));
        MotionEvent move = touch(MotionEvent.ACTION_MOVE, 520);
        // The expected dy is -30, not 480 - 520 = -40, so the 10 px the parent moved the view must
        // be counted; the parent takes -15 and the other -15 is left unconsumed.
        web.onTouchEvent(move);
        // The event must read 520 again after handling, so any offset applied to it is undone.
        assertEquals(520, move.getY(), 0);
        assertTrue(web.dispatchNestedFling(0, 300, false));
        web.onTouchEvent(touch(MotionEvent.ACTION_UP, 520));
        assertEquals(List.of("start", "pre 20", "scroll 10 0", "pre -30", "scroll 0 -15", "fling 300", "stop"), parent.calls);
        // The UP event ends the nested scroll, leaving no nested-scrolling parent.
        assertFalse(web.hasNestedScrollingParent());
    }

    /** Draws the layout after system-window insets of 20 px top and bottom; answers the colours at the top and middle. */
    private static int[] drawWithInsets(ViewGroup layout) throws Exception {
        // An exact size of 100 by 100, so pixel rows 5 and 95 fall inside the 20 px insets and row
        // 50 lies between them.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        // getDeclaredMethod looks only in the layout's own class, so each layout must declare
        // fitSystemWindows itself.
        layout.getClass().getDeclaredMethod("fitSystemWindows", Rect.class).invoke(layout, new Rect(0, 20, 0, 20));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // A fourth entry reports willNotDraw as 1 or 0, alongside the bottom colour.
        return new int[] { bitmap.getPixel(50, 5), bitmap.getPixel(50, 50), bitmap.getPixel(50, 95), layout.willNotDraw() ? 1 : 0 };
    }

    @Test
    public void scrimInsetLayoutsPaintTheirDrawableOverTheInsets() throws Exception {
        AttributeSet withDrawable = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "@color/primary").build();
        AttributeSet without = Robolectric.buildAttributeSet().build();
        int primary = app.getColor(R.color.primary);
        for (ViewGroup layout : new ViewGroup[] { new ScrimInsetsFrameLayout(app, withDrawable), new ScrimInsetsLinearLayout(app, withDrawable) }) {
            int[] drawn = drawWithInsets(layout);
            // With a drawable, both insets take the primary colour, the middle stays transparent
            // 0, and the view must draw.
            assertEquals(primary, drawn[0]);
            assertEquals(0, drawn[1]);
            assertEquals(primary, drawn[2]);
            assertEquals(0, drawn[3]);
        }
        for (ViewGroup layout : new ViewGroup[] { new ScrimInsetsFrameLayout(app, without), new ScrimInsetsLinearLayout(app, without) }) {
            int[] drawn = drawWithInsets(layout);
            // Without a drawable, nothing is painted and the layout is left marked willNotDraw.
            assertEquals(0, drawn[0]);
            assertEquals(1, drawn[3]);
        }
    }

    /** A hardware canvas with the given bitmap limit. */
    private static Canvas hardwareCanvas(int limit) {
        return new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return limit;
            }

            @Override
            public int getMaximumBitmapHeight() {
                // Half the width limit: a limit of 4096 gives a height limit of 2048.
                return limit / 2;
            }
        };
    }

    @Test
    public void maxTextureSizeLayoutRecordsTheFirstHardwareCanvasLimits() {
        FrameLayout parent = new FrameLayout(app);
        parent.addView(new MaxTextureSizeLinearLayout(app, null));
        parent.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 10, 10);
        parent.draw(hardwareCanvas(4096));
        // A second canvas with higher limits must not replace the first canvas's values.
        parent.draw(hardwareCanvas(8192));
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
    }

    @Test
    public void glideFindsTheModuleInTheManifest() throws Exception {
        // Manifest meta-data whose value is GlideModule names a module class by its key.
        Bundle metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        GlideBuilder builder = new GlideBuilder();
        for (String key : metaData.keySet()) {
            if ("GlideModule".equals(metaData.getString(key)))
                ((GlideModule) Class.forName(key).getDeclaredConstructor().newInstance()).a(builder);
        }
        // The test expects the builder's g to be PREFER_ARGB_8888 afterwards.
        assertSame(DecodeFormat.PREFER_ARGB_8888, builder.g);
    }

    @Test
    public void interstitialReceiverCapturesTheFirstPausedItem() {
        // Both episodes get a 60000 ms duration and no preparation delay so that the player can
        // prepare them.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EpisodeServer.BASE + "episode1.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EpisodeServer.BASE + "episode2.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Podcast26353 screen = openList();
        InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
        IntentFilter filter = new IntentFilter("com.GalviTia.Eric.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(receiver, filter);
        // The static state is set before acting: nothing captured yet and a capture pending.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.capturePending = true;
        choose(screen, 0, 14);
        // Group 14 alone must capture nothing.
        assertNull(InterstitialHelperBase.currentItem);
        choose(screen, 0, 16);
        // Group 16 must capture row 0's item and clear the pending flag.
        assertEquals("Episode 1: Hello", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.capturePending);
        choose(screen, 1, 14);
        choose(screen, 1, 16);
        // With no capture pending, row 1's item must not replace the first one.
        assertEquals("Episode 1: Hello", InterstitialHelperBase.currentItem.title);

        Intent intent = new Intent("com.GalviTia.Eric.broadcast.STATE_CHANGED");
        // Neither catch clause catches AssertionError, so a receiver that returns normally fails
        // the test.
        try {
            receiver.onReceive(app, intent);
            throw new AssertionError("a missing state name was taken");
        } catch (NullPointerException expected) {
        }
        // A STATE extra that names no known state must throw IllegalArgumentException.
        try {
            receiver.onReceive(app, intent.putExtra("com.GalviTia.Eric.extra.STATE", "Rewinding"));
            throw new AssertionError("an unknown state name was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
