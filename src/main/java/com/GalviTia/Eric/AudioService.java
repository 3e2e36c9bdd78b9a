/*
 * Plays whatever Playlist a bound screen hands over through setPlaylist. Commands arrive as start
 * intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) and as MediaPlayer callbacks, and all of them go
 * through play(), release() and setState(). setState is the one place that copies the state to the
 * playlist, maps it onto a CacheItem state in the bound AudioCacheService, and broadcasts it. Each
 * track gets a new MediaPlayer, which is released before the next one. On unbind, the service
 * stops itself only when it is stopped, no start is pending and no screen is active.
 */
package com.GalviTia.Eric;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The player. Plays the items of its playlist with a MediaPlayer: a downloaded item from its cached
 * file, an asset from the playlist's folder, any other item from its location. It keeps the
 * playlist's current index and state, and the cache's state of the item, in step and broadcasts STATE_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR. At the end of a track it moves on by the playlist's repeat mode.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String ACTION = "com.GalviTia.Eric.audio.action.";
    private static final String EXTRA = "com.GalviTia.Eric.extra.";

    /** Which kind of screen drives the player; the podcast screens use 2. */
    public int playerType;
    /**
     * -1 until a track is played; play() treats -1 as the first item.
     */
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    /**
     * Set in onPrepared and cleared by release; getPosition, getDuration and seekTo touch the
     * player only while it is set.
     */
    private boolean prepared;
    /**
     * True when the item is read from its location, rather than from a cached file, an asset or a
     * device file.
     */
    private boolean streaming;
    private boolean fromCache;
    /**
     * Position in ms to apply once preparing ends; a value of 0 or less starts from the beginning.
     */
    private int seekOnPrepare;
    /** Keep the service when its screens unbind: a start is on its way, or a screen is using it. */
    private boolean pendingStart;
    private boolean active;

    private AudioCacheService cacheService;
    /**
     * The first command can arrive before the cache service connects, so every use checks
     * cacheService for null, and the cache is skipped until the connection is made.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed and keeps it alive while this
        // binding lasts.
        bindService(new Intent("com.GalviTia.Eric.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The service survives an unbind while a start is pending, a screen has marked it active,
        // or it is playing, paused or preparing. Returning false means onRebind is never called.
        if (!pendingStart && !active && state == PlaybackState.Stopped)
            stopSelf();
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command consumes the pending flag that the screen sending it had set.
        pendingStart = false;
        String action = intent != null ? intent.getAction() : null;
        // An intent that is null or has no action is ignored.
        if (action == null)
            return START_NOT_STICKY;
        // The previous player type is kept when the extra is missing.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            // Without TRACK_INDEX the current index is used, so a bare PLAY resumes or reloads the
            // current item; SEEK_TO defaults to -1, the start of the track.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", currentTrackIndex), intent.getIntExtra(EXTRA + "SEEK_TO", -1));
        } else if (action.equals(getPauseAction())) {
            // Pause acts only while Playing; during Preparing it is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition(player.getCurrentPosition());
            }
        } else if (action.equals(getStopAction())) {
            release();
            setState(PlaybackState.Stopped);
        } else if (playlist != null && action.equals(getPrevAction())) {
            // previous's result goes straight to play, where -1 becomes the first item.
            play(playlist.previous(), 0);
        } else if (playlist != null && action.equals(getNextAction())) {
            int next = playlist.advance(Playlist.AdvanceMode.MANUAL);
            // -1 means there is no next item, and the player is left as it is.
            if (next != -1)
                play(next, 0);
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist's item at index (-1, no track chosen: the first) from seekTo (ms, -1 for
     * its start); resumes a paused item.
     */
    private void play(int index, int seekTo) {
        if (index == -1)
            index = 0;
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Resuming needs all three conditions: paused, the same index and the same location.
        // Anything else reloads the item from scratch.
        if (state == PlaybackState.Paused && index == currentTrackIndex && item.isSameAs(currentItem)) {
            if (seekTo >= 0)
                player.seekTo(seekTo);
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The item being left is marked STOPPED in the cache before release; when the same
        // location is replayed, setState below updates its state instead.
        if (cacheService != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) && !item.isSameAs(currentItem))
            cacheService.setStatus(currentItem.uri, CacheItem.CacheState.STOPPED);
        release();
        // Compared before currentTrackIndex is overwritten, so TRACK_CHANGED goes out only for a
        // new index; replaying the same index sends none.
        boolean changed = index != currentTrackIndex;
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (changed) {
            Intent broadcast = broadcast("TRACK_CHANGED");
            broadcast.putExtra(EXTRA + "TRACK_INDEX", index);
            sendBroadcast(broadcast);
        }
        seekOnPrepare = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The cached path is used only when the cache reports the item downloaded and the file
        // still exists; otherwise the item falls back to its asset or its location.
        String cached = cacheService != null && cacheService.isCached(item.uri) ? cacheService.getFilePath(item.uri) : null;
        fromCache = cached != null && new File(cached).exists();
        // An item counts as streaming when no cached file is used and its source is neither ASSET
        // nor FILE.
        streaming = !fromCache && !item.isAssetFile() && !item.isExternal();
        try {
            if (fromCache) {
                player.setDataSource(cached);
            } else if (item.isAssetFile()) {
                String folder = playlist.folder;
                // Example: folder "show" and uri "ep1.mp3" open "show/ep1.mp3"; with a null or
                // empty folder, the uri itself is the asset path.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player takes its own hold on the descriptor during setDataSource, so it can
                // be closed as soon as that call returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is announced before prepareAsync, and onPrepared then moves the state to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_message, e.getMessage()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only a positive position seeks, so 0 and -1 both start from the beginning.
        if (seekOnPrepare > 0)
            mp.seekTo(seekOnPrepare);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTO lets the playlist apply its repeat mode; -1 ends playback.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceMode.AUTO) : -1;
        if (next != -1) {
            play(next, 0);
        } else {
            release();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_message, what + "/" + extra));
        // Returning true marks the error as handled, so onCompletion does not follow it.
        return true;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so getPosition and seekTo never reach a released
        // player.
        prepared = false;
    }

    /** Keeps the playlist's state, and the cache's state of the current item, in step. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.state = newState;
        // Paused maps to PAUSED, Stopped to STOPPED, and Playing to STREAMING when read from the
        // network, otherwise to PLAYING. Preparing leaves the cache state unchanged, and nothing
        // is written before a track exists.
        if (cacheService != null && hasTrack() && newState != PlaybackState.Preparing)
            cacheService.setStatus(currentItem.uri, newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : newState == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        Intent broadcast = broadcast("STATE_CHANGED");
        broadcast.putExtra(EXTRA + "STATE", newState.name());
        broadcast.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // The item is parcelled, so receivers get a copy and cannot compare it by identity with
        // AudioItem.empty().
        broadcast.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(broadcast);
    }

    private void broadcastPosition(int position) {
        Intent broadcast = broadcast("POSITION_CHANGED");
        broadcast.putExtra(EXTRA + "SEEK_POSITION", position);
        // The location is the key that receivers match the position against.
        broadcast.putExtra(EXTRA + "FILE", currentItem.uri);
        sendBroadcast(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = broadcast("ERROR");
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(broadcast);
    }

    private static Intent broadcast(String name) {
        Intent broadcast = new Intent("com.GalviTia.Eric.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes on the player's current state.
        if (playlist != null)
            playlist.state = state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The item the player is on, or AudioItem.empty(). */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        // An identity test against the shared empty item.
        return currentItem != AudioItem.empty();
    }

    public String getTrackTitle() {
        return hasTrack() ? currentItem.title : getString(R.string.no_track);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return fromCache;
    }

    /** The position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // Before onPrepared, or after a stop, this returns -1 without touching the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, or 0 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            // Stored so that the next onPrepared seeks there; a later play() overwrites it with
            // its own seekTo.
            seekOnPrepare = position;
        }
    }
}
