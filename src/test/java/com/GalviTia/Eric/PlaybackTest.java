/*
 * Exercises playback end to end: the list and episode screens drive the audio service and the
 * cache service. The tests assert on the service's state, position and track index, on the cache's
 * stored progress, and on what the screens show. The sample URLs point at the episode server, and
 * before every test each one is registered with the media player shadow as a 60-second track.
 * After each click or service intent the tests call host.idle(), and idleFor also advances the
 * main looper's clock so timed updates such as position ticks, buffering and track ends run.
 * Several cases set private fields by reflection to force a mode or a state.
 */
package com.GalviTia.Eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

public class PlaybackTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Maps a zero-based playlist position to its sample URL, so position 0 gives .../episode1.mp3.
     */
    private static String uri(int position) {
        return EpisodeServer.BASE + "episode" + (position + 1) + ".mp3";
    }

    @Before
    public void mediaInfo() {
        // Gives each sample URL a 60000 ms duration and no preparation delay; the later seek-bar
        // maximum, progress and track-end checks rely on that length.
        for (int i = 0; i < 3; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i)), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private AudioService player() {
        return host.get(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    /**
     * Moves the main looper's clock forward by millis, then calls host.idle() so that work
     * released by the advanced time also runs.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    @Test
    public void theListsMenuPlaysPausesStopsAndRewinds() {
        Podcast26353 screen = openList();
        // Progress stored before playing is where playback resumes; the check allows 100 ms for
        // the position moving on.
        cache().setProgress(uri(1), 5000);
        choose(screen, 1, 14);
        assertTrue(player().isPlaying() && player().isStreaming());
        assertEquals(1, player().currentTrackIndex);
        assertEquals(5000, player().getPosition(), 100);
        assertEquals("Streaming", rowStatus(screen, 1));

        choose(screen, 1, 16);
        assertTrue(player().isPaused());
        assertEquals("Paused", rowStatus(screen, 1));
        choose(screen, 1, 18);
        assertEquals(0, player().getPosition(), 100);
        // Rewinding clears the stored progress as well, and does so for row 2 even though that
        // track is not playing.
        assertEquals(0, cache().getProgress(uri(1)));
        cache().setProgress(uri(2), 7000);
        choose(screen, 2, 18);
        assertEquals(0, cache().getProgress(uri(2)));
        choose(screen, 1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        // Stopping keeps the track index at 1 rather than resetting it.
        assertEquals(1, player().currentTrackIndex);
    }

    @Test
    public void theTransportButtonsAndTheRepeatSettings() {
        Podcast26353 screen = openList();
        screen.findViewById(R.id.play).performClick();
        host.idle();
        assertTrue(player().isPlaying());
        assertEquals(0, player().currentTrackIndex);
        screen.findViewById(R.id.next).performClick();
        host.idle();
        assertEquals(1, player().currentTrackIndex);
        screen.findViewById(R.id.prev).performClick();
        host.idle();
        assertEquals(0, player().currentTrackIndex);
        screen.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(player().isPaused());
        screen.findViewById(R.id.stop).performClick();
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        // With no playlist in the service, next and prev still move the list's own playlist index,
        // from 0 to 1 and back.
        player().setPlaylist(null);
        screen.findViewById(R.id.next).performClick();
        assertEquals(1, playlistOf(screen).getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        assertEquals(0, playlistOf(screen).getCurrentIndex());
        player().setPlaylist(playlistOf(screen));

        Playlist.RepeatMode[] cycle = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        // Each tap moves one step along ONE_TRACK, ALL_TRACKS, OFF, stores the mode's name under
        // REPEAT_MODE in the SoundBoardActivity preferences file and shows the matching toast.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(cycle[i], player().getPlaylist().repeatMode);
            assertEquals(cycle[i].name(), screen.getSharedPreferences("com.GalviTia.Eric.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf(screen).repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", screen.getSharedPreferences("com.GalviTia.Eric.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        screen.findViewById(R.id.play).performClick();
        host.idle();
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // This seed shuffles the three tracks into the order 1, 0, 2.
        ReflectionHelpers.setField(playlistOf(screen), "shuffleSeed", 5L);
        // Starting from track 0 in the shuffled order 1, 0, 2, next lands on 2 and prev returns to
        // 0.
        screen.findViewById(R.id.next).performClick();
        host.idle();
        assertEquals(2, player().currentTrackIndex);
        screen.findViewById(R.id.prev).performClick();
        host.idle();
        assertEquals(0, player().currentTrackIndex);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // Turning shuffle off puts the service back on sequential order.
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, player().getPlaybackOrder());
    }

    @Test
    public void aTrackChangeLeavesOnlyTheNewRowPlaying() {
        Podcast26353 screen = openList();
        choose(screen, 0, 14);
        screen.findViewById(R.id.next).performClick();
        host.idle();
        choose(screen, 2, 14);
        // Only the row now playing shows a status; rows 0 and 1 are blank after the moves.
        assertEquals(Arrays.asList("", "", "Streaming"),
                Arrays.asList(rowStatus(screen, 0), rowStatus(screen, 1), rowStatus(screen, 2)));
    }

    @Test
    public void thePlayersBroadcastsReachTheList() {
        Podcast26353 screen = openList();
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        // Go to current track stays hidden until a track is current.
        assertFalse(options.findItem(R.id.goto_current_track).isVisible());
        // The server has no page for missing.mp3 and answers 404, so the title is expected to
        // begin with "Error: ".
        playlistOf(screen).getItem(2).uri = EpisodeServer.BASE + "missing.mp3";
        choose(screen, 2, 14);
        assertTrue(text(screen, R.id.track_title).startsWith("Error: "));
        choose(screen, 0, 14);
        assertEquals("Streaming", rowStatus(screen, 0));
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.goto_current_track).isVisible());
        idleFor(2000);
        choose(screen, 0, 16);
        // After two seconds of play, the pause shows "0:02", and the seek bar takes its maximum
        // from the registered 60000 ms duration.
        assertEquals("0:02", text(screen, R.id.time_current));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertEquals(2000, bar.getProgress(), 100);
    }

    @Test
    public void theEpisodePlaysByThePreferredMode() {
        Podcast26353 screen = openList();
        Podcast26353_Episode episode = openEpisode(screen, 0).get();
        episode.findViewById(R.id.play).performClick();
        host.idle();
        assertTrue(player().isPlaying() && player().isStreaming());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(0, cache().getProgress(uri(0)));

        Podcast26353_Episode second = openEpisode(screen, 1).get();
        ReflectionHelpers.setField(second, "playMode", PlayMode.DOWNLOAD);
        // Download mode plays a local cache file whose path has no registered info, so a provider
        // that answers any source with a 60-second track is set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        second.findViewById(R.id.play).performClick();
        host.idle();
        assertTrue(cache().isCached(uri(1)));
        assertTrue(player().isPlaying() && player().isPlayingFromCache());
        // The media player's data source is the cache file path rather than the URL, which shows
        // that playback came from the download.
        assertEquals(DataSource.toDataSource(cache().getFilePath(uri(1))), shadowOf((MediaPlayer) ReflectionHelpers.getField(player(), "player")).getDataSource());
        assertEquals(1, player().currentTrackIndex);
        second.findViewById(R.id.pause).performClick();
        host.idle();
        second.findViewById(R.id.play).performClick();
        host.idle();
        // Resuming a cached track shows "Playing", where a stream shows "Streaming".
        assertEquals("Playing", text(second, R.id.status_text));
        assertTrue(player().isPlayingFromCache());

        AudioItem file = playlistOf(screen).getItem(2);
        // A LIVE item is expected to stream when played from its episode screen.
        file.source = AudioItem.Source.LIVE;
        Podcast26353_Episode live = openEpisode(screen, 2).get();
        live.findViewById(R.id.play).performClick();
        host.idle();
        assertEquals(2, player().currentTrackIndex);
        assertTrue(player().isPlaying() && player().isStreaming());
        assertEquals("Streaming", text(live, R.id.status_text));

        file.source = AudioItem.Source.FILE;
        // A FILE item with a local path plays without streaming.
        file.uri = "/sdcard/Podcasts/episode3.mp3";
        Podcast26353_Episode third = openEpisode(screen, 2).get();
        third.findViewById(R.id.play).performClick();
        host.idle();
        assertEquals(2, player().currentTrackIndex);
        assertTrue(player().isPlaying() && !player().isStreaming());
    }

    @Test
    public void theEpisodesControlsAndSeekBar() {
        Podcast26353 screen = openList();
        Podcast26353_Episode episode = openEpisode(screen, 0).get();
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        bar.setMax(60000);
        bar.setProgress(3000);
        // Calling the listener with fromUser true before playback stores 3000 as the track's
        // progress and updates the time label; playing then starts from there.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        assertEquals(3000, cache().getProgress(uri(0)));
        assertEquals("0:03", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        host.idle();
        assertEquals(3000, player().getPosition(), 100);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        host.idle();
        assertEquals(20000, player().getPosition(), 100);
        // Rewind returns both the player position and the stored progress to 0.
        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.idle();
        assertEquals(0, player().getPosition(), 100);
        assertEquals(0, cache().getProgress(uri(0)));
        assertEquals("0:00", text(episode, R.id.time_current));

        ActivityController<Podcast26353_Episode> otherScreen = openEpisode(screen, 1);
        Podcast26353_Episode other = otherScreen.get();
        // This screen shows track 1 while track 0 plays, so its pause leaves the player playing.
        // Only the screen for the playing track pauses it, and that also marks the cache entry
        // PAUSED.
        other.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(player().isPlaying());
        episode.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(player().isPaused());
        assertEquals(CacheItem.CacheState.PAUSED, cache().getStatus(uri(0)));
        otherScreen.newIntent(new Intent().putExtra("TRACK_INDEX", 2));
        assertEquals("Episode 3: Questions", text(other, R.id.title_text));
        // Track 2 is not the track loaded in the player, so its status is blank and its time label
        // is still visible after 500 ms instead of blinking.
        assertEquals("", text(other, R.id.status_text));
        idleFor(500);
        assertEquals(View.VISIBLE, other.findViewById(R.id.time_current).getVisibility());
        shadowOf(episode).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }

    @Test
    public void theEpisodeFollowsThePlayer() {
        Podcast26353 screen = openList();
        Podcast26353_Episode episode = openEpisode(screen, 0).get();
        episode.findViewById(R.id.play).performClick();
        host.idle();
        // 1500 ms of play shows as "0:01", so the label counts whole seconds.
        idleFor(1500);
        assertEquals("0:01", text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        host.idle();
        assertEquals("Paused", text(episode, R.id.status_text));
        View time = episode.findViewById(R.id.time_current);
        // While paused, the time label toggles every 500 ms, first hidden and then shown.
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // A position broadcast naming the file moves the seek bar and also stores 42000 as that
        // file's progress.
        app.sendBroadcast(new Intent("com.GalviTia.Eric.broadcast.POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.GalviTia.Eric.extra.SEEK_POSITION", 42000).putExtra("com.GalviTia.Eric.extra.FILE", uri(0)));
        host.idle();
        assertEquals(42000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals(42000, cache().getProgress(uri(0)));

        // Episode 2's info gets a 1000 ms preparation delay, so after NEXT the screen shows
        // "Buffering…" until that second passes; the time label is visible again after the track
        // change.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(1)), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        app.startService(new Intent("com.GalviTia.Eric.audio.action.NEXT", null, app, AudioService.class));
        host.idle();
        assertEquals("Episode 2: The garden", text(episode, R.id.title_text));
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("Buffering…", text(episode, R.id.status_text));
        idleFor(1000);
        assertEquals("Streaming", text(episode, R.id.status_text));
        app.startService(new Intent("com.GalviTia.Eric.audio.action.STOP", null, app, AudioService.class));
        host.idle();
        // STOP resets the seek bar to 0 and brings the play button back.
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void bindingAdoptsOrLeavesTheServicesPlaylist() {
        Podcast26353 screen = openList();
        Playlist listPlaylist = playlistOf(screen);
        Podcast26353_Episode episode = openEpisode(screen, 0).get();
        // Opening an episode screen here leaves the service and the screen holding one playlist
        // object.
        assertSame(player().getPlaylist(), playlistOf(episode));

        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] { uri(2) },
                new String[] { "Other" }, new String[] { "" }, new String[] { "remote" }).build();
        // With the service forced to Playing on another playlist, binding does not replace that
        // playlist, and the new screen keeps its own.
        player().state = AudioService.PlaybackState.Playing;
        player().setPlaylist(other);
        Podcast26353_Episode second = openEpisode(screen, 1).get();
        assertSame(other, player().getPlaylist());
        assertNotSame(other, playlistOf(second));

        // Both the service and the other playlist are set to Stopped before the next open, and
        // after that open the service takes the list's playlist.
        player().state = AudioService.PlaybackState.Stopped;
        other.state = AudioService.PlaybackState.Stopped;
        Podcast26353_Episode third = openEpisode(screen, 2).get();
        assertSame(listPlaylist, player().getPlaylist());

        listPlaylist.setCurrentIndex(1);
        Podcast26353_PlaylistManager.setCurrentPlaylist(null);
        player().playerType = 2;
        // With no current playlist in the manager, an episode screen built without an intent takes
        // the service's playlist and shows its current track, episode 2, while the earlier screen
        // still shows episode 3.
        Podcast26353_Episode alone = Robolectric.buildActivity(Podcast26353_Episode.class).setup().get();
        host.idle();
        assertSame(listPlaylist, playlistOf(alone));
        assertEquals("Episode 2: The garden", text(alone, R.id.title_text));
        assertEquals("Episode 3: Questions", text(third, R.id.title_text));
    }

    @Test
    public void theServicesOwnRules() {
        Podcast26353 screen = openList();
        listen("com.GalviTia.Eric.broadcast.ERROR");
        player().setPlaylist(playlistOf(screen));
        // Index 7 is past the three tracks; after PREVIOUS the index is 0.
        app.startService(new Intent("com.GalviTia.Eric.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.GalviTia.Eric.extra.TRACK_INDEX", 7));
        host.idle();
        app.startService(new Intent("com.GalviTia.Eric.audio.action.PREVIOUS", null, app, AudioService.class));
        host.idle();
        assertEquals(0, player().currentTrackIndex);
        app.startService(new Intent("com.GalviTia.Eric.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.GalviTia.Eric.extra.TRACK_INDEX", 2));
        host.idle();
        // NEXT on the last track leaves the index at 2.
        app.startService(new Intent("com.GalviTia.Eric.audio.action.NEXT", null, app, AudioService.class));
        host.idle();
        assertEquals(2, player().currentTrackIndex);

        playlistOf(screen).repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Each 60000 ms wait passes the end of the track: ONE_TRACK replays track 2, ALL_TRACKS
        // wraps to track 0 (PREVIOUS from there wraps back to 2), and OFF stops playback.
        idleFor(60000);
        assertTrue(player().isPlaying());
        assertEquals(2, player().currentTrackIndex);
        playlistOf(screen).repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        idleFor(60000);
        assertEquals(0, player().currentTrackIndex);
        app.startService(new Intent("com.GalviTia.Eric.audio.action.PREVIOUS", null, app, AudioService.class));
        host.idle();
        assertEquals(2, player().currentTrackIndex);
        playlistOf(screen).repeatMode = Playlist.RepeatMode.OFF;
        idleFor(60000);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());

        // Opening track 1 now throws, so the service stops; by that point the heard list holds two
        // ERROR broadcasts over the whole test.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(1)), new java.io.IOException("cannot open"));
        app.startService(new Intent("com.GalviTia.Eric.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.GalviTia.Eric.extra.TRACK_INDEX", 1));
        host.idle();
        assertEquals(Arrays.asList("ERROR", "ERROR"), heard);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }
}
