/*
 * Checks the playlist manager service through the list screen: a first launch expands the playlist
 * and saves it to a JSON file, a later launch loads that file, and the manager reports each step
 * by broadcast and by a STATUS string in its shared preferences. Tests reach a state with
 * openList, closeList and host.idle, then compare the broadcasts heard, in order, with the
 * expected names. setSavedTimestamp ages the saved file between launches. cancelDuring holds the
 * manager's worker so that a CANCEL lands between receiving an action and running it.
 */
package com.GalviTia.Eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistTest extends AppTest {

    /**
     * Prefix of the manager's actions and broadcasts; its extras use another prefix, without
     * Podcast26353.
     */
    private static final String MANAGER = "com.GalviTia.Eric.Podcast26353.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();

    private void listenToManager() {
        // From here on, heard records these broadcasts, and the assertions expect just the last
        // part of each name, such as PLAYLIST_SAVED.
        listen(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
    }

    private String status() {
        // Null until the manager has written a status.
        return app.getSharedPreferences("com.GalviTia.Eric.Podcast26353.PlaylistManager", 0).getString("STATUS", null);
    }

    private void closeList() {
        list.pause().stop().destroy();
        // Runs what the teardown left pending, so none of it overlaps the next openList.
        host.idle();
    }

    private void setSavedTimestamp(long timestamp) throws Exception {
        File file = new File(app.getFilesDir(), "Podcast26353_playlist.json");
        // Needs a playlist saved by an earlier launch, or the read throws; only the timestamp is
        // replaced.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void secondLaunchLoadsTheSavedPlaylist() {
        openList();
        closeList();
        listenToManager();
        Podcast26353 screen = openList();
        // The second launch loads the file without expanding it, and the manager still saves
        // afterwards.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(3, playlistOf(screen).size());
        assertEquals("Episode 2: The garden", playlistOf(screen).getItem(1).title);
        assertEquals("SAVED", status());
    }

    @Test
    public void staleOrFutureSavedPlaylistIsExpandedAgain() throws Exception {
        openList();
        closeList();
        listenToManager();
        // One timestamp is 25 hours old (25 × 3,600,000 ms) and one is an hour ahead; both must
        // make the manager drop the file and expand again.
        for (long timestamp : new long[] { System.currentTimeMillis() - 25 * 3600000L, System.currentTimeMillis() + 3600000L }) {
            setSavedTimestamp(timestamp);
            // Cleared each round so that subList(0, 3) starts at this launch.
            heard.clear();
            openList();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard.subList(0, 3));
            closeList();
        }
    }

    @Test
    public void refreshShowsProgressUntilTheExpansionEnds() {
        Podcast26353 screen = openList();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        listenToManager();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The click puts a progress view on the item, and it stays until the expansion ends.
        assertNotNull(refresh.getActionView());
        host.idle();
        assertTrue(heard.contains("PLAYLIST_EXPANDED"));
        assertNull(refresh.getActionView());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Only the main looper is idled after this, so the second expansion never runs and the
        // error broadcast alone must remove the progress view.
        Intent error = new Intent(MANAGER + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.GalviTia.Eric.PlaylistManager.extra.STATUS", "ERROR_EXPANDING");
        app.sendBroadcast(error);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());
    }

    private void startManager(String action, String filename) {
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Podcast26353_PlaylistManager.class);
        if (filename != null)
            intent.putExtra("com.GalviTia.Eric.PlaylistManager.extra.FILENAME", filename);
        app.startService(intent);
    }

    /** CANCEL reaches the manager while it holds the action, before its worker has run it. */
    private void cancelDuring(String action) {
        Podcast26353_PlaylistManager manager = host.get(Podcast26353_PlaylistManager.class);
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        startManager(action, "Podcast26353_playlist.json");
        // The action reaches onStartCommand and waits on the paused worker.
        host.deliverStarts();
        // Called directly, not through startService, so the CANCEL is handled at once, ahead of
        // the waiting work.
        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 2);
        shadowOf(worker).unPause();
        host.idle();
        host.destroy(Podcast26353_PlaylistManager.class.getName());
    }

    @Test
    public void managerErrorPaths() {
        listenToManager();
        // No filename for LOAD and SAVE, then no current playlist for EXPAND: each case leaves its
        // own status and one ERROR broadcast.
        startManager("LOAD", null);
        host.idle();
        assertEquals("ERROR_LOADING", status());
        startManager("SAVE", null);
        host.idle();
        assertEquals("ERROR_SAVING", status());
        // The current playlist is static on the manager class, so it stays set for later starts.
        Podcast26353_PlaylistManager.setCurrentPlaylist(null);
        startManager("EXPAND", "Podcast26353_playlist.json");
        host.idle();
        assertEquals("ERROR_EXPANDING", status());
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), heard);

        cancelDuring("LOAD");
        assertEquals("CANCELLED_LOADING", status());
        Podcast26353_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).build());
        List<String> statuses = new ArrayList<>();
        // heard keeps only names, so this receiver collects the STATUS extra of each ERROR
        // broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.GalviTia.Eric.PlaylistManager.extra.STATUS"));
            }
        }, new IntentFilter(MANAGER + "broadcast.ERROR"));
        cancelDuring("EXPAND");
        // a cancel before the build reports CANCELLED_EXPANDING, then finds no playlist built
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "ERROR_EXPANDING"), statuses);

        SharedPreferences prefs = app.getSharedPreferences("com.GalviTia.Eric.Podcast26353.PlaylistManager", 0);
        // EXPANDING counts as loading, expanding and saving; LOADING counts only as loading;
        // SAVING counts as saving but not loading.
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Podcast26353_PlaylistManager.isLoading(app) && Podcast26353_PlaylistManager.isExpanding(app) && Podcast26353_PlaylistManager.isSaving(app));
        prefs.edit().putString("STATUS", "LOADING").commit();
        assertTrue(Podcast26353_PlaylistManager.isLoading(app));
        assertFalse(Podcast26353_PlaylistManager.isExpanding(app) || Podcast26353_PlaylistManager.isSaving(app));
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertTrue(Podcast26353_PlaylistManager.isSaving(app));
        assertFalse(Podcast26353_PlaylistManager.isLoading(app));
    }

    @Test
    public void stateIsKeptOnPauseAndAcrossRecreation() {
        Podcast26353 screen = openList();
        list.pause();
        // The screen's own preferences; each default passed below differs from the expected value,
        // so a missing key fails the test.
        SharedPreferences prefs = screen.getPreferences(0);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals("Stopped", prefs.getString("playerState", null));
        assertEquals(-1, prefs.getInt("currentTrack", 0));
        list.resume();

        AudioService service = host.get(AudioService.class);
        service.setPlaylist(playlistOf(screen));
        // The audio error's message must show in place of the track title and outlast recreation,
        // though it is sent only once.
        Intent error = new Intent("com.GalviTia.Eric.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.GalviTia.Eric.extra.ERROR_MESSAGE", "No sound");
        app.sendBroadcast(error);
        host.idle();
        assertEquals("No sound", text(screen, R.id.track_title));
        list.recreate();
        host.idle();
        assertEquals("No sound", text(list.get(), R.id.track_title));
    }
}
