/*
 * Shows one podcast episode from a playlist and drives its playback, streaming, download, cancel
 * and delete. The screen holds the title, an "x of y" track text, a relative publication date, the
 * description, a seek bar, Play/Pause buttons and a cache status line. onStart fetches the
 * playlist from Podcast26353_PlaylistManager, loads the displayed track, binds AudioService and
 * AudioCacheService and registers three broadcast receivers; onStop saves the cache, unbinds and
 * unregisters. The field trackIndex names the displayed item, which can differ from the track the
 * service plays, so most updates first check that the service is on this playlist and this track.
 * Commands go to the services by direct calls while bound, otherwise by explicit intents.
 */
package com.GalviTia.Eric;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The overrides further down give AndromoActivity fixed answers (a detail activity with a toolbar
 * and no custom window colour) and supply its layout, analytics label and parent class name array.
 */
public class Podcast26353_Episode extends AndromoActivity
{
    //<editor-fold desc="Internal Classes">
    /**
     * Handles the onClick event for the Play button.
     *
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        /**
         * Set on the Play button in onCreate and, while nothing is playing here, on the buttons
         * layout by updateButtons.
         */
        @Override
        public final void onClick(final View view)
        {
            // playMode is reloaded from PodcastPreferences in every onStart, so a click uses the
            // current default of streaming or downloading when the item is not cached.
            playWithMode(playMode);
        }
    }

    /**
     * Handles the onClick event for the Pause button.
     *
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        /**
         * Set on the Pause button in onCreate and, while this track plays, on the buttons layout
         * by updateButtons.
         */
        @Override
        public final void onClick(final View view)
        {
            // pausePlayback sends nothing unless the service is on this playlist and on the
            // displayed track, so a click while another episode plays has no effect.
            pausePlayback();
        }
    }

    /**
     * Receiver for audio related broadcast intents.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart and unregistered in onStop, so it only runs while the activity is
         * started; each branch compares the broadcast with the displayed item before touching the
         * UI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The STATE extra must name an AudioService.PlaybackState constant, since valueOf
            // throws IllegalArgumentException on any other name and NullPointerException on null.
            // The UI follows the state only when the player type is 2, the item is non-null, and
            // both the playlist's current index and current item match the displayed track;
            // otherwise the else branch resets progress and shows Play.
            if("com.GalviTia.Eric.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the new playback state.
                String state = intent.getStringExtra("com.GalviTia.Eric.extra.STATE");

                // Get the current player type.
                int type = intent.getIntExtra("com.GalviTia.Eric.extra.PLAYER_TYPE", 0);

                // Get the current item.
                AudioItem item = intent.getParcelableExtra("com.GalviTia.Eric.extra.CURRENT_ITEM");

                // Only update button state if this activity's playlist is in use.
                if(type == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
                {
                    // Update Play/Pause button visibility.
                    updateButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

                    // Handle specific states.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        // Re-reads duration and position from the service and, while playing,
                        // starts the one-second seekUpdater loop.
                        syncPlaybackUi();
                        stopBlinking();
                        // When the cache reports NONE for the file, as for an item that was never
                        // downloaded, the label falls back to PLAYING; otherwise the cache's own
                        // state, such as DOWNLOADED, is shown.
                        showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                    }
                    else if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused)
                    {
                        // The blinking elapsed time marks a paused position; stopBlinking in the
                        // other branches makes the text steadily visible again.
                        startBlinking();
                        showCacheState(CacheItem.CacheState.PAUSED);
                    }
                    else if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped)
                    {
                        // A stop puts the seek bar at 0 and the time text at 0:00; the position
                        // stored in the cache is not touched here.
                        resetProgress();
                        stopBlinking();
                        showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    }
                    else if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing)
                    {
                        // Blinking is stopped first so the time text stays visible while the item
                        // is prepared.
                        stopBlinking();
                        // Only show Buffering when the item is not already cached.
                        if(playlist != null)
                        {
                            // The guard above already tied the playlist's current index to
                            // trackIndex, so this is the item being prepared.
                            AudioItem toPlay = playlist.getItem(trackIndex);
                            if(toPlay != null && toPlay.isDownloadable())
                            {
                                boolean cached =
                                        audioCacheService != null && audioCacheService.isCached(toPlay.uri);
                                // A cached file plays from storage, so the status keeps what was
                                // shown before instead of switching to Buffering.
                                if(!cached)
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The "Go to current track" item is recomputed only on Playing; on this path
                    // the played index equals trackIndex, so the item ends up hidden.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        // Update "Go to current item"
                        updateGotoCurrentItem();
                    }
                }
                else
                {
                    // Some other playlist is playing or playlist is null or item is null.
                    resetProgress();
                    // Passing false shows Play and puts the play listener on the buttons layout,
                    // so a tap here starts the displayed track rather than pausing the other one.
                    updateButtons(false);
                    stopBlinking();
                }
            }
            else if("com.GalviTia.Eric.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates name their file in the FILE extra; isCurrentFile rejects null,
                // empty and other files, so another episode's progress never moves this seek bar.
                String filename = intent.getStringExtra("com.GalviTia.Eric.extra.FILE");
                if(isCurrentFile(filename))
                {
                    // The value goes through TimeFormatter.formatMillis, so it is on the seek
                    // bar's millisecond scale; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.GalviTia.Eric.extra.SEEK_POSITION", 0);
                    // getSeekBar finds the view again if onStop cleared the field.
                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    // Keep the cache in sync with the playback position.
                    if(audioCacheService != null)
                    {
                        // Storing every position lets applyCachedProgress and syncPlaybackUi put
                        // the bar back there when the episode is opened again.
                        audioCacheService.setProgress(filename, position);
                    }
                }
            }
            else if("com.GalviTia.Eric.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if("com.GalviTia.Eric.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local shadows the field, so the comparison reads the field through the
                // outer-class qualifier; a missing extra yields -1.
                int trackIndex = intent.getIntExtra("com.GalviTia.Eric.extra.TRACK_INDEX", -1);
                // When the service reports a track index other than the displayed one, that index
                // is loaded from this activity's playlist; which playlist the service is on is not
                // checked here.
                if(trackIndex != Podcast26353_Episode.this.trackIndex)
                {
                    // Track changed to some other track.
                    loadTrack(trackIndex);
                }
            }
            else if("com.GalviTia.Eric.broadcast.ERROR".equals(action))
            {
                // The ERROR label is shown only while the audio service is bound.
                if(audioService != null)
                {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receiver for downloader service broadcast intents.
     *
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Registered and unregistered together with the other receivers; every branch acts only
         * for the URL of the displayed item.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Both byte extras default to 0, so a broadcast without TOTAL_BYTES takes the
            // size-only branch below.
            if("com.GalviTia.Eric.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String from = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                // getCurrentFileUrl returns an empty string when nothing is displayed, and the
                // non-empty check keeps an empty FROM_URI from matching it.
                if(from != null && from.length() > 0 && from.equals(getCurrentFileUrl()))
                {
                    long progress = intent.getLongExtra("com.GalviTia.Eric.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.GalviTia.Eric.extra.TOTAL_BYTES", 0);

                    // With a known total, for example 250,000 of 1,000,000 bytes, the status shows
                    // both sizes and the bar is visible because progress is below max; with no
                    // total only the downloaded size is shown and the bar is left as it was.
                    if(total > 0)
                    {
                        // Show bytes downloaded, of total.
                        setStatusMessage(
                                TimeFormatter.formatByteProgress(context, progress,
                                        total,
                                        context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Show the progress bar.
                        setDownloadProgress(
                                TimeFormatter.toProgressValue(progress),
                                TimeFormatter.toProgressValue(total));
                    }
                    else
                    {
                        // Show bytes downloaded.
                        setStatusMessage(
                                TimeFormatter.formatByteSize(context, progress,
                                        context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Either way, refresh menu items.
                    updateMenuItems();
                }
            }
            else if("com.GalviTia.Eric.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // A cancelled download hides the bar, and updateMenuItems brings Download back and
                // hides Cancel Download.
                String from = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFileUrl()))
                {
                    showCacheState(CacheItem.CacheState.CANCELLED);

                    // Hide the progress bar.
                    hideDownloadProgress();

                    // Refresh menu items.
                    updateMenuItems();
                }
            }
            else if("com.GalviTia.Eric.FileDownloader.broadcast.ERROR".equals(action))
            {
                // The downloader's error broadcast names the file in FROM_URI, as its other
                // broadcasts do.
                String from = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFileUrl()))
                {
                    // A non-empty message is formatted into R.string.error_message; otherwise the
                    // generic ERROR label is shown.
                    String error = intent.getStringExtra("com.GalviTia.Eric.extra.ERROR_MESSAGE");
                    if(error != null && error.length() > 0)
                    {
                        // Show specific error when possible.
                        setStatusMessage(context.getString(R.string.error_message, error));
                    }
                    else
                    {
                        // Fall back to generic error.
                        showCacheState(CacheItem.CacheState.ERROR);
                    }

                    // Hide the progress bar.
                    hideDownloadProgress();

                    // Refresh menu items.
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcast intents.
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles cache service broadcasts. Most branches read the file from FROM_URI, while
         * STATUS_CHANGE and ERROR read it from FILE; each compares it with the displayed URL
         * first.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED counts only for the cache file this activity requests in cacheConnection and
            // saves in onStop; other caches are ignored.
            if("com.GalviTia.Eric.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheName = intent.getStringExtra("com.GalviTia.Eric.extra.FILENAME");
                if(cacheName != null && cacheName.equals("Podcast26353_cache.dat"))
                {
                    // Cache ready to use, update menu items.
                    updateMenuItems();
                }
            }
            else if("com.GalviTia.Eric.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String from = intent.getStringExtra("com.GalviTia.Eric.extra.FILE");
                if(from != null && from.length() > 0 && from.equals(getCurrentFileUrl()))
                {
                    // A null STATUS is ignored; a non-null value must name a CacheItem.CacheState
                    // constant, or valueOf throws IllegalArgumentException.
                    String status = intent.getStringExtra("com.GalviTia.Eric.extra.STATUS");
                    if(status != null)
                    {
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        showCacheState(cacheState);
                        updateMenuItems();
                    }
                }
            }
            else if("com.GalviTia.Eric.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // DOWNLOADING only refreshes the menu, which hides Download and, once the cache
                // state is DOWNLOADING, shows Cancel Download.
                String from = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFileUrl()))
                {
                    // Refresh menu items.
                    updateMenuItems();
                }
            }
            else if("com.GalviTia.Eric.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.GalviTia.Eric.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // ALREADY_IN_CACHE is handled like DOWNLOADED: the file is usable, so the bar is
                // hidden and the menu switches to Delete.
                String from = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFileUrl()))
                {
                    // Hide the progress bar.
                    hideDownloadProgress();

                    // Refresh menu items.
                    updateMenuItems();

                    // Check if autoplay flag has been set.
                    boolean autoPlay = intent.getBooleanExtra("com.GalviTia.Eric.extra.AUTOPLAY", false);

                    // Set cache status.
                    if(autoPlay)
                    {
                        // Show playing.
                        showCacheState(CacheItem.CacheState.PLAYING);
                        // With the audio service bound, updateCacheProgress stores its position
                        // together with PLAYING; unbound, only the status is stored.
                        updateCacheProgress(from, CacheItem.CacheState.PLAYING);

                        // Start playing.
                        Intent intentPlay = new Intent("com.GalviTia.Eric.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        // The play intent names the displayed track and player type 2, the value
                        // the STATE_CHANGED handler tests for.
                        intentPlay.putExtra("com.GalviTia.Eric.extra.TRACK_INDEX", trackIndex);
                        intentPlay.putExtra("com.GalviTia.Eric.extra.PLAYER_TYPE", 2);
                        // startAudioIntent also binds when the service is not bound, so the
                        // connection callback can sync the seek bar and buttons.
                        startAudioIntent(intentPlay);
                    }
                    else
                    {
                        // Show downloaded.
                        showCacheState(CacheItem.CacheState.DOWNLOADED);
                        // Without AUTOPLAY the item is only marked DOWNLOADED; playback waits for
                        // a Play tap.
                        updateCacheProgress(from, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if("com.GalviTia.Eric.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // This branch leaves the download progress bar as it is; the downloader's
                // CANCELLED branch is the one that hides it.
                String from = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFileUrl()))
                {
                    // The CANCELLED label stays until a later status or state broadcast replaces
                    // it.
                    showCacheState(CacheItem.CacheState.CANCELLED);

                    // Refresh menu items.
                    updateMenuItems();
                }
            }
            else if("com.GalviTia.Eric.AudioCache.broadcast.ERROR".equals(action))
            {
                // The cache's error broadcast names the file in the FILE extra rather than
                // FROM_URI.
                String from = intent.getStringExtra("com.GalviTia.Eric.extra.FILE");
                if(from != null && from.length() > 0 && from.equals(getCurrentFileUrl()))
                {
                    String error = intent.getStringExtra("com.GalviTia.Eric.extra.ERROR_MESSAGE");
                    if(error != null && error.length() > 0)
                    {
                        // Show specific error when possible.
                        setStatusMessage(context.getString(R.string.error_message, error));
                    }
                    else
                    {
                        // Fall back to generic error.
                        showCacheState(CacheItem.CacheState.ERROR);
                    }

                    // Refresh menu items.
                    updateMenuItems();
                }
            }
            else if("com.GalviTia.Eric.AudioCache.broadcast.DELETED".equals(action))
            {
                // A cached file was deleted - check if it's the current item.
                String from = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                // After a delete the status shows R.string.status_deleted, a long toast confirms
                // it, and 4,500 ms later the runnable below replaces the message with a state
                // label.
                if(from != null && from.length() > 0 && from.equals(getCurrentFileUrl()))
                {
                    // Refresh UI.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Reset status message after a delay.
                    if(uiHandler != null)
                    {
                        // Handler.postDelayed takes milliseconds, so the runnable runs 4.5 seconds
                        // later on the main thread that created uiHandler.
                        uiHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Set appropriate cache status based on current playback state.
                                if(audioService != null)
                                {
                                    // These checks read the service's overall state without
                                    // comparing its track with the displayed one.
                                    if(audioService.isPlaying())
                                    {
                                        showCacheState(CacheItem.CacheState.PLAYING);
                                    }
                                    else if(audioService.isPaused())
                                    {
                                        showCacheState(CacheItem.CacheState.PAUSED);
                                    }
                                    else if(audioCacheService != null)
                                    {
                                        // When the service is neither playing nor paused, the
                                        // cache status of the displayed URL decides the label,
                                        // NONE included.
                                        showCacheState(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                }
                                else if(audioCacheService != null)
                                {
                                    // Without a bound audio service the cache status alone decides
                                    // the label; with neither service bound the deletion message
                                    // stays.
                                    showCacheState(audioCacheService.getStatus(getCurrentFileUrl()));
                                }

                                // Update menu visibility.
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // Show toast.
                    Toast.makeText(Podcast26353_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Constants">
    /**
     * Context menu item IDs.
     *
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * IDs for the context menu items built in onCreateContextMenu; addMenuItemIfMissing uses them
     * to avoid duplicates and onContextItemSelected switches on them, so each must stay distinct.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;
    //</editor-fold>

    //<editor-fold desc="Fields">
    /**
     * The playlist this episode belongs to, or null if there is none.
     *
     */
    private Playlist playlist;

    /**
     * Visual setting for whether the activity
     * should display the Share action menu item.
     *
     */
    private boolean shareEnabled = true;

    /**
     * Visual setting for whether the activity
     * should display the download-related items in the context and action menus.
     *
     */
    private static boolean downloadEnabled = true;

    /**
     * Checks whether the parent activity can be reached.
     *
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    /**
     * Index of this activity within the parent activity class names, or -1.
     *
     */
    int parentClassIndex = -1;

    /**
     * Index of the current track.
     *
     */
    private int trackIndex = -1;

    /**
     * Default play mode (stream vs download) for this episode.
     *
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Handler for GUI events.
     *
     */
    private final Handler uiHandler = new Handler();

    /**
     * Reference to the activity's action bar Download menu item.
     *
     */
    private MenuItem downloadItem;

    /**
     * Reference to the activity's action bar Cancel Download menu item.
     *
     */
    private MenuItem cancelDownloadItem;

    /**
     * Reference to the activity's action bar Delete menu item.
     *
     */
    private MenuItem deleteItem;

    /**
     * Reference to the activity's action bar "Go to current track" menu item.
     *
     */
    private MenuItem gotoCurrentItem;
    //</editor-fold>

    //<editor-fold desc="Work variables">
    private int tintColor = 0xDFFFFFFF;
    /**
     * Background colour last received in onToolbarSwatchReady, applied to the music controls and
     * the episode header.
     */
    private int toolbarColor;
    /**
     * Single listener instances that updateButtons swaps onto the buttons layout, so a tap there
     * plays or pauses depending on which was set last.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    //</editor-fold>

    //<editor-fold desc="Controls">
    private ProgressBar downloadProgress;

    /**
     * Views are looked up on first use and kept; onStop clears statusText and seekBar, so those
     * two are found again after a restart.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;

    /**
     * The seek bar works in milliseconds: loadTrack sets its max to the duration in seconds times
     * 1000, and syncPlaybackUi replaces that with the service's duration.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    //</editor-fold>

    //<editor-fold desc="Service and broadcast receiver fields">
    /**
     * Audio service
     *
     */
    private AudioService audioService;
    /**
     * True only from an onServiceConnected that obtained a non-null service until
     * onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * Raised before bindService is called, so onStart does not bind a second time while a
     * connection is pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceStartRequested;
    /**
     * Connection to AudioService: it decides whose playlist the service keeps, then brings the
     * buttons, seek bar, menu and blink state up to date.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder; if its reference yields null, nothing is marked
            // bound and nothing else happens.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if(audioService != null)
            {
                serviceBound = true;

                // Update transport buttons and seek bar to reflect the live
                // playback state.
                syncPlaybackUi();

                // With a playlist of its own, this activity adopts the service's equal playlist,
                // leaves a busy foreign playlist alone, or installs its own playlist over an idle
                // or empty one.
                if(playlist != null)
                {
                    Playlist current = audioService.getPlaylist();
                    if(current != null && current.size() != 0)
                    {
                        // Replacing the field with the instance the service returned means
                        // getCurrentIndex and getCurrentItem below read that instance.
                        if(playlist.isSameAs(current))
                        {
                            // Same playlist is current - it's the one we need.
                            playlist = current;
                        }
                        else if(current.state == AudioService.PlaybackState.Preparing ||
                                current.state == AudioService.PlaybackState.Playing ||
                                current.state == AudioService.PlaybackState.Paused)
                        {
                            // Some other playlist is playing or is paused - do nothing.
                        }
                        else
                        {
                            // Some other playlist, but it's not playing.
                            audioService.setPlaylist(playlist);
                            // Sets player type 2, the value the STATE_CHANGED handler and the
                            // no-playlist branch below test for.
                            audioService.playerType = 2;
                        }
                    }
                    else
                    {
                        // The service has no playlist, so use ours.
                        audioService.setPlaylist(playlist);
                        // An empty service playlist is treated like a missing one: this playlist
                        // takes its place.
                        audioService.playerType = 2;
                    }

                    // Rebuilding the options menu reruns onPrepareOptionsMenu now that
                    // audioService is set, which decides the "Go to current track" item.
                    supportInvalidateOptionsMenu();

                    // If we are paused and the same item is paused, set the blink.
                    if(audioService != null)
                    {
                        // Connecting to a service that is paused on the displayed track restarts
                        // the blink that marks a paused position.
                        if(playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                            {
                                startBlinking();
                            }
                        }
                    }
                }
                else
                {
                    // No playlist was passed in with this activity.
                    // If there is a current playlist and it is the
                    // same as this activity's type of playlist,
                    // use it.

                    Playlist current = audioService.getPlaylist();
                    // Only a non-empty playlist with player type 2 is considered, and it is
                    // adopted when its className equals this class's name or this name contains
                    // its classNamePart.
                    if(current != null && current.size() > 0 && audioService.getPlayerType() == 2)
                    {
                        String activityClassName = Podcast26353_Episode.this.getClass().getName();
                        if(!activityClassName.equals(current.className) && !activityClassName.contains(current.classNamePart))
                        {
                            // Different podcast.
                        }
                        else
                        {
                            // Same podcast.
                            playlist = current;
                            // The service's current index becomes the displayed track, so the
                            // screen opens on what is playing.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Called when the service connection is lost; clearing the reference makes every null
            // check treat the service as unavailable.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Cache service
     *
     */
    private AudioCacheService audioCacheService;
    /**
     * Set on connection even when the service reference is null, so it records only that the
     * connection arrived.
     */
    private boolean cacheBound;
    /**
     * Same role as serviceStartRequested, for the cache binding.
     */
    private boolean cacheBindRequested;
    /**
     * Connection to AudioCacheService: it asks for this podcast's cache data, then shows the
     * displayed item's cache state, restores its saved position and refreshes the menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            if(audioCacheService != null)
            {
                // Signal request for this cache's data ...
                audioCacheService.requestCache("Podcast26353_cache.dat");

                // ... so that we can show the correct cache status.
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null)
                    {
                        // The displayed file's state is shown right away; a LOADED broadcast for
                        // this cache file refreshes the menu again.
                        refreshCacheState(item.uri);

                        // Restore the saved seek position, but only when the
                        // service is not playing this track.
                        boolean serviceOnThisTrack = false;
                        // When the service is already on this playlist and track, the live
                        // position from syncPlaybackUi is kept instead of being overwritten by the
                        // stored one.
                        if(audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex)
                        {
                            serviceOnThisTrack = true;
                        }
                        if(!serviceOnThisTrack)
                        {
                            applyCachedProgress(item.uri);
                        }
                    }

                    // Runs only when a playlist exists; without one the menu keeps what
                    // onPrepareOptionsMenu set.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // With the reference cleared, menu actions fall back to the DOWNLOAD and DELETE
            // intents, and cancel does nothing.
            cacheBound = false;
            audioCacheService = null;
        }
    };
    //</editor-fold>

    //<editor-fold desc="Broadcast receivers">
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, onStop unregisters and clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    //</editor-fold>

    //<editor-fold desc="Overrides">
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed label handed to the base class for analytics.
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same string array that onCreate searches to find parentClassIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent is delegated to the shared static checker with the "material"
        // argument.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        // finish() is requested before the base class handles back.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every item handled here returns true; unknown IDs go to the base class.
        switch(item.getItemId())
        {
            case R.id.preferences:
            {
                Intent intentPrefs = new Intent(this, PodcastPreferences.class);
                startActivity(intentPrefs);
                return true;
            }
            case R.id.share:
            {
                // For the purposes of sharing we want to omit the description,
                // just send a title, optional parenthesized list of author, summary and publication date,
                // and the enclosure URL.
                String name = "";
                // The activity title is shared only when there is no playlist; with a playlist but
                // no item at trackIndex the shared name stays empty.
                String activityTitle = Podcast26353_Episode.this.getTitle().toString();
                if(playlist != null)
                {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if(episode != null)
                    {
                        String title = episode.title;
                        String author = episode.author;
                        String summary = episode.summary;
                        String pubDate = episode.pubDate;
                        // Each part counts only when non-null and non-empty, and any present part
                        // opens a parenthesised suffix after the title.
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSummary = summary != null && summary.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if(hasAuthor || hasSummary || hasDate)
                        {
                            title += " (";

                            // Example: title "T" with author "A", summary "S" and a parseable date
                            // gives "T (A, S, <date>)"; summary and date without an author give "T
                            // (S, <date>)".
                            if(hasAuthor)
                            {
                                title += author;

                                if(hasSummary)
                                {
                                    title += ", " + summary;
                                }
                                if(hasDate)
                                {
                                    Date publicationDate = DateParser.parse(pubDate);
                                    if(publicationDate != null)
                                    {
                                        // The date is formatted with FORMAT_SHOW_DATE and
                                        // FORMAT_ABBREV_ALL; a pubDate that DateParser cannot
                                        // parse adds nothing, so the suffix then ends without a
                                        // date.
                                        title += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasSummary)
                            {
                                title += summary;

                                if(hasDate)
                                {
                                    Date publicationDate = DateParser.parse(pubDate);
                                    if(publicationDate != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasDate)
                            {
                                Date publicationDate = DateParser.parse(pubDate);
                                if(publicationDate != null)
                                {
                                    // The date is the only part here, so no comma precedes it; if
                                    // it cannot be parsed the suffix is just "()".
                                    title += DateUtils.formatDateTime(this, publicationDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }
                        // The enclosure URI follows the title after one space, for example "T (A)
                        // " followed by the URI.
                        name = title + " ";
                        name += episode.uri;
                    }
                }
                else
                {
                    name = activityTitle;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The composed name is formatted into R.string.listening_to and sent as plain text
                // with ACTION_SEND.
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(sendIntent);
                return true;
            }
            // Rewind needs only that the service is on this playlist, not on the displayed track:
            // it seeks the service's track to 0 and clears the stored position of the playlist's
            // current item, while the seek bar here resets only when that track is the displayed
            // one.
            case R.id.rewind:
            {
                // Rewind.
                if(isPlayingPlaylist())
                {
                    audioService.seekTo(0);

                    // Reset cache progress too.
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem toRewind = playlist.getCurrentItem();
                        if(toRewind != null)
                        {
                            audioCacheService.setProgress(toRewind.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case R.id.goto_current_track:
            {
                if(playlist != null)
                {
                    // A current index of -1 means the playlist has no current track, which is
                    // reported with a toast.
                    int playlistIndex = playlist.getCurrentIndex();
                    if(playlistIndex != -1)
                    {
                        // Load the current track.
                        loadTrack(playlistIndex);
                    }
                    else
                    {
                        // No current track.
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // No playlist.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.download:
            {
                // Bound: a direct call whose third argument false matches the AUTOPLAY false of
                // the fallback; unbound: an explicit DOWNLOAD intent starts the cache service with
                // the URL.
                if(audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUrl(), false, false);
                }
                else
                {
                    Intent intentDownload = new Intent("com.GalviTia.Eric.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intentDownload.putExtra("com.GalviTia.Eric.extra.FROM_URI", getCurrentFileUrl());
                    intentDownload.putExtra("com.GalviTia.Eric.extra.AUTOPLAY", false);
                    startService(intentDownload);
                }
                return true;
            }
            case R.id.cancel_download:
            {
                // Cancel has no intent fallback, so without a bound cache service the tap does
                // nothing.
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            case R.id.delete:
            {
                // Bound: a direct delete; unbound: a DELETE intent. The cache receiver's DELETED
                // branch updates the status when that broadcast arrives.
                if(audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                }
                else
                {
                    Intent intentDelete = new Intent("com.GalviTia.Eric.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intentDelete.putExtra("com.GalviTia.Eric.extra.FROM_URI", getCurrentFileUrl());
                    startService(intentDelete);
                }
                return true;
            }
            case R.id.stop:
            {
                // Stop is sent as an intent, and only while the service holds this playlist,
                // whichever of its tracks it is on.
                if(isPlayingPlaylist())
                {
                    Intent intentStop = new Intent("com.GalviTia.Eric.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intentStop);
                }
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item references are kept so onPrepareOptionsMenu, updateMenuItems and
        // updateGotoCurrentItem can change visibility later; they stay null until this runs, and
        // every use checks for null.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get link to current item menu item so that its visibility can be controlled.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        // Get links to download, cancel download, and delete menu items so that their visibility can be controlled.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // shareEnabled either removes Share or forces it onto the action bar with the share icon.
        if(!shareEnabled)
        {
            // Remove Share item.
            menu.removeItem(R.id.share);
        }
        else
        {
            // Show the Share item directly on the action bar.
            MenuItem share = menu.findItem(R.id.share);
            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        // Hands the inflated menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go To Current Track works when playing the same playlist and has a non-null current index.
        if(gotoCurrentItem != null)
        {
            // Example: the service plays index 3 of this playlist; showing track 5 makes the item
            // visible, showing track 3 hides it, and a current index of -1 hides it.
            if(playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean playingPlaylist = playlist.isSameAs(currentPlaylist);
                int playlistIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(playingPlaylist && playlistIndex != -1 && playlistIndex != trackIndex);
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Update download-related items.
        if(downloadEnabled && audioCacheService != null && playlist != null)
        {
            // The download items show only with downloading enabled, a bound cache and a playlist;
            // otherwise the else branch hides all three.
            boolean isNew = false;
            String url = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);
            // isNew is true only for a downloadable item not yet in the cache. The download and
            // cancel items below require it.
            if(item != null && item.isDownloadable() && !audioCacheService.isCached(url))
            {
                // This item is not cached yet.
                isNew = true;
            }

            // Update download menu item visibility.
            if(downloadItem != null)
            {
                // Download needs an uncached downloadable item whose cache state is not QUEUED,
                // DOWNLOADING, DOWNLOADED or PLAYING.
                downloadItem.setVisible(isNew && canDownload(url));
            }

            // Update cancel download menu item visibility.
            if(cancelDownloadItem != null)
            {
                // Here Cancel Download shows for QUEUED as well as DOWNLOADING.
                cancelDownloadItem.setVisible(isNew && isQueuedOrDownloading(url));
            }

            // Update delete menu item visibility.
            if(deleteItem != null)
            {
                // Delete depends only on whether the file is cached, whether or not the item is
                // downloadable.
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFileUrl()));
            }
        }
        else
        {
            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Built on a long press of the Play, Pause or buttons layout views registered in onCreate;
        // the header is always set, and the items depend on cache and playback state.
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a cache service or a playlist the menu has only its header.
            if(audioCacheService == null || playlist == null)
            {
                return;
            }

            AudioItem item = playlist.getItem(trackIndex);
            // An uncached downloadable item gets download, cancel, stream, pause and stop choices;
            // any other item gets play, pause and stop.
            if(item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentFileUrl()))
            {
                if(downloadEnabled && canDownload(getCurrentFileUrl()))
                {
                    // Download and Play and plain Download appear together, both gated by
                    // downloadEnabled and canDownload.
                    addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFileUrl()))
                {
                    // Shown while the cache state is QUEUED or DOWNLOADING.
                    addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                String url = getCurrentFileUrl();
                CacheItem.CacheState cacheState;
                if(audioCacheService != null)
                {
                    cacheState = audioCacheService.getStatus(url);
                    // Stream is offered only when the cache state is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED; NONE or QUEUED, for example,
                    // allow it.
                    canStream = cacheState != CacheItem.CacheState.STREAMING &&
                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                            cacheState != CacheItem.CacheState.PLAYING &&
                            cacheState != CacheItem.CacheState.PAUSED;
                }

                // Show Stream if supported.
                if(canStream)
                {
                    addMenuItemIfMissing(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Show Pause if playing.
                if(isCurrentTrackActive() && audioService.isPlaying())
                {
                    // isCurrentTrackActive is false when audioService is null, so the && stops
                    // before audioService is dereferenced.
                    addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                // Show Stop if playing or paused.
                if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    // Stop needs the displayed track to be the service's track, either playing or
                    // paused.
                    addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Can play.
                if(audioService != null)
                {
                    // Show Play if not already playing.
                    if(!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        // Play is offered unless the displayed track is the one playing, so a
                        // paused displayed track gets both Play and Stop.
                        addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    // Show Pause if playing.
                    if(isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    // Show Stop if playing or paused.
                    if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // audioService is null here, so isCurrentTrackActive is false and the || stops
                    // at once: Play is added without calling the service.
                    if(!isCurrentTrackActive() || !audioService.isPlaying())
                    {
                        addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }

            // Show Rewind if rewindable.
            if(seekBar != null && seekBar.getProgress() > 0)
            {
                // Rewind appears whenever the seek bar shows a position above 0, including a
                // restored cached position.
                addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Show Delete if the file is in the cache.
            if(audioCacheService.isCached(getCurrentFileUrl()))
            {
                // The early return above guarantees the cache service is bound here.
                addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handles the IDs added in onCreateContextMenu; anything else goes to the base class.
        switch(item.getItemId())
        {
            case MENU_PLAY:
            {
                // Uses the preferred playMode, unlike Stream, which always passes STREAM.
                playWithMode(playMode);
                return true;
            }
            case MENU_PAUSE:
            {
                // Only pause this track if it is the active one.
                if(isCurrentTrackActive())
                {
                    // pausePlayback repeats this same check before sending anything.
                    pausePlayback();
                }
                return true;
            }
            case MENU_STOP:
            {
                if(isPlayingPlaylist())
                {
                    Intent intentStop = new Intent("com.GalviTia.Eric.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intentStop);
                }
                return true;
            }
            case MENU_REWIND:
            {
                // Rewind.
                if(isPlayingPlaylist())
                {
                    // Same rewind as the options menu: it acts on the service's track of this
                    // playlist, not necessarily the displayed one.
                    audioService.seekTo(0);

                    // Reset cache progress too.
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem toRewind = playlist.getCurrentItem();
                        if(toRewind != null)
                        {
                            audioCacheService.setProgress(toRewind.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case MENU_DOWNLOAD_AND_PLAY:
            {
                if(audioCacheService != null)
                {
                    // Third argument true, matching the AUTOPLAY true of the fallback; the cache
                    // receiver starts playback of the displayed track when a DOWNLOADED broadcast
                    // carries AUTOPLAY true.
                    audioCacheService.download(getCurrentFileUrl(), false, true);
                }
                else
                {
                    Intent intentDownload = new Intent("com.GalviTia.Eric.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intentDownload.putExtra("com.GalviTia.Eric.extra.FROM_URI", getCurrentFileUrl());
                    intentDownload.putExtra("com.GalviTia.Eric.extra.AUTOPLAY", true);
                    startService(intentDownload);
                }
                return true;
            }
            case MENU_DOWNLOAD:
            {
                if(audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUrl(), false, false);
                }
                else
                {
                    Intent intentDownload = new Intent("com.GalviTia.Eric.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intentDownload.putExtra("com.GalviTia.Eric.extra.FROM_URI", getCurrentFileUrl());
                    intentDownload.putExtra("com.GalviTia.Eric.extra.AUTOPLAY", false);
                    startService(intentDownload);
                }
                return true;
            }
            case MENU_CANCEL_DOWNLOAD:
            {
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            case MENU_STREAM:
            {
                // Streams even when the default mode is download; playWithMode still plays a
                // cached copy when one exists.
                playWithMode(PlayMode.STREAM);
                return true;
            }
            case MENU_DELETE:
            {
                if(audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                }
                else
                {
                    Intent intentDelete = new Intent("com.GalviTia.Eric.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intentDelete.putExtra("com.GalviTia.Eric.extra.FROM_URI", getCurrentFileUrl());
                    startService(intentDelete);
                }
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Only the displayed track index is saved; the playlist comes back from
     * Podcast26353_PlaylistManager in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the index of the track that was left open,
        // so we can re-display it when we go back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        // Supplies the episode layout to the base class.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the title.
        setToolbarTitle(R.string.Podcast26353_activity_title);

        // Assign button listeners.
        if(playButton == null)
        {
            // Each view is found only if not already held; a found button gets its click listener
            // and is registered so that a long press opens the context menu.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(playListener);
            this.registerForContextMenu(playButton);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            this.registerForContextMenu(pauseButton);
        }
        if(buttonsLayout == null)
        {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if(buttonsLayout != null)
        {
            // A long press on the layout around the buttons opens the same context menu.
            this.registerForContextMenu(buttonsLayout);
        }

        // Find this activity's index within the parent class names.
        if(parentClassIndex == -1)
        {
            // The labelled break leaves both loops at the first match. Each entry is prefixed with
            // the package name before comparing: under package "com.GalviTia.Eric", an entry
            // "Podcast26353" matches. No match leaves -1.
            int[] arrayIds = {R.array.activity_000_classes};
            int foundIndex = -1;
            search:
            for(int id : arrayIds)
            {
                String[] classNames = getResources().getStringArray(id);
                String packagePrefix = getPackageName() + ".";
                int index = 0;
                for(String className : classNames)
                {
                    if("com.GalviTia.Eric.Podcast26353".equals(packagePrefix + className))
                    {
                        foundIndex = index;
                        break search;
                    }
                    index++;
                }
            }
            // Stays -1 when nothing matches; loadTrack passes the result to ActivityNames.getName.
            parentClassIndex = foundIndex;
        }

        // Get state we have access to before onStart().
        if(savedInstanceState != null)
        {
            // Get the track.
            trackIndex = savedInstanceState.getInt("Track");
            // Bundle.getInt returns 0 for a missing key, but onSaveInstanceState always writes
            // "Track". The index is loaded here only if playlist is already set; otherwise onStart
            // loads it once it has fetched the playlist.
            if(playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        // No track restored yet, so take it from the intent.
        if(playlist != null && trackIndex == -1)
        {
            // Get source intent.
            Intent sourceIntent = getIntent();
            if(sourceIntent != null)
            {
                // Get track index.
                int index = sourceIntent.getIntExtra("TRACK_INDEX", -1);
                // The playlist is replaced with the manager's current one before the index from
                // the intent is loaded.
                playlist = Podcast26353_PlaylistManager.getCurrentPlaylist();

                loadTrack(index);
            }
        }

        findViewById(R.id.contentAdLayout);
        PreferenceUtils.init();

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor derive the tint from the toolbar theme attribute.
        applyToolbarColor(-1);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            // Replacing the stored intent makes later getIntent calls, such as the one in onStart,
            // see the new TRACK_INDEX.
            setIntent(intent);

            Playlist current = Podcast26353_PlaylistManager.getCurrentPlaylist();
            // A null manager playlist keeps the old one.
            if(current != null)
            {
                playlist = current;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // -1, the default for a missing extra, keeps the displayed track.
            if(index != -1)
            {
                loadTrack(index);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if(playlist == null)
        {
            playlist = Podcast26353_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast26353_PlaylistManager.getCurrentPlaylist();
        }

        if(playlist != null)
        {
            // A track already displayed or restored wins over the intent's TRACK_INDEX, so coming
            // back to the screen keeps the episode that was shown.
            if(trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent sourceIntent = getIntent();
                if(sourceIntent != null)
                {
                    int index = sourceIntent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1)
                    {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service.
        if(!serviceBound && !serviceStartRequested)
        {
            // The flag goes up before bindService so a second onStart before the connection
            // arrives does not bind again; BIND_AUTO_CREATE creates the service when it is not
            // running.
            serviceStartRequested = true;
            Intent intentStart = new Intent("com.GalviTia.Eric.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The bind intent carries the START action and player type 2.
            intentStart.putExtra("com.GalviTia.Eric.extra.PLAYER_TYPE", 2);
            bindService(intentStart, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service.
        if(!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            // Same pattern for the cache service, with its own START action.
            bindService(new Intent("com.GalviTia.Eric.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers.
        if(audioReceiver == null)
        {
            // Each filter lists the actions its receiver handles and adds CATEGORY_DEFAULT; the
            // receiver then dispatches on the action string.
            IntentFilter filter = new IntentFilter("com.GalviTia.Eric.broadcast.STATE_CHANGED");
            filter.addAction("com.GalviTia.Eric.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.GalviTia.Eric.broadcast.POSITION_CHANGED");
            filter.addAction("com.GalviTia.Eric.broadcast.TRACK_CHANGED");
            filter.addAction("com.GalviTia.Eric.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.GalviTia.Eric.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.GalviTia.Eric.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.GalviTia.Eric.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.GalviTia.Eric.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if(cacheReceiver == null)
        {
            // This filter covers every action the AudioCacheServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.GalviTia.Eric.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.GalviTia.Eric.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.GalviTia.Eric.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.GalviTia.Eric.AudioCache.broadcast.DELETED");
            filter.addAction("com.GalviTia.Eric.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.GalviTia.Eric.AudioCache.broadcast.ERROR");
            filter.addAction("com.GalviTia.Eric.AudioCache.broadcast.LOADED");
            filter.addAction("com.GalviTia.Eric.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null)
            {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Until onServiceConnected sets audioService this only finds the seek bar again; the
        // connection callback calls it once more.
        syncPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // The cache is saved before the unbinding below clears audioCacheService; when it is
        // already gone, a SAVE_CACHE intent carries the file name instead.
        super.onStop();

        // Save the cache.
        if(audioCacheService != null)
        {
            audioCacheService.saveCache("Podcast26353_cache.dat");
        }
        else
        {
            Intent intentSave = new Intent("com.GalviTia.Eric.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intentSave.putExtra("com.GalviTia.Eric.extra.FILENAME", "Podcast26353_cache.dat");
            startService(intentSave);
        }

        // Unbind services, also when the connection has not arrived yet.
        if(serviceBound || serviceStartRequested)
        {
            // The references are cleared right away because an explicit unbind brings no
            // onServiceDisconnected; clearing both flags lets the next onStart bind afresh.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }
        if(cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers.
        if(audioReceiver != null)
        {
            // Unregistering here pairs with the registration in onStart, so each start registers
            // each receiver once.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these forces a fresh lookup next time; the other held views, such as
        // timeCurrentText, are kept.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleTextColor)
    {
        // -1 means no swatch colour, so the backgrounds stay unchanged while the tint is still
        // applied.
        if(bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if(episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // A titleTextColor of -1 makes the tint fall back to the toolbar theme.
        applyToolbarColor(titleTextColor);
    }
    //</editor-fold>

    //<editor-fold desc="Get and set control contents">
    /**
     * Gets the SeekBar control from its ID.
     *
     */
    private SeekBar getSeekBar()
    {
        // Looks the view up only while the field is null, for example after onStop cleared it.
        if(this.seekBar == null)
        {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Gets the URL of the displayed track,
     * or the empty string if there is no such item.
     *
     */
    private String getCurrentFileUrl()
    {
        // The empty string stands for "no item"; isCurrentFile and the receivers reject empty
        // names, so it never matches a broadcast.
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Gets the current cache status of the specified filename,
     * or <tt>fallback</tt> if the status is NONE or the cache is unavailable.
     *
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallback)
    {
        // Example: a file the cache marks DOWNLOADED returns DOWNLOADED; a file marked NONE, or
        // any file while the cache service is unbound, returns the fallback.
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if(audioCacheService != null)
        {
            status = audioCacheService.getStatus(filename);
        }
        if(status == CacheItem.CacheState.NONE)
        {
            return fallback;
        }
        return status;
    }

    /**
     * Tints the view icons with the specified color and updates the
     * currently-tracked value.
     *
     */
    private void applyToolbarColor(int titleTextColor)
    {
        if(titleTextColor == -1)
        {
            // No color given; derive it from the toolbar theme.
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // An attribute that does not resolve gives 0, and tintColor then keeps its previous
            // value, at first the field's initial value.
            if(resId != 0)
            {
                int resolvedColor = ThemeUtils.resolveStyleColor(this, resId);
                tintColor = ThemeUtils.toTintColor(resolvedColor);
            }
        }
        else
        {
            // An explicit colour is used as it is.
            tintColor = titleTextColor;
        }

        // SRC_IN keeps each icon's shape and replaces its colour with the tint; the play and pause
        // icons and the five text views all get the same colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if(textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if(textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if(textView != null)
        {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Gets the current seek position as an int.
     *
     */
    private int getSeekPosition()
    {
        // Returns 0 when the seek bar cannot be found, so the play intents then send SEEK_TO 0.
        int seekPosition = 0;
        if(getSeekBar() != null)
        {
            seekPosition = seekBar.getProgress();
        }

        return seekPosition;
    }

    /**
     * Shows the given cache status in the status text.
     * STOPPED and READY clear the text.
     *
     */
    private void showCacheState(CacheItem.CacheState status)
    {
        // Refresh UI
        if(statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if(statusText != null)
        {
            // STOPPED and READY clear the text; every other state shows the label from getLabel.
            if(status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Stores the cache status and, when the audio service is bound,
     * the playback position of the given file.
     * <p/>
     * Does nothing if the file, the cache service or the playlist is missing.
     *
     */
    private void updateCacheProgress(String file, CacheItem.CacheState status)
    {
        // Needs a non-null file, a bound cache and a playlist, otherwise nothing is stored.
        if(file != null && audioCacheService != null && playlist != null)
        {
            int progress = -1;

            // If we're using AudioService, get its progress.
            // If we're not, leave at -1.
            if(audioService != null)
            {
                // The service's current position is stored against the given file; a value of -1,
                // from the service or from the unbound default, stores only the status.
                progress = audioService.getPosition();
            }

            // If we got a progress, set both.
            if(progress != -1)
            {
                audioCacheService.setProgressStatus(file, progress, status);
            }
            else
            {
                // We didn't get a progress, set only the status.
                audioCacheService.setStatus(file, status);
            }
        }
    }

    /**
     * Sets the download progress bar and shows it while the download is incomplete.
     *
     */
    private void setDownloadProgress(int progress, int max)
    {
        // Example: progress 300 with max 1000 shows the bar at 30%; progress equal to max hides
        // it, so a finished download needs no separate hide call.
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if(downloadProgress != null)
        {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the download progress bar.
     *
     */
    private void hideDownloadProgress()
    {
        // The view is found once and kept, as in setDownloadProgress.
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if(downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a context menu item unless one with the same ID exists.
     *
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes)
    {
        // Menu.add does not check for duplicates, so this keeps one item per ID, each with group 0
        // and order 0.
        if(menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, titleRes);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Set layout">
    /**
     * Sets the currently-displayed track, by setting the title
     * and other text values to the playlist item, etc.
     *
     */
    private void loadTrack(int index)
    {
        // Nothing changes when playlist is null or has no item at index.
        if(playlist != null)
        {
            AudioItem toLoad = playlist.getItem(index);

            // trackIndex is set before anything else because every helper below reads the
            // displayed item through it.
            if(toLoad != null)
            {
                // Set current track index.
                trackIndex = index;

                // Read values from item.
                String title = toLoad.title;
                String description = toLoad.description;
                String pubDate = toLoad.pubDate;
                int duration = toLoad.duration;

                // Set pubDate
                String date = "";
                // A null or empty pubDate leaves date empty, which hides the date view below; a
                // pubDate that DateParser cannot parse is shown as raw text.
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                Date publicationDate;
                if(hasDate)
                {
                    // Convert to Date object, then get time in milliseconds.
                    publicationDate = DateParser.parse(pubDate);
                    Date now = new Date();
                    if(publicationDate != null)
                    {
                        long time = publicationDate.getTime();
                        // getRelativeTimeSpanString measures from now with minute resolution and
                        // abbreviated units and month, so the date reads as a relative span.
                        date = DateUtils.getRelativeTimeSpanString(time,
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        // Couldn't convert.
                        date = pubDate;
                    }
                }

                // Set title.
                TextView textView = (TextView) findViewById(R.id.title_text);
                if(textView != null)
                {
                    textView.setText(title);
                }

                // Set track text.
                boolean hasTrackNumber = trackIndex != -1 && playlist != null;
                // The track text is 1-based: trackIndex 0 in a 12-item playlist fills
                // R.string.x_of_y with 1 and 12.
                String trackText = "";
                if(hasTrackNumber)
                {
                    trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                }
                textView = (TextView) findViewById(R.id.track_text);
                if(hasTrackNumber)
                {
                    if(textView != null)
                    {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set date text.
                if(date != null && date.length() > 0)
                {
                    textView = (TextView) findViewById(R.id.date_text);
                    if(textView != null)
                    {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    textView = (TextView) findViewById(R.id.date_text);
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set description if available, or no-description text otherwise.
                textView = (TextView) findViewById(R.id.description_text);
                if(textView != null)
                {
                    // An empty description is shown as it is; only null gets
                    // R.string.no_description.
                    if(description != null)
                    {
                        textView.setText(description);
                    }
                    else
                    {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                // Set artist.
                String artistText = "";

                // artistText is empty here, so the else branch hides the heading, line and text.
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                if(artistText.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Update cache status and restore the saved position.
                refreshCacheState(toLoad.uri);
                // The cached position is shown first; the service-state block below may replace it
                // with the live position through syncPlaybackUi.
                applyCachedProgress(toLoad.uri);

                // Set seek bar max to duration.
                if(duration > 0)
                {
                    // Seek bar max and total time text.
                    setTotalTimeText(TimeFormatter.formatSeconds(duration));
                    // The duration is in seconds: 95 seconds gives a max of 95,000 on the
                    // millisecond seek bar. A duration of 0 or less leaves max and total time as
                    // they were, and a duration above 2,147,483 seconds does not fit the int
                    // product.
                    if(getSeekBar() != null)
                    {
                        seekBar.setMax(duration * 1000);
                    }
                }

                // Update "Go to current item".
                updateGotoCurrentItem();

                // Set visibility for download-related items.
                updateMenuItems();

                // Mirrors the STATE_CHANGED handling, but it reads the service's overall state.
                // Only a pause of this very track shows as Paused.
                if(audioService != null)
                {
                    // isPlaying is service-wide; in the Playing branch syncPlaybackUi then limits
                    // Pause to this track.
                    updateButtons(audioService.isPlaying());

                    AudioService.PlaybackState currentState = audioService.getState();
                    if(currentState == AudioService.PlaybackState.Playing)
                    {
                        syncPlaybackUi();
                        stopBlinking();
                        showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                    }
                    else if(currentState == AudioService.PlaybackState.Paused && isCurrentTrackActive())
                    {
                        startBlinking();
                        showCacheState(CacheItem.CacheState.PAUSED);
                    }
                    else if(currentState == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped clears the bar even if a cached position was just applied above.
                        resetProgress();
                        stopBlinking();
                        showCacheState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    }
                    else if(currentState == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();
                        // Only show Buffering when the item is not already cached.
                        if(playlist != null)
                        {
                            AudioItem toPlay = playlist.getItem(trackIndex);
                            if(toPlay != null && toPlay.isDownloadable())
                            {
                                boolean cached = false;
                                if(audioCacheService != null)
                                {
                                    cached = audioCacheService.isCached(toPlay.uri);
                                }
                                if(!cached)
                                {
                                    // Shown only for a downloadable item not yet cached, as in the
                                    // STATE_CHANGED handler.
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String podcastName = ActivityNames.getName(this, parentClassIndex);
                podcastName = "Podcast (" + podcastName + ")";
            }
        }
    }

    /**
     * Starts an intent via both startService() and (if necessary) bindService().
     *
     */
    private void startAudioIntent(Intent startIntent)
    {
        // startService keeps the service running on its own, independent of this activity's
        // binding.
        startService(startIntent);
        if(!serviceBound)
        {
            // Bound: the UI syncs now; not bound: onServiceConnected syncs it once the bind
            // completes.
            serviceStartRequested = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            syncPlaybackUi();
        }
    }

    /**
     * Updates the status message display.
     *
     */
    private void setStatusMessage(String message)
    {
        if(statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if(statusText != null)
        {
            statusText.setText(message);
        }
    }

    /**
     * Updates the visibility of the Download, Cancel Download and Delete
     * options menu items for the current item, and refreshes the options
     * menu if any of them changed.
     *
     */
    private void updateMenuItems()
    {
        // Visibility is written only when it differs, and the options menu is invalidated only
        // then; calling this twice with unchanged state rebuilds nothing.
        boolean refreshOptions = false;

        if(audioCacheService != null && playlist != null)
        {
            String url = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);

            // Download item visibility is controlled by whether this is a downloadable item or not,
            // and whether it has been downloaded or not.
            boolean isNew = item != null && item.isDownloadable() && !audioCacheService.isCached(url);

            // Update download menu item visibility.
            if(downloadItem != null)
            {
                // Same rule as onPrepareOptionsMenu: uncached, downloadable, and not QUEUED,
                // DOWNLOADING, DOWNLOADED or PLAYING.
                boolean canStartDownload = isNew && canDownload(url);
                if(downloadItem.isVisible() != canStartDownload)
                {
                    downloadItem.setVisible(canStartDownload);
                    refreshOptions = true;
                }
            }

            // Update cancel download menu item visibility.
            if(cancelDownloadItem != null)
            {
                // Here Cancel Download shows only for DOWNLOADING, not QUEUED.
                boolean isDownloading = isNew && audioCacheService != null && audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
                if(cancelDownloadItem.isVisible() != isDownloading)
                {
                    cancelDownloadItem.setVisible(isDownloading);
                    refreshOptions = true;
                }
            }

            // Update delete menu item visibility.
            if(deleteItem != null)
            {
                // Delete follows the cached flag alone.
                boolean isCached = audioCacheService.isCached(getCurrentFileUrl());
                if(deleteItem.isVisible() != isCached)
                {
                    deleteItem.setVisible(isCached);
                    refreshOptions = true;
                }
            }
        }
        else
        {
            // No playlist or cache.
            if(downloadItem != null && downloadItem.isVisible())
            {
                // Without a playlist or cache service all three items are hidden, and any change
                // triggers one refresh at the end.
                downloadItem.setVisible(false);
                refreshOptions = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                refreshOptions = true;
            }
            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                refreshOptions = true;
            }
        }

        if(refreshOptions)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the <tt>text</tt> of the current time TextView,
     * by reference to the Text View's ID once
     * and then maintaining a field pointer.
     *
     */
    private void setCurrentTimeText(String text)
    {
        if(timeCurrentText == null)
        {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentText != null)
        {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Sets the <tt>text</tt> of the total time TextView,
     * by reference to the Text View's ID once
     * and then maintaining a field pointer.
     *
     */
    private void setTotalTimeText(String text)
    {
        if(timeTotalText == null)
        {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if(timeTotalText != null)
        {
            timeTotalText.setText(text);
        }
    }

    /**
     * Resets the position marker to 0 and the time text to 0:00.
     *
     */
    private void resetProgress()
    {
        // Only the view is reset; the position stored in the cache stays.
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }
    //</editor-fold>

    //<editor-fold desc="Show blink timer">
    /**
     * Blinker timer for the current time text.
     *
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing happens until timeCurrentText has been looked up. With blinkOn starting
            // false, the first run hides the text, the next shows it, and so on.
            if(timeCurrentText != null)
            {
                if(blinkOn)
                {
                    timeCurrentText.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn;

    private void startBlinking()
    {
        if(blinkTimer != null)
        {
            // The running flag keeps repeated calls from posting the task twice; the first toggle
            // comes after blinkTimer.interval.
            if(!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    private void stopBlinking()
    {
        // While timeCurrentText is still null, no callback is removed and running stays as it was.
        if(blinkTimer != null && timeCurrentText != null)
        {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Seek bar timer">
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Returns without posting again once onStop has cleared the seek bar or the service is
            // gone, which ends the loop.
            if(seekBar == null || audioService == null)
            {
                return;
            }

            // Only update while the service is playing or paused.
            boolean playingOrPaused = audioService.isPlaying() || audioService.isPaused();
            // A paused service still gets one update, but the repost below requires playing, so
            // the loop ends after it.
            if(!playingOrPaused)
            {
                return;
            }

            // If our playlist is the current playlist and it's our track playing,
            // update seek bar and time.
            boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
            // When another playlist or track is playing, this seek bar is left alone while the
            // loop keeps running.
            if(isCurrentTrack)
            {
                int position = audioService.getPosition();

                // A position of 0 or less shows 0:00.
                if(position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // Each pass posts itself again after 1,000 ms while playing; syncPlaybackUi starts the
            // loop.
            if(audioService.isPlaying())
            {
                // Update every second.
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="Cache state helpers">
    /**
     * If <tt>audioCacheService</tt> is not null,
     * shows the cache status of the specified file.
     *
     */
    private void refreshCacheState(String from)
    {
        if(audioCacheService != null)
        {
            // Shows the state as reported, NONE included, without a fallback.
            showCacheState(audioCacheService.getStatus(from));
        }
    }

    /**
     * If <tt>audioCacheService</tt> is not null,
     * moves the seek bar to the saved position of the specified file.
     *
     */
    private void applyCachedProgress(String from)
    {
        if(audioCacheService != null)
        {
            // A saved position of 0 or less leaves the seek bar as it is, unlike syncPlaybackUi,
            // which sets it to 0.
            int savedPosition = audioCacheService.getProgress(from);
            if(savedPosition > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(savedPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
            }
        }
    }

    /**
     * Returns true if the cache service is available and the status is neither <tt>QUEUED</tt>
     * nor <tt>DOWNLOADING</tt> nor <tt>DOWNLOADED</tt>
     * nor <tt>PLAYING</tt>.
     *
     */
    private boolean canDownload(String file)
    {
        // Without a cache service nothing counts as downloadable.
        if(audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            if(status != CacheItem.CacheState.QUEUED &&
                    status != CacheItem.CacheState.DOWNLOADING &&
                    status != CacheItem.CacheState.DOWNLOADED &&
                    status != CacheItem.CacheState.PLAYING)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the status is <tt>QUEUED</tt>
     * or <tt>DOWNLOADING</tt>.
     *
     */
    private boolean isQueuedOrDownloading(String file)
    {
        // Without a cache service this is false.
        if(audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            if(status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if this activity's playlist is the current playlist
     * and the service is on this activity's track.
     *
     */
    private boolean isCurrentTrackActive()
    {
        // audioService is checked first, so the later calls never run on null.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns whether the specified file is the displayed item's file.
     *
     */
    private boolean isCurrentFile(String filename)
    {
        // Empty names never match, because getCurrentFileUrl returns the empty string when nothing
        // is displayed.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl());
    }

    /**
     * Starts playback according to the specified playback mode.
     *
     */
    private void playWithMode(PlayMode mode)
    {
        // Check playlist and current item.
        if(playlist == null || !playlist.isValidIndex(trackIndex))
        {
            // Without a playlist, or when isValidIndex rejects the displayed index, nothing is
            // played.
            return;
        }

        // The service takes this playlist before any play intent, so the TRACK_INDEX sent below
        // indexes into this playlist even if another one was loaded.
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if(item == null)
        {
            return;
        }
        // Branches are tried in order: local or external, then stream-only, then downloadable; an
        // item matching none of them plays nothing.
        if(item.isLocal() || item.isExternal())
        {
            // Item is local or external - play it.
            Intent intentPlay = new Intent("com.GalviTia.Eric.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intentPlay.putExtra("com.GalviTia.Eric.extra.TRACK_INDEX", trackIndex);
            intentPlay.putExtra("com.GalviTia.Eric.extra.PLAYER_TYPE", 2);

            // Send cur position so that Play does not clobber it.
            int position = getSeekPosition();
            // Sending the bar's position, also saved in the cache, lets playback resume where the
            // bar shows.
            intentPlay.putExtra("com.GalviTia.Eric.extra.SEEK_TO", position);
            if(audioCacheService != null)
            {
                audioCacheService.setProgress(item.uri, position);
            }

            showCacheState(CacheItem.CacheState.PLAYING);
            startAudioIntent(intentPlay);
        }
        else if(item.isStreamOnly())
        {
            // A live stream is never cached: it always streams.
            Intent intentPlay = new Intent("com.GalviTia.Eric.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intentPlay.putExtra("com.GalviTia.Eric.extra.TRACK_INDEX", trackIndex);
            intentPlay.putExtra("com.GalviTia.Eric.extra.PLAYER_TYPE", 2);
            // For a stream-only item no seek position is sent and nothing is stored in the cache.
            showCacheState(CacheItem.CacheState.STREAMING);
            startAudioIntent(intentPlay);
        }
        else if(!item.isStreamOnly() && item.isDownloadable())
        {
            // Item URL is downloadable.
            if(audioCacheService != null)
            {
                // Cache service is available.
                if(audioCacheService.isCached(item.uri))
                {
                    // Item is cached, so play it.
                    Intent intentPlay = new Intent("com.GalviTia.Eric.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intentPlay.putExtra("com.GalviTia.Eric.extra.TRACK_INDEX", trackIndex);
                    intentPlay.putExtra("com.GalviTia.Eric.extra.PLAYER_TYPE", 2);

                    // Send cur position so that Play does not clobber it.
                    int position = getSeekPosition();
                    intentPlay.putExtra("com.GalviTia.Eric.extra.SEEK_TO", position);
                    audioCacheService.setProgress(item.uri, position);

                    // The label stays STREAMING when the service is still streaming this same
                    // file, otherwise PLAYING.
                    if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                    {
                        showCacheState(CacheItem.CacheState.STREAMING);
                    }
                    else
                    {
                        showCacheState(CacheItem.CacheState.PLAYING);
                    }
                    startAudioIntent(intentPlay);
                }
                else
                {
                    // Item is not cached. Mode can be Stream or Download.
                    boolean isStreaming = mode == PlayMode.STREAM;

                    // Stream mode plays the uncached item directly; the label shows PLAYING only
                    // when the service is already playing this file from the cache.
                    if(isStreaming)
                    {
                        Intent intentPlay = new Intent("com.GalviTia.Eric.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intentPlay.putExtra("com.GalviTia.Eric.extra.TRACK_INDEX", trackIndex);
                        intentPlay.putExtra("com.GalviTia.Eric.extra.PLAYER_TYPE", 2);

                        // Send cur position so that Play does not clobber it.
                        int position = getSeekPosition();
                        intentPlay.putExtra("com.GalviTia.Eric.extra.SEEK_TO", position);
                        audioCacheService.setProgress(item.uri, position);

                        if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                        {
                            showCacheState(CacheItem.CacheState.PLAYING);
                        }
                        else
                        {
                            showCacheState(CacheItem.CacheState.STREAMING);
                        }
                        startAudioIntent(intentPlay);
                    }
                    else
                    {
                        // Download mode: queue the download unless it is already queued,
                        // downloading, downloaded or playing.
                        if(canDownload(item.uri))
                        {
                            // An empty URI cannot be queued, so nothing happens.
                            String fromUrl = item.uri;
                            if(fromUrl == null || fromUrl.length() <= 0)
                            {
                                return;
                            }
                            // External storage is checked before the position is stored and the
                            // download queued.
                            if(ConnectivityChecker.isExternalStorageAvailable())
                            {
                                // Store current progress in case this file was already playing.
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // A false result means the download could not be queued; the third
                                // argument true matches Download and Play.
                                if(!audioCacheService.download(fromUrl, false, true))
                                {
                                    // Couldn't queue.
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                // Can't download because external storage is not available.
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else
            {
                // No audio cache service - can't play or download.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Pauses playback if the current track is the active one.
     *
     */
    private void pausePlayback()
    {
        // Same test as isCurrentTrackActive, so a pause is sent only for the displayed track of
        // this playlist.
        boolean isCurrentTrackActive = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if(isCurrentTrackActive)
        {
            // Mark the cached item as paused.
            if(audioCacheService != null)
            {
                // The cache is marked PAUSED before the PAUSE intent goes out.
                audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }

            // Pause.
            Intent intentPause = new Intent("com.GalviTia.Eric.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intentPause);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Audio Service helpers">
    /**
     * Returns whether our playlist is the service's current playlist.
     *
     */
    private boolean isPlayingPlaylist()
    {
        // Checks the playlist only; the service may be on any of its tracks.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates the Play and Pause button visibility.
     *
     * @param play true if the service is playing, false otherwise
     */
    private void updateButtons(boolean play)
    {
        // Example: play true hides Play, shows Pause and makes a tap on the buttons layout pause;
        // false does the reverse.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(buttonsLayout == null)
        {
            buttonsLayout = findViewById(R.id.buttons);
        }

        if(buttonsLayout != null)
        {
            buttonsLayout.setOnClickListener(play ? pauseListener : playListener);
        }
        if(playButton != null)
        {
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null)
        {
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Synchronizes the transport button visibility and the seek bar
     * with the live state of the audio service.
     *
     */
    private void syncPlaybackUi()
    {
        // Always finds the seek bar again, unlike getSeekBar, so the field is refreshed on every
        // call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null)
        {
            boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
            // Live values are used only when the service is prepared and on the displayed track;
            // otherwise the cached position seeds the bar.
            if(audioService.isPrepared() && isCurrentTrack)
            {
                // The service duration replaces the seconds-times-1000 max from loadTrack, and
                // both the position and the total are formatted with formatMillis.
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if(position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if(duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if(audioService.isPlaying())
                {
                    // Starts the one-second seekUpdater loop, which ends by itself once playback
                    // is no longer playing.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            else
            {
                // Seed the seek bar from any saved resume position.
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if(audioCacheService != null && currentItem != null)
                {
                    int savedPosition = audioCacheService.getProgress(currentItem.uri);
                    if(savedPosition > 0)
                    {
                        seekBar.setProgress(savedPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    // Without a cache service or item the bar goes to 0, but the time text keeps
                    // its current text.
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // setProgress calls made in code report fromUser false, so only the user's
                    // drags seek or store a position.
                    if(fromUser && audioService != null)
                    {
                        // We can only seek on the current playing track of the current playlist.
                        boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                        if(isCurrentTrack)
                        {
                            // Seek audio service and label time.
                            audioService.seekTo(progress);
                            // On the active track the service seeks and the new position is
                            // stored; on any other track only the label and stored position
                            // change, and a later play sends that position as SEEK_TO.
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));

                            // Store progress in cache.
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(getCurrentFileUrl(), progress);
                            }
                        }
                        else
                        {
                            // Store progress in cache and don't touch audio service, but update elapsed text.
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(getCurrentFileUrl(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // No.
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // No.
                }
            });

            // Show Pause only while this track is playing.
            updateButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Shows "Go to current track" only when our playlist is playing
     * a track other than the displayed one.
     *
     */
    private void updateGotoCurrentItem()
    {
        // Example: the service plays index 4 of this playlist while index 2 is shown, so the item
        // becomes visible; showing 4, or a trackIndex of -1, hides it. The menu is invalidated
        // only when visibility changes.
        if(gotoCurrentItem != null)
        {
            boolean currentVisible = gotoCurrentItem.isVisible();
            boolean visible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if(currentVisible != visible)
            {
                gotoCurrentItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    //</editor-fold>
}
