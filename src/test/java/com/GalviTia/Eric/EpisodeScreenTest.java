/*
 * Drives the podcast list screen and its episode screen under Robolectric and checks what they
 * show and which intents they start. Each test opens the list and changes items or the current
 * index in its playlist. It then opens an episode screen for a row and asserts on view text,
 * toasts, action bar flags and shared text. Started intents are read from the activity shadow's
 * queue, so each share check consumes one intent and must follow the action that started it. The
 * last test goes through the preferences screen and shows that the stored play mode reaches a
 * newly opened episode screen.
 */
package com.GalviTia.Eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

public class EpisodeScreenTest extends AppTest {

    /**
     * Pops the next intent the activity started, fails unless it is a send action, and returns its
     * text extra; since the queue is consumed, a second call after one share would have no intent
     * to read.
     */
    private static String sharedText(android.app.Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aTappedRowOpensItsEpisode() {
        Podcast26353 screen = openList();
        AudioItem item = playlistOf(screen).getItem(1);
        // Sets the publish date two hours before now, in an RFC 822 style pattern with US day and
        // month names, so the screen renders it as "2 hr. ago"; the duration of 1800 seconds is
        // expected to show as "30:00".
        item.pubDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() - 2 * 3600000L));
        item.duration = 1800;
        Podcast26353_Episode episode = openEpisode(screen, 1).get();
        assertEquals("Episode 2: The garden", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("A walk through the garden in spring.", text(episode, R.id.description_text));
        assertEquals("2 hr. ago", text(episode, R.id.date_text));
        assertEquals("30:00", text(episode, R.id.time_total));
    }

    @Test
    public void aNewIntentShowsAnotherEpisodeWhenThePlaylistHasIt() {
        Podcast26353 screen = openList();
        // With the third item's description cleared, the screen is expected to fall back to "No
        // description" and to hide the date line for that item.
        playlistOf(screen).getItem(2).description = null;
        ActivityController<Podcast26353_Episode> episode = openEpisode(screen, 0);
        // The same activity is reused: a new intent with a track index swaps the episode shown
        // without opening another screen.
        episode.newIntent(new Intent().putExtra("TRACK_INDEX", 2));
        assertEquals("Episode 3: Questions", text(episode.get(), R.id.title_text));
        assertEquals("No description", text(episode.get(), R.id.description_text));
        assertEquals(View.GONE, episode.get().findViewById(R.id.date_text).getVisibility());
        // Index 7 is past the three tracks, so the screen keeps showing episode 3 ("3 of 3")
        // rather than changing.
        episode.newIntent(new Intent().putExtra("TRACK_INDEX", 7));
        assertEquals("Episode 3: Questions", text(episode.get(), R.id.title_text));
        assertEquals("3 of 3", text(episode.get(), R.id.track_text));
    }

    @Test
    public void goToCurrentTrackOnBothScreens() {
        Podcast26353 screen = openList();
        // Before any track is current, both screens answer this menu item with the same
        // no-current-track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        Podcast26353_Episode episode = openEpisode(screen, 0).get();
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Once track 2 is current, the episode screen switches itself to episode 3 in place,
        // whereas the list starts a new episode activity carrying TRACK_INDEX 2.
        playlistOf(screen).setCurrentIndex(2);
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 3: Questions", text(episode, R.id.title_text));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast26353_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void upClosesTheEpisodeScreenAndTheListHasNone() {
        Podcast26353 screen = openList();
        Podcast26353_Episode episode = openEpisode(screen, 0).get();
        // Masking with DISPLAY_HOME_AS_UP tests only the up-arrow bit: the list leaves it off, the
        // episode screen turns it on, and home then finishes the episode screen.
        assertEquals(0, screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertNotEquals(0, episode.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void sharingFromTheListAndTheEpisode() {
        Podcast26353 screen = openList();
        // A row's choice shares the title plus the stream URL, while the menu share with no
        // current track falls back to the podcast name.
        choose(screen, 0, 4);
        assertEquals("Listening to Episode 1: Hello http://localhost:8173/episode1.mp3", sharedText(screen));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Eric's Podcast", sharedText(screen));
        AudioItem item = playlistOf(screen).getItem(1);
        // With album and artist set and track 1 current, the list's share puts them in parentheses
        // before the URL.
        item.album = "Spring";
        item.artist = "Eric";
        playlistOf(screen).setCurrentIndex(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 2: The garden (Spring, Eric) http://localhost:8173/episode2.mp3", sharedText(screen));

        // The episode screen builds its parentheses from author and summary instead, giving
        // "(Eric, Gardens)" for the same item.
        item.author = "Eric";
        item.summary = "Gardens";
        Podcast26353_Episode episode = openEpisode(screen, 1).get();
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 2: The garden (Eric, Gardens) http://localhost:8173/episode2.mp3", sharedText(episode));

        // With the playlist cleared in both the manager and the service, an episode screen built
        // without an intent has no episode, so its share falls back to the podcast name.
        Podcast26353_PlaylistManager.setCurrentPlaylist(null);
        host.get(AudioService.class).setPlaylist(null);
        Podcast26353_Episode alone = Robolectric.buildActivity(Podcast26353_Episode.class).setup().get();
        shadowOf(alone).clickMenuItem(R.id.share);
        assertEquals("Listening to Eric's Podcast", sharedText(alone));
    }

    @Test
    public void settingsStoreThePlayModeThatBothScreensRead() {
        Podcast26353 screen = openList();
        shadowOf(screen).clickMenuItem(R.id.preferences);
        ActivityController<PodcastPreferences> settings = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        PodcastPreferences preferences = settings.get();
        assertEquals("Preferences", preferences.getActionBar().getTitle().toString());
        ListView list = (ListView) preferences.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Stream", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());

        list.performItemClick(row, 0, 0);
        // The click posts the dialog through the main looper, so time is advanced before the
        // latest dialog is read; the same wait after picking item 1 lets the choice be written to
        // the default shared preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(preferences).getString("DEFAULT_PLAY_MODE", null));
        // The row view is built again because the one built earlier does not change when the
        // preference does.
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Download, then play", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));

        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());
        Podcast26353_Episode episode = openEpisode(screen, 0).get();
        // An episode screen opened after the change reads the stored mode, so its playMode field
        // holds DOWNLOAD.
        assertEquals(PlayMode.DOWNLOAD, ReflectionHelpers.getField(episode, "playMode"));
    }
}
