/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. onHandleIntent chooses the work from the intent
 * action. LOAD reads a file through loadPlaylist. EXPAND rebuilds the shared current playlist from
 * four resource string arrays. SAVE writes the current playlist through savePlaylist. The static
 * currentPlaylist carries the result of a load or an expand into later expand and save jobs. Each
 * phase change goes through setStatus, which also persists the status to shared preferences, so
 * the static isLoading, isSaving and isExpanding checks can read it from any context. A CANCEL
 * intent is caught in onStartCommand on the main thread, so it can flag the job that is running.
 */
package com.GalviTia.Eric;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.GalviTia.Eric.Playlist.PlaylistBuilder;
import com.GalviTia.Eric.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26353_PlaylistManager extends IntentService {

    /**
     * Set by an EXPAND job on the worker thread and read by onStartCommand and onDestroy on the
     * main thread, hence volatile. It keeps the last builder after its job ends.
     */
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * The file job currently reading or writing, shared across threads like playlistBuilder so a
     * CANCEL or onDestroy can change its state.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts read it for their STATUS
     * extra, and onDestroy checks it so that a save in progress is not marked cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent. Once it is set, a later LOAD or EXPAND handled by the same
     * service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and is shared with other package code
     * through the getter and setter below. Access to it is not synchronized.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale. A cancelled
     * read leaves the status as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist returnPlaylist = null;

        playlistFile = new PlaylistFile();

        if (playlistFile != null) {
            // Taken before the read, so the age is measured from when the read started.
            long now = System.currentTimeMillis();
            try {
                playlistFile.read(Podcast26353_PlaylistManager.this, filename);
                if (!playlistFile.isCancelled() && !(playlistFile.state == PlaylistFile.SaveState.FAILED)) {
                    // Example: with maxAge 86400000 (one day), a file stamped 90000000 ms before
                    // now gives a STALE status. A timestamp later than now gives a negative age,
                    // which is also treated as STALE.
                    long age = now - playlistFile.timestamp;

                    // A maxAge of zero or less turns off the staleness check, and any successfully
                    // read file is accepted.
                    if (maxAge > 0 && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        returnPlaylist = new Playlist(playlistFile, Podcast26353_PlaylistManager.this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.state == PlaylistFile.SaveState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Called after a successful load or expand, before the matching broadcast, so receivers
     * already see the new playlist.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Writes the playlist to a private app file, then broadcasts PLAYLIST_SAVED with the filename.
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING and an ERROR broadcast. Any IOException from opening, writing, flushing or
     * closing ends the same way.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets a CANCEL or onDestroy see this save's state while it runs.
            playlistFile = new PlaylistFile(pl);
            try {
                if (playlistFile != null) {
                    playlistFile.state = PlaylistFile.SaveState.RUNNING;

                    DataOutputStream ostream = null;
                    try {
                        // MODE_PRIVATE replaces any existing file of the same name and keeps it
                        // readable only by this app.
                        ostream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
                                MODE_PRIVATE)));
                        playlistFile.write(ostream);
                        playlistFile.state = PlaylistFile.SaveState.COMPLETED;
                    } catch (IOException e) {
                        playlistFile.state = PlaylistFile.SaveState.FAILED;
                        // Rethrown after being marked FAILED, so the outer catch reports
                        // ERROR_SAVING instead of SAVED.
                        throw e;
                    } finally {
                        if (ostream != null) {
                            // This runs after both success and failure. If flush or close throws,
                            // the outer catch turns even a completed write into ERROR_SAVING; a
                            // failed flush still closes the file.
                            try {
                                ostream.flush();
                            } finally {
                                ostream.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);

                    Intent bcast = new Intent();
                    bcast.setAction("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.GalviTia.Eric.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bcast);
                }
                // Returning here skips the error status below, which only invalid arguments or a
                // caught IOException reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The ERROR broadcast carries the filename, which may be null when the arguments were
        // invalid.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its enum name under STATUS in a private
     * preferences file that getStatus reads back. commit writes synchronously, so the value is
     * stored before any broadcast sent right after this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.GalviTia.Eric.Podcast26353.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for its STATUS extra, so callers set the status first. The filename
     * and playlist id extras are added only when they are non-null, so receivers must treat them
     * as optional.
     */
    private void broadcastError(String file, String id) {
        Intent bcast = new Intent();
        bcast.setAction("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.GalviTia.Eric.PlaylistManager.extra.STATUS", status.name());
        if (file != null) bcast.putExtra("com.GalviTia.Eric.PlaylistManager.extra.FILENAME", file);
        if (id != null) bcast.putExtra("com.GalviTia.Eric.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(bcast);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a running expand shows as
     * busy to both checks.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    private static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.GalviTia.Eric.Podcast26353.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                String val = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                returnStatus = PlaylistStatus.valueOf(val);
            }
        }
        return returnStatus;
    }

    public Podcast26353_PlaylistManager() {
        // IntentService uses this string to name the worker thread it creates.
        super("Podcast26353_PlaylistManager");
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued, so a CANCEL
     * can reach the job now running on the worker thread. It marks the file job CANCELLED, cancels
     * the builder and stops the service. The CANCEL intent still goes to the superclass, which
     * queues it, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                "com.GalviTia.Eric.Podcast26353.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = PlaylistFile.SaveState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            Podcast26353_PlaylistManager.this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a pending or running file job is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.state == PlaylistFile.SaveState.PENDING ||
                    playlistFile.state == PlaylistFile.SaveState.RUNNING) {
                playlistFile.state = PlaylistFile.SaveState.CANCELLED;
            }
        }
        if (playlistBuilder != null &&
                (playlistBuilder.state == PlaylistBuilder.BuildState.PENDING ||
                        playlistBuilder.state == PlaylistBuilder.BuildState.RUNNING)
                ) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time. LOAD sets LOADING, reads the file,
     * then broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR. EXPAND and SAVE work on the
     * shared current playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.GalviTia.Eric.Podcast26353.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.GalviTia.Eric.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the intent has no MAX_AGE extra. A value of zero or
                // less disables the age check in loadPlaylist.
                final long maxAge =
                        intent.getLongExtra("com.GalviTia.Eric.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist returnPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist read before a
                    // CANCEL arrived is discarded instead of published.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (returnPlaylist != null) {
                        if (returnPlaylist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(returnPlaylist);
                            bcast.putExtra("com.GalviTia.Eric.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcast);
                        }
                    } else {
                        // Reached for a stale, missing or failed file. The STATUS extra tells
                        // which of these it was.
                        Intent bcast = new Intent();
                        bcast.setAction("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.GalviTia.Eric.PlaylistManager.extra.STATUS", status.name());
                        bcast.putExtra("com.GalviTia.Eric.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bcast);
                    }
                }
                else {
                    // A null or empty filename is reported as an error without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.GalviTia.Eric.Podcast26353.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist returnPlaylist = null;
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String id = (currentPlaylist != null ? currentPlaylist.id : null);
                if (currentPlaylist != null) {
                    // Each of these extras must name a string array resource. An absent extra
                    // yields 0, and getStringArray(0) throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(
                            "com.GalviTia.Eric.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResId = intent.getIntExtra(
                            "com.GalviTia.Eric.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descResId = intent.getIntExtra(
                            "com.GalviTia.Eric.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int typesResId = intent.getIntExtra(
                            "com.GalviTia.Eric.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    final String filename =
                            intent.getStringExtra("com.GalviTia.Eric.PlaylistManager.extra.FILENAME");

                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
                    // A null filename passes this test and is rejected later inside savePlaylist.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.GalviTia.Eric.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel seen before building skips the build, leaving returnPlaylist null
                    // for the checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/*file*/null, id);
                    }

                    else if (currentPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Kept in the field so that a CANCEL arriving during addTracks or
                            // build can reach this builder.
                            playlistBuilder =
                                    new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistBuilder != null) {
                                String filesStrArray[] = r.getStringArray(filesResId);
                                String titlesStrArray[] = r.getStringArray(titlesResId);
                                String descStrArray[] = r.getStringArray(descResId);
                                String typeStrArray[] = r.getStringArray(typesResId);

                                // Metadata is copied from the current playlist. Only the track
                                // list comes from the resource arrays.
                                playlistBuilder.baseUrl = currentPlaylist.baseUrl;
                                playlistBuilder.author = currentPlaylist.author;
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.artworkUrl = currentPlaylist.artworkUrl;

                                returnPlaylist = playlistBuilder.addTracks(filesStrArray,
                                        titlesStrArray,
                                        descStrArray,
                                        typeStrArray
                                ).build();
                            }
                        }

                    }

                    // Builder cancellation takes precedence over a built result, so a playlist
                    // finished after a cancel is not published.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/*file*/null, id);
                    }
                    else if (returnPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (returnPlaylist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so a later SAVE writes the expanded tracks.
                            setCurrentPlaylist(returnPlaylist);
                            bcast.putExtra("com.GalviTia.Eric.PlaylistManager.extra.PLAYLIST_ID", returnPlaylist.id);
                            sendBroadcast(bcast);
                        }

                        // The save runs synchronously on the same worker thread, so its own status
                        // and broadcasts follow PLAYLIST_EXPANDED.
                        if (save) { savePlaylist(returnPlaylist, filename); }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(/*file*/null, id);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so a LOAD or
                    // setCurrentPlaylist must come first.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/*file*/null, /*id*/null);
                }

            } else if ("com.GalviTia.Eric.Podcast26353.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever playlist is current. A null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(
                        "com.GalviTia.Eric.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.GalviTia.Eric.Podcast26353.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

}
