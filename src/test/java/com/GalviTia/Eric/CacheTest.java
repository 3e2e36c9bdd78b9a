/*
 * Tests the audio cache as the screens and services use it: downloads started from menus, states
 * and progress reaching both screens, cancel, delete, persistence, the sync at startup, and the
 * path rules of FileDownloader. Progress is observed through status-change broadcasts and through
 * the cached file's bytes, read back from the path the cache reports. Tests that must catch a
 * download mid-flight hold the server with a latch and poll with await before releasing it.
 */
package com.GalviTia.Eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

public class CacheTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();

    private static String uri(int position) {
        // Positions are 0-based and episode files 1-based: position 2 maps to episode3.mp3.
        return EpisodeServer.BASE + "episode" + (position + 1) + ".mp3";
    }

    private AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    /** Records the cache's state changes of one location. */
    private void watch(String uri) {
        IntentFilter filter = new IntentFilter("com.GalviTia.Eric.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status broadcasts for other locations are dropped; states keeps the order in
                // which they arrive.
                if (uri.equals(intent.getStringExtra("com.GalviTia.Eric.extra.FILE")))
                    states.add(intent.getStringExtra("com.GalviTia.Eric.extra.STATUS"));
            }
        }, filter);
    }

    private String downloaded(int position) throws Exception {
        // Reads the whole cached file as UTF-8 so its content can be compared with the served
        // body.
        return new String(Files.readAllBytes(new File(cache().getFilePath(uri(position))).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper's tasks one by one until the condition holds, for five seconds at most;
     * tells whether it holds.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // 500 rounds of at least 10 ms sleep give the five-second bound; the sleep lets background
        // threads make progress.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Tasks run one at a time and stop as soon as the condition holds, so a later task
            // cannot change the state before it is checked.
            while (!main.isIdle() && !condition.getAsBoolean())
                main.runOneTask();
        }
        // Returns rather than throws on timeout; each caller decides whether to assert the result.
        return condition.getAsBoolean();
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the connection status of the active network info is changed.
        shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(online
                ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void downloadFromTheListLandsInTheCacheDirectory() throws Exception {
        Podcast26353 screen = openList();
        watch(uri(0));
        choose(screen, 0, 12);
        // Choosing group 12 on row 0 must give uri(0) exactly these three states, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        // The served body of episode1.mp3 must arrive byte for byte.
        assertEquals("ID3 sample episode 1", downloaded(0));
        // The file must sit directly in the cache directory.
        assertEquals(new File(cache().getDirectory()), new File(cache().getFilePath(uri(0))).getParentFile());
        assertEquals("Downloaded", rowStatus(screen, 0));
        // Row 1 is untouched, so its status stays empty.
        assertEquals("", rowStatus(screen, 1));
    }

    @Test
    public void theEpisodeScreenShowsTheDownloadsProgress() throws Exception {
        // 50000 NUL characters turned into 'x' give a 50000-byte body, which formatFileSize shows
        // as 50.00 kB.
        String body = new String(new char[50000]).replace('\0', 'x');
        server.pages.put("/episode2.mp3", new String[] { "audio/mpeg", body });
        Podcast26353 screen = openList();
        Podcast26353_Episode episode = openEpisode(screen, 1).get();
        View bar = episode.findViewById(R.id.download_progress);
        // The download is expected to stay in progress until this latch is counted down below.
        server.hold = new CountDownLatch(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        host.deliverStarts();
        // The amount received varies, so any decimal is allowed; the total is fixed by the body
        // size.
        assertTrue(await(() -> bar.getVisibility() == View.VISIBLE
                && text(episode, R.id.status_text).matches("Downloading [0-9.]+ kB of 50.00 kB")));
        server.hold.countDown();
        host.idle();
        // Once the latch is released and the host has idled, the bar must be hidden and the status
        // must read Downloaded.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertEquals(body, downloaded(1));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        Podcast26353 screen = openList();
        // Every source gets a 60000 ms duration and no preparation delay, which ShadowMediaPlayer
        // needs before it can prepare a source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        choose(screen, 2, 11);
        AudioService player = host.get(AudioService.class);
        // After group 11 on row 2, that track must be current and play from the cache.
        assertEquals(2, player.currentTrackIndex);
        assertTrue(player.isPlaying() && player.isPlayingFromCache());
        // The private player field is read by reflection to check that its data source is the
        // cached file's path.
        assertEquals(DataSource.toDataSource(cache().getFilePath(uri(2))), shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "player")).getDataSource());
        assertEquals("Playing", rowStatus(screen, 2));
    }

    @Test
    public void aCachedLocationIsNotDownloadedAgain() {
        Podcast26353 screen = openList();
        choose(screen, 0, 12);
        // Registered after the first download, so only broadcasts from the repeated request are
        // recorded.
        listen("com.GalviTia.Eric.AudioCache.broadcast.ALREADY_IN_CACHE");
        // The request count before the repeat, which must not grow.
        int requests = server.requests.get();
        app.startService(new Intent("com.GalviTia.Eric.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.GalviTia.Eric.extra.FROM_URI", uri(0)));
        host.idle();
        // The repeat must answer only ALREADY_IN_CACHE, leave the state at READY and make no
        // request to the server.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), heard);
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(uri(0)));
        assertEquals(requests, server.requests.get());
    }

    @Test
    public void offlineOrWithoutStorageNothingIsDownloaded() {
        Podcast26353 screen = openList();
        Podcast26353_Episode episode = openEpisode(screen, 1).get();
        // The private playMode is set by reflection so that a click on play goes through the
        // download path.
        org.robolectric.util.ReflectionHelpers.setField(episode, "playMode", PlayMode.DOWNLOAD);
        setOnline(false);
        // While offline, download must refuse at once by returning false.
        assertFalse(cache().download(uri(0), false, false));
        episode.findViewById(R.id.play).performClick();
        // Clicking play offline must show the download error toast and leave uri(1) at NONE.
        assertEquals(episode.getString(R.string.error_unable_to_start_download), ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.CacheState.NONE, cache().getStatus(uri(1)));
        setOnline(true);
        // Back online but with storage removed, the storage error must be shown instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        episode.findViewById(R.id.play).performClick();
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.CacheState.NONE, cache().getStatus(uri(1)));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        // Serving text/html for episode2.mp3 must end in ERROR, shown as Error on both screens.
        server.pages.put("/episode2.mp3", new String[] { "text/html", "<html>sign in</html>" });
        Podcast26353 screen = openList();
        Podcast26353_Episode episode = openEpisode(screen, 1).get();
        shadowOf(episode).clickMenuItem(R.id.download);
        host.idle();
        assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(uri(1)));
        assertEquals("Error", text(episode, R.id.status_text));
        assertEquals("Error", rowStatus(screen, 1));
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        Podcast26353 screen = openList();
        // This QUEUED item is not running, so cancelling it must start no service and leave it
        // QUEUED.
        cache().setStatus(uri(1), CacheItem.CacheState.QUEUED);
        cache().cancelDownload(uri(1));
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(CacheItem.CacheState.QUEUED, cache().getStatus(uri(1)));

        server.hold = new CountDownLatch(1);
        ContextMenuBuilder menu = longPress(screen, 0);
        // Selected directly rather than through choose, which would also call host.idle() while
        // the server is held.
        screen.onContextItemSelected(menu.getItem(groups(menu).indexOf(12)));
        host.deliverStarts();
        await(() -> cache().getStatus(uri(0)) == CacheItem.CacheState.DOWNLOADING);
        // While the download is DOWNLOADING, the row must offer just groups 13 and 4.
        assertEquals(Arrays.asList(13, 4), groups(longPress(screen, 0)));
        // Group 13 is chosen before the server is released, so the cancel reaches a download that
        // is still running.
        choose(screen, 0, 13);
        server.hold.countDown();
        await(() -> cache().getStatus(uri(0)) == CacheItem.CacheState.CANCELLED);
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getStatus(uri(0)));
        // A cancelled download must leave nothing cached, and the queued uri(1) must be untouched.
        assertFalse(cache().isCached(uri(0)));
        assertEquals(CacheItem.CacheState.QUEUED, cache().getStatus(uri(1)));
    }

    @Test
    public void aDownloadAfterACancelledOneFetchesTheWholeFile() throws Exception {
        // A 48000-byte body, so the final file length shows whether the whole file was fetched.
        String body = new String(new char[48000]).replace('\0', 'x');
        server.pages.put("/episode2.mp3", new String[] { "audio/mpeg", body });
        Podcast26353_Episode episode = openEpisode(openList(), 1).get();
        server.hold = new CountDownLatch(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        host.deliverStarts();
        File partial = new File(cache().getFilePath(uri(1)));
        // Polls until some bytes are on disk while the download is still held.
        assertTrue(await(() -> cache().getStatus(uri(1)) == CacheItem.CacheState.DOWNLOADING && partial.length() > 0));
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        host.deliverStarts();
        server.hold.countDown();
        assertTrue(await(() -> cache().getStatus(uri(1)) == CacheItem.CacheState.CANCELLED));
        host.idle();
        // Cleared so that the second download is not held.
        server.hold = null;
        shadowOf(episode).clickMenuItem(R.id.download);
        host.idle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(uri(1)));
        // After the cancelled first attempt, the file must match the body size exactly.
        assertEquals(48000, new File(cache().getFilePath(uri(1))).length());
    }

    @Test
    public void deleteRemovesTheFileFromBothScreens() {
        Podcast26353 screen = openList();
        choose(screen, 0, 12);
        String path = cache().getFilePath(uri(0));
        // Group 19 on a downloaded row must delete the file, set the state back to READY and show
        // a toast.
        choose(screen, 0, 19);
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(uri(0)));
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        choose(screen, 1, 12);
        Podcast26353_Episode episode = openEpisode(screen, 1).get();
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        // The episode screen's context menu is built on its buttons view, and item 19 is picked by
        // id.
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.buttons), null);
        episode.onContextItemSelected(menu.findItem(19));
        host.idle();
        assertFalse(cache().isCached(uri(1)));
        assertEquals("Deleted", text(episode, R.id.status_text));
        // Within 4500 ms the Deleted message must clear to an empty status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals("", text(episode, R.id.status_text));
        // A later error broadcast for the same location must still reach the episode screen, with
        // its message appended.
        cache().broadcastError(uri(1), "disk full");
        host.idle();
        assertEquals("Error: disk full", text(episode, R.id.status_text));

        choose(screen, 2, 12);
        path = cache().getFilePath(uri(2));
        menu = longPress(screen, 2);
        screen.onContextItemSelected(menu.getItem(groups(menu).indexOf(19)));
        // The cache service is destroyed before the host idles, and the file must still end up
        // deleted.
        host.destroy(AudioCacheService.class.getName());
        host.idle();
        assertFalse(new File(path).exists());
    }

    @Test
    public void theCachePersistsAcrossStarts() {
        Podcast26353 screen = openList();
        ActivityController<Podcast26353_Episode> episode = openEpisode(screen, 0);
        shadowOf(episode.get()).clickMenuItem(R.id.download);
        host.idle();
        // Stopping the episode screen must write the cache file into the app's files directory.
        episode.pause().stop();
        host.idle();
        assertTrue(new File(app.getFilesDir(), "Podcast26353_cache.dat").exists());

        listen("com.GalviTia.Eric.AudioCache.broadcast.SAVED", "com.GalviTia.Eric.AudioCache.broadcast.LOADED");
        // Switching to another cache file must first save the current one and then load the new
        // one.
        cache().requestCache("other_cache.dat");
        host.idle();
        assertEquals(Arrays.asList("SAVED", "LOADED"), heard);
        assertFalse(cache().isCached(uri(0)));
        // Switching back must restore the entry and the list row's Downloaded status.
        cache().requestCache("Podcast26353_cache.dat");
        host.idle();
        assertTrue(cache().isCached(uri(0)));
        assertEquals("Downloaded", rowStatus(screen, 0));
    }

    @Test
    public void theListSyncsTheCacheWhenItOpens() throws Exception {
        Podcast26353 screen = openList();
        // Three stale entries are set up: one marked downloaded whose file does not exist, one
        // PLAYING and one QUEUED.
        cache().setDownloaded(uri(0), true);
        cache().setFilePath(uri(0), new File(cache().getDirectory(), "gone.mp3").getPath());
        cache().setStatus(uri(1), CacheItem.CacheState.PLAYING);
        cache().setStatus(uri(2), CacheItem.CacheState.QUEUED);
        // Restarting the list must drop the missing file, turn PLAYING into STOPPED and finish the
        // queued download.
        list.stop().start();
        host.idle();
        assertFalse(cache().isCached(uri(0)));
        assertEquals(CacheItem.CacheState.STOPPED, cache().getStatus(uri(1)));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(uri(2)));
        assertEquals("ID3 sample episode 3", downloaded(2));
    }

    @Test
    public void theMenusOfferWhatTheStateAllows() {
        Podcast26353 screen = openList();
        // The menu groups of row 0 for each state: a fresh row offers 11, 12, 14 and 4; STREAMING
        // leaves 12 and 4; QUEUED leaves 14 and 4; downloaded gives 15, 19 and 4.
        assertEquals(Arrays.asList(11, 12, 14, 4), groups(longPress(screen, 0)));
        cache().setStatus(uri(0), CacheItem.CacheState.STREAMING);
        assertEquals(Arrays.asList(12, 4), groups(longPress(screen, 0)));
        cache().setStatus(uri(0), CacheItem.CacheState.QUEUED);
        assertEquals(Arrays.asList(14, 4), groups(longPress(screen, 0)));
        // Reset to NONE so that the download below can start.
        cache().setStatus(uri(0), CacheItem.CacheState.NONE);
        choose(screen, 0, 12);
        assertEquals(Arrays.asList(15, 19, 4), groups(longPress(screen, 0)));

        Podcast26353_Episode episode = openEpisode(screen, 1).get();
        android.view.Menu options = shadowOf(episode).getOptionsMenu();
        assertTrue(options.findItem(R.id.download).isVisible());
        assertFalse(options.findItem(R.id.cancel_download).isVisible());
        cache().setStatus(uri(1), CacheItem.CacheState.DOWNLOADING);
        host.idle();
        // onPrepareOptionsMenu is called by hand so that the DOWNLOADING state is applied to the
        // menu.
        episode.onPrepareOptionsMenu(options);
        assertFalse(options.findItem(R.id.download).isVisible());
        assertTrue(options.findItem(R.id.cancel_download).isVisible());
        assertFalse(options.findItem(R.id.delete).isVisible());
        cache().setStatus(uri(1), CacheItem.CacheState.NONE);
        shadowOf(episode).clickMenuItem(R.id.download);
        host.idle();
        // Delete must already be visible before onPrepareOptionsMenu runs again, and must stay
        // visible after it.
        assertTrue(options.findItem(R.id.delete).isVisible());
        episode.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.delete).isVisible());
        assertFalse(options.findItem(R.id.download).isVisible());
    }

    @Test
    public void fileDownloaderRules() throws Exception {
        listen("com.GalviTia.Eric.FileDownloader.broadcast.ERROR", "com.GalviTia.Eric.FileDownloader.broadcast.DOWNLOADED");
        List<String> paths = new ArrayList<>();
        // A second receiver, without the default category, collects the TO_PATH of each DOWNLOADED
        // broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                paths.add(intent.getStringExtra("com.GalviTia.Eric.extra.TO_PATH"));
            }
        }, new IntentFilter("com.GalviTia.Eric.FileDownloader.broadcast.DOWNLOADED"));
        File dir = app.getCacheDir();
        File existing = new File(dir, "kept.mp3");
        Files.write(existing.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        // Three starts. With no TO_PATH, it must end in ERROR. Onto an existing file with
        // OVERWRITE false, it must report DOWNLOADED without fetching. Onto a directory, it must
        // save under the location's file name.
        app.startService(new Intent(app, FileDownloader.class).putExtra("com.GalviTia.Eric.extra.FROM_URI", uri(0)));
        app.startService(new Intent(app, FileDownloader.class).putExtra("com.GalviTia.Eric.extra.FROM_URI", uri(0))
                .putExtra("com.GalviTia.Eric.extra.TO_PATH", existing.getPath()).putExtra("com.GalviTia.Eric.extra.OVERWRITE", false));
        app.startService(new Intent(app, FileDownloader.class).putExtra("com.GalviTia.Eric.extra.FROM_URI", uri(1))
                .putExtra("com.GalviTia.Eric.extra.TO_PATH", dir.getPath()));
        host.idle();
        assertEquals(Arrays.asList("ERROR", "DOWNLOADED", "DOWNLOADED"), heard);
        // Only the third start reaches the server.
        assertEquals(1, server.requests.get());
        assertEquals("old", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
        // The directory case resolves to episode2.mp3 inside that directory.
        assertEquals(Arrays.asList(existing.getPath(), new File(dir, "episode2.mp3").getPath()), paths);
    }
}
