/*
 * Base class for the Robolectric tests. Each test gets a fresh EpisodeServer and ServiceHost, and
 * the helpers drive the list and episode screens the way a user would. openList must run before
 * the row and menu helpers, because they read the views of the screen it builds. choose and
 * openEpisode both end with host.idle() before returning. Broadcasts recorded by listen collect in
 * heard, which every receiver it registers shares.
 */
package com.GalviTia.Eric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Runs the app from its launcher screen with the sample episodes served and the services hosted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    EpisodeServer server;
    ServiceHost host;
    /**
     * Set by openList so subclasses can drive the list's lifecycle, for example with
     * stop().start().
     */
    ActivityController<Podcast26353> list;

    @Before
    public void startServer() throws Exception {
        server = new EpisodeServer();
        host = new ServiceHost();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Every receiver registered by listen appends here, so the order is delivery order across all
     * the actions registered.
     */
    final List<String> heard = new ArrayList<>();

    /** Records the actions of the broadcasts named, with everything after their last dot. */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // A filter matches only when it lists every category the intent carries, so broadcasts
        // sent with the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern cuts through the last dot: ...AudioCache.broadcast.SAVED
                // becomes SAVED.
                heard.add(intent.getAction().replaceFirst(".*\\.", ""));
            }
        }, filter);
    }

    Podcast26353 openList() {
        list = Robolectric.buildActivity(Podcast26353.class).setup();
        host.idle();
        return list.get();
    }

    static Playlist playlistOf(Activity screen) {
        return ReflectionHelpers.getField(screen, "playlist");
    }

    static View row(Podcast26353 screen, int position) {
        // Rows are the children of the recycler's first child, and position indexes those child
        // views.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    static String rowStatus(Podcast26353 screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.episode_status)).getText().toString();
    }

    /** The long-press menu of a row, as the row builds it. */
    static ContextMenuBuilder longPress(Podcast26353 screen, int position) {
        // The row fills a fresh menu itself, so the items are those the row's own context-menu
        // code adds.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    static List<Integer> groups(ContextMenuBuilder menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Picks the item of that group from a row's long-press menu. */
    void choose(Podcast26353 screen, int position, int group) {
        ContextMenuBuilder menu = longPress(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.idle();
                return;
            }
        }
        // For example "no item of group 13 in [11, 12, 14, 4]" lists the groups the menu did
        // offer.
        throw new AssertionError("no item of group " + group + " in " + groups(menu));
    }

    /** Taps a row and opens the episode screen it starts. */
    ActivityController<Podcast26353_Episode> openEpisode(Podcast26353 screen, int position) {
        row(screen, position).performClick();
        // Robolectric only records the started activity, so its intent is used here to build and
        // set up the episode screen.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ActivityController<Podcast26353_Episode> episode = Robolectric.buildActivity(Podcast26353_Episode.class, intent).setup();
        host.idle();
        return episode;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
