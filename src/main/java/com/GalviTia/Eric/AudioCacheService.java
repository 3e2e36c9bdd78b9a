package com.GalviTia.Eric;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.GalviTia.Eric.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * A service that keeps an AudioCacheMap in its this.cache field and uses it to download files in the background.<br/><br/>
 *
 * This service download the files of the current AudioCacheMap, or of a new one loaded from an AudioCacheMap file.<br/>
 * Use method {@link #requestCache} to load a new map from file.<br/>
 * Method {@link #requestCache} never use a map just saved, it reads it from the file (if it exists).<br/>
 * Method {@link #requestCache} saves the current map, if there is one. When ends the saving op, it starts another op to load the requested map file.<br/><br/>
 *
 * To save the map called "com.GalviTia.Eric_cache.dat" just invoke <code>startService(new Intent(this, AudioCacheService.class).setAction("com.GalviTia.Eric.AudioCache.action.SAVE_CACHE"));</code><br/>
 * To save the map called "myfile" use <code>startService(new Intent(this, AudioCacheService.class).setAction("com.GalviTia.Eric.AudioCache.action.SAVE_CACHE").putExtra("com.GalviTia.Eric.extra.FILENAME", "myfile"));</code><br/>
 * To load the map called "com.GalviTia.Eric_cache.dat" just invoke <code>startService(new Intent(this, AudioCacheService.class).setAction("com.GalviTia.Eric.AudioCache.action.LOAD_CACHE"));</code><br/>
 * To load the map called "myfile" use <code>startService(new Intent(this, AudioCacheService.class).setAction("com.GalviTia.Eric.AudioCache.action.LOAD_CACHE").putExtra("com.GalviTia.Eric.extra.FILENAME", "myfile"));</code><br/><br/>
 *
 * Downloading files can be controled with Intents:<br/>
 * to download an item use <code>startService(new Intent(this, AudioCacheService.class).setAction("com.GalviTia.Eric.AudioCache.action.DOWNLOAD")<br/>
 * .putExtra("com.GalviTia.Eric.extra.FROM_URI", uri)<br/>
 * .putExtra("com.GalviTia.Eric.extra.OVERWRITE", false)<br/>
 * .putExtra("com.GalviTia.Eric.extra.AUTOPLAY", false));</code><br/>
 * setting OVERWRITE to true forces the redownload of the item.<br/>
 * setting AUTOPLAY is passed along with the download broadcasts<br/><br/>
 *
 * to cancel a running item download use {@link #cancelDownload cancelDownload}<br/><br/>
 *
 * to delete an item's file use <code>startService(new Intent(this, AudioCacheService.class).setAction("com.GalviTia.Eric.AudioCache.action.DELETE")<br/>
 * .putExtra("com.GalviTia.Eric.extra.FROM_URI", uri));</code><br/><br/>
 *
 * You can set an item, or modify an existing one values using the {@link #setFilePath setFilePath}, {@link #setDownloaded setDownloaded}, {@link #setProgressStatus setProgressStatus},
 * {@link #setProgress setProgress}, {@link #setStatus setStatus} methods, which forward to the cache.<br/><br/>
 *
 * This service broadcast the notifications: {@link #broadcastStatus broadcastStatus}, {@link #broadcastError broadcastError}, {@link #broadcastCancelled broadcastCancelled}
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Each action branch returns, so one broadcast updates the state at most once.
            if ("com.GalviTia.Eric.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.GalviTia.Eric.extra.FILENAME");
                // Only the result of the load now in progress is taken. A broadcast for an older
                // or unrelated filename leaves every field untouched.
                if ( ( filename != null ) && ( filename.equals( loadingFilename ) ) )
                {
                    // Later saves, from requestCache and onDestroy, write back to this filename.
                    loadedFilename = filename;
                    // The loaded map replaces the current one outright, so the status listener has
                    // to be set on it again below. Without that, changes to items of the new map
                    // would neither be broadcast nor reach the outside listener.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.GalviTia.Eric.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFilename)) pendingFilename = "";
                    // This must behave the same as the listener set in onCreate, which is replaced
                    // by this one once a map is loaded.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(final String urlOfItem, final CacheState newStatus)
                        {
                            broadcastStatus(urlOfItem, newStatus);
                            if (listener != null) listener.onStatusChanged( urlOfItem, newStatus);
                        }
                    });
                    // The loading state is cleared only after LOADED is broadcast, so receivers of
                    // that broadcast still see the load in progress.
                    broadcastLoaded( filename );
                    loading = false;
                    loadingFilename = "";
                }
                return;
            }

            if ("com.GalviTia.Eric.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.GalviTia.Eric.extra.FILENAME");
                if ( ( filename != null ) && ( filename.equals( loadingFilename ) ) )
                {
                    broadcastCancelled( filename );
                    loading = false;
                    loadingFilename = "";
                }
                return;
            }

            if ("com.GalviTia.Eric.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.GalviTia.Eric.extra.FILENAME");
                if ( ( filename != null ) && ( filename.equals( loadingFilename ) ) )
                {
                    // After a failed load the previous map and loadedFilename stay as they were.
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.GalviTia.Eric.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                // Broadcasts for URIs that the current map does not hold are ignored. This covers
                // downloads started before another map was loaded.
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri))
                {
                    final String toPath = intent.getStringExtra("com.GalviTia.Eric.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // At most one of the action checks can match, because the DOWNLOADING check above is
            // separate from this chain.
            if ("com.GalviTia.Eric.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri))
                {
                    final String toPath = intent.getStringExtra("com.GalviTia.Eric.extra.TO_PATH");
                    // The downloaded flag is set before the status, so anything reacting to the
                    // DOWNLOADED status already sees it.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.GalviTia.Eric.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
            else if ("com.GalviTia.Eric.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri))
                {
                    // Only the item status changes here. The AudioCache CANCELLED broadcast is
                    // reserved for map saves and loads.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.GalviTia.Eric.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri))
                {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    final String error = intent.getStringExtra("com.GalviTia.Eric.extra.ERROR_MESSAGE");
                    // This error broadcast carries no FROM_URI, so receivers cannot tell which
                    // item failed from its extras alone.
                    if ( ( error != null ) && ( error.length() > 0 ))
                    {
                        // the error message is sent in the file extra
                        final Intent broadcast = new Intent();
                        broadcast.setAction( "com.GalviTia.Eric.AudioCache.broadcast.ERROR" );
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.GalviTia.Eric.extra.FILE", error);
                        sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.GalviTia.Eric.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra( "com.GalviTia.Eric.extra.FILENAME" );
                // A save end that carries a filename other than the one in savingFilename is
                // ignored. savingFilename holds only one name, so if a second save starts before
                // the first ends, the first one's result is dropped.
                if ( ( filename != null ) && ( filename.equals( savingFilename ) ) )
                {
                    broadcastSaved( filename );
                    saving = false;
                    savingFilename = "";
                    // ma ora carica il nuovo cache se ne hai uno in sospeso
                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        loadCache( pendingFilename );
                        // Cleared here as well because loadCache returns early, without clearing
                        // it, when that file is already loading.
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.GalviTia.Eric.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra( "com.GalviTia.Eric.extra.FILENAME" );
                if ( ( filename != null ) && ( filename.equals( savingFilename ) ) )
                {
                    broadcastCancelled( filename );
                    saving = false;
                    savingFilename = "";
                    // ma ora carica il nuovo cache se ne hai uno in sospeso
                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        loadCache( pendingFilename );
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.GalviTia.Eric.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra( "com.GalviTia.Eric.extra.FILENAME" );
                if ( ( filename != null ) && ( filename.equals( savingFilename ) ) )
                {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    // ma ora carica il nuovo cache se ne hai uno in sospeso
                    if ( pendingFilename != null && pendingFilename.length() > 0 )
                    {
                        loadCache( pendingFilename );
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /** Stores the containing {@link CacheItem CacheItems} of this service; implements {@link AudioCacheStore} */ private AudioCacheStore cache = new AudioCacheMap();

    /** This service handler, bound to the thread that created the service */ private final Handler handler = new Handler();

    /** The AudioCacheStore listener of this service's cache modifies; it may be null */ private StatusListener listener = null;

    /** The receiver responsible of receiving messages sent by {@link FileDownloader service} */ private FileDownloaderReceiver downloaderReceiver = null;
    /** Whether the AudioCacheLoader has been started; in this case, {@link #loadingFilename} is not empty */ private boolean loading = false;
    /** The AudioCacheMap filename of the AudioCacheMap being saved; it's empty if no saving ongoing */ private String savingFilename = "";
    /** The map filename of the loaded map; it may be the same that {@link #savingFilename} */ private String loadedFilename = "";
    /** The requested but not started filename of the map to load */ private String pendingFilename = "";

    /** Whether the AudioCacheSaver has been started; in this case, {@link #savingFilename} is not empty */ private boolean saving = false;
    /** The receiver responsible of receiving messages sent by {@link AudioCacheSaver service} */ private AudioCacheSaverReceiver saverReceiver = null;

    /** The AudioCacheStore filename of the map being loaded; it's empty when no loading is ongoing */ private String loadingFilename = "";
    /** The receiver responsible of receiving messages sent by {@link AudioCacheLoader service} */ private AudioCacheLoaderReceiver loaderReceiver = null;

    /**
     * Inherited; Returns this AudioCacheService's cache {@link CacheItem item} using the item url identifier
     *
     * @return The {@param cache}'s CacheItem represented by param {@param urlOfItem} or an empty CacheItem
     */
    @Override
    public final CacheItem getItem(final String urlOfItem)
    {
        // The cache is null only after onDestroy. Every forwarding method then returns a neutral
        // value instead of failing.
        return (cache != null) ? cache.getItem(urlOfItem) : CacheItem.empty();
    }

    /**
     * Inherited; Returns the system file path of this AudioCacheService's cache directory
     *
     * @return The {@param cache}'s directory or an empty string
     */
    @Override
    public final String getDirectory()
    {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Inherited; Sets the AudioCacheStore listener
     */
    @Override
    public final void setListener(final StatusListener listener)
    {
        // The listener is kept on the service, not on the map. The two status listeners set in
        // onCreate and in the loader receiver read this field when they fire, so it keeps working
        // after the map is replaced.
        this.listener = listener;
    }

    /**
     * Inherited; Sets the progress %(0-100) value of the file associated with the parameter {@param urlOfItem} identifier
     *
     * @param urlOfItem The url of the item (or its unique identifier)
     * @param perc The percentage of the item download
     */
    @Override
    public final void setProgress(final String urlOfItem, final int perc)
    {
        // The value is passed on without any range check.
        if (cache != null)
            cache.setProgress(urlOfItem, perc);
    }

    /**
     * Inherited; Sets the progress %(0-100) and {@link CacheState CacheState} values of the file associated with the parameter {@param urlOfItem} identifier
     *
     * @param urlOfItem The url of the item (or its unique identifier)
     * @param perc The percentage of the item download
     * @param status The {@link CacheState CacheState} of the item
     */
    @Override
    public final void setProgressStatus(final String urlOfItem, final int perc, final CacheState status)
    {
        if (cache != null)
            cache.setProgressStatus(urlOfItem, perc, status);
    }

    /**
     * Inherited; Sets the {@link CacheState CacheState} values of the file associated with the parameter {@param urlOfItem} identifier
     *
     * @param urlOfItem The url of the item (or its unique identifier)
     * @param status The {@link CacheState CacheState} of the item
     */
    @Override
    public final void setStatus(final String urlOfItem, final CacheState status)
    {
        if (cache != null)
            cache.setStatus(urlOfItem, status);
    }

    /**
     * Inherited; Sets the {@link File} path of the file associated with the parameter {@param urlOfItem} identifier
     *
     * @param urlOfItem The url of the item (or its unique identifier)
     * @param filePath The item file path using the system notation
     */
    @Override
    public final void setFilePath(final String urlOfItem, final String filePath)
    {
        if (cache != null)
            cache.setFilePath(urlOfItem, filePath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setDownloaded(final String urlOfItem, final boolean isDownloaded)
    {
        if (cache != null)
            cache.setDownloaded(urlOfItem, isDownloaded);
    }

    /**
     * Downloads the item file from the param {@param fromUri}<br/><br/>
     *
     * If {@param overwrite} is false and the item is cached with an existing file, the item is set to {@link CacheState CacheState READY}
     * and the already-in-cache broadcast is sent.<br/>
     * Otherwise, if the data connection is available, the item is set to {@link CacheState CacheState QUEUED}, the cache directory is created if it doesn't
     * already exist, a new file path is set for the item and the download is enqueued to the {@link FileDownloader service}.<br/><br/>
     *
     * The downloader is asked for "audio/*" content and refuses "text/html" content.
     *
     * @param fromUri The file URI (or its unique identifier)
     * @param overwrite Where true, downloads the file even if it is already cached
     * @param autoplay Passed along to the downloader and its broadcasts
     *
     * @return True if the file is already cached or the download was started; false on a missing cache or URI, or without connection.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay)
    {
        // Nothing is changed when there is no cache, or the URI is null or empty.
        if ( (cache == null) || (fromUri == null) || (fromUri.length() == 0) )
            return false;

        // The cache is trusted only when the mapped file still exists on disk. An item that is
        // marked cached but has no file falls through to a new download.
        if ( (!overwrite) && (cache.isCached( fromUri )) )
        {
            final String filePath = cache.getFilePath( fromUri );
            if (new File( filePath ).exists() )
            {
                cache.setStatus(fromUri, CacheState.READY);
                broadcastExistingFile(fromUri, filePath, autoplay);
                return true;
            }
        }

        // When offline, the item status is left unchanged and false is returned.
        if (ConnectivityChecker.isConnected())
        {
            // set the cache item state to 'enqueued'
            cache.setStatus(fromUri, CacheState.QUEUED);
            // create the directory
            new File( cache.getDirectory() ).mkdirs();
            // set the mapped file to a new path
            final String filePath = cache.createFilePath(fromUri);
            cache.setFilePath( fromUri, filePath);

            // preparing the intent to start downloading
            final Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.GalviTia.Eric.extra.FROM_URI", fromUri);
            downloaderIntent.putExtra("com.GalviTia.Eric.extra.TO_PATH", cache.getFilePath( fromUri ));
            downloaderIntent.putExtra("com.GalviTia.Eric.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.GalviTia.Eric.extra.AUTOPLAY", autoplay);
            // The caller's overwrite flag is used only by the cache check above. The downloader is
            // always sent false, with the path just created as its target.
            downloaderIntent.putExtra("com.GalviTia.Eric.extra.OVERWRITE", false);
            // The downloader is told to refuse an HTML response, so that a page sent in place of
            // audio is not stored as the item.
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.GalviTia.Eric.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloaderIntent);
            return true;
        }
        return false;
    }

    /**
     * Broadcast a generic error with an empty file
     */
    final void broadcastError()
    {
        // The ERROR action comes in three shapes: an empty FILE here, a downloader message in
        // FILE, or ERROR_MESSAGE with FILE set to the item URL. Receivers have to handle all
        // three.
        final Intent broadcast = new Intent();
        broadcast.setAction( "com.GalviTia.Eric.AudioCache.broadcast.ERROR" );
        // A broadcast that carries a category matches only those filters that list every one of
        // its categories, so receivers must add CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is set to an empty string, so receivers reading it get "" rather than null.
        broadcast.putExtra("com.GalviTia.Eric.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast the {@link CacheItem CacheItem}'s parameter {@param urlOfItem} and {@param newStatus} <b>status</b> changes
     *
     * @param urlOfItem The url of the item (or its unique identifier)
     * @param newStatus The new {@link CacheState CacheState} of the item
     */
    final void broadcastStatus(final String urlOfItem, final CacheState newStatus)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction( "com.GalviTia.Eric.AudioCache.broadcast.STATUS_CHANGE" );
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, for example "DOWNLOADING", so receivers
        // can turn it back with CacheState.valueOf.
        broadcast.putExtra("com.GalviTia.Eric.extra.STATUS", newStatus.name());
        broadcast.putExtra("com.GalviTia.Eric.extra.FILE", urlOfItem);
        sendBroadcast(broadcast);
    }

    /**
     * Inherited; Determines if the cache contains the file associated with the specified URI identifier
     *
     * @param urlOfItem The path to check
     *
     * @return True where the map contains the specified URL
     */
    @Override
    public final boolean contains(String urlOfItem) {
        return (cache != null) && cache.contains(urlOfItem);
    }

    /**
     * Inherited; Determines if the file associated with the URL is cached
     *
     * @return Whether the cache has the file of the URL; false if the {@param #cache} is null
     */
    @Override
    public final boolean isCached(final String urlOfItem)
    {
        return (cache != null) && cache.isCached(urlOfItem);
    }

    /**
     * Inherited; Returns the {@link CacheItem item}'s progress %(0-100) of the file associated with the URI identifier
     *
     * @param urlOfItem The url of the item (or its unique identifier)
     *
     * @return The {@param cache}'s item download percentage or -1 where not found
     */
    @Override
    public final int getProgress(final String urlOfItem)
    {
        // -1 signals that no cache is present.
        return (cache != null) ? cache.getProgress(urlOfItem) : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final CacheState getStatus(final String urlOfItem)
    {
        // NONE signals that no cache is present.
        return (cache != null) ? cache.getStatus(urlOfItem) : CacheState.NONE;
    }

    /**
     * Inherited; Returns the item file path of this AudioCacheService's cache, using system notation
     *
     * @return The {@param cache}'s file path or empty
     */
    @Override
    public final String getFilePath(final String urlOfItem)
    {
        return (cache != null) ? cache.getFilePath(urlOfItem) : "";
    }

    /**
     * Inherited; Returns the {@link File} name from the {@link CacheItem CacheItem}'s file URL in this AudioCacheService's cache
     *
     * @return The {@param cache}'s file name or empty
     */
    @Override
    public final String getFileName(final String urlOfItem)
    {
        return (cache != null) ? cache.getFileName(urlOfItem) : "";
    }

    /**
     * Inherited; Creates a file path for this AudioCacheService's cache {@link CacheItem CacheItem} of the param {@param urlOfItem}
     *
     * @return The {@param cache}'s new file path or empty
     */
    @Override
    public final String createFilePath(String urlOfItem)
    {
        return (cache != null) ? cache.createFilePath(urlOfItem) : "";
    }

    /**
     * Saves the current AudioCacheService's cache to the given file through the {@link AudioCacheSaver service}
     */
    final void saveCache(final String filename)
    {
        // A second request for the file already being saved is dropped. A save for a different
        // file replaces savingFilename.
        if ( (filename == null) || (filename.length() == 0) || (cache == null) || (filename.equals(savingFilename)) )
            return;

        // preparing the intent to start saving the downloading cache
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The parcelable extra needs the concrete AudioCacheMap type, so this cast fails if the
        // store is ever another AudioCacheStore.
        saverIntent.putExtra( "com.GalviTia.Eric.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saverIntent.putExtra( "com.GalviTia.Eric.extra.FILENAME", filename );
        // The saving fields are set before the service starts so that its result broadcast can be
        // matched against savingFilename.
        saving = true;
        savingFilename = filename;
        startService( saverIntent );
    }

    /**
     * Loads the AudioCacheService's cache from the given file through the {@link AudioCacheLoader service}
     */
    final void loadCache(final String filename)
    {
        // A repeat request for the file already loading is dropped, and the loader is not started
        // twice.
        if ( (filename == null) || (filename.length() == 0) || (cache == null) || (filename.equals(loadingFilename)) )
            return;

        // preparing the intent to start loading the cache
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra( "com.GalviTia.Eric.extra.FILENAME", filename );
        loading = true;
        loadingFilename = filename;
        startService( loaderIntent );

        // se quello pendening è proprio questo, non serve più
        if ( filename.equals( pendingFilename ) ) pendingFilename = "";
    }

    /**
     * Requests the loading of a AudioCacheMap with this service, <u>always saving the previous map</u> before loading a new one.<br/>
     * If there isn't any loaded AudioCacheMap, the requested one is loaded directly; if the requested one is already loaded, nothing is done.
     *
     * @param filename The filename of the map to load
     */
    public final void requestCache(final String filename)
    {
        // An empty filename is ignored.
        if ( filename.length() <= 0 )
            return;

        // With no map loaded from file there is nothing to save first. The map in memory, such as
        // the empty one made in onCreate, is simply replaced when the load ends.
        if ( (loadedFilename == null) || (loadedFilename.length() == 0) )
        {
            // se non hai nulla da salvare, carica direttamente il cache ...
            loadCache( filename );
        }
        else
        {
            // .. altrimenti salva prima il cache corrente e poi gestisci il nuovo cache filename
            // N.B. devi avere dei controlli che se lo stesso map viene richiesto più volte, non lo carica
            if ( !filename.equals( loadedFilename ) )
            {
                pendingFilename = filename;
                // The pending name is stored before the save starts because the saver receiver
                // reads it when the save ends. If saveCache returns early because a save of the
                // same file is already running, the pending load still starts when that running
                // save reports back.
                saveCache( loadedFilename );
            }
            else
                // se richiede di nuovo il già caricato, resetta lo stato di pending
                pendingFilename = "";
        }
    }

    /**
     * Cancels a download with URL param {@param urlOfItem} identifier, only if the {@link CacheState CacheState} status is {@link CacheState CacheState DOWNLOADING}<br/><br/>
     *
     * Tells the {@link FileDownloader FileDownloader} to cancel the ongoing downloading operation.
     *
     * @param urlOfItem The URI of the AudioCacheService's cache {@link CacheItem CacheItem} to cancel
     */
    public final void cancelDownload(final String urlOfItem)
    {
        if ( (cache == null) || (urlOfItem == null) || (urlOfItem.length() <= 0) )
            return;
        // se è attualmente in download, interrompi quest'ultimo
        final CacheState itemState = cache.getStatus(urlOfItem);
        // An item that is only queued is not cancelled and stays QUEUED. Items in any state other
        // than DOWNLOADING are also left alone.
        if (itemState == CacheState.QUEUED)
        {
            // in stato QUEUED non si interrompe nulla
        }
        else if (itemState == CacheState.DOWNLOADING)
        {
            // ..altrimenti, interrompilo
            final Intent cancelIntent = new Intent("com.GalviTia.Eric.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.GalviTia.Eric.extra.FROM_URI", urlOfItem);
            startService(cancelIntent);
        }
    }

    /**
     * Deletes the stored mapped {@link CacheItem item} file of the param {@param urlOfItem} identifier
     *
     * @param urlOfItem The URI of the item to delete it mapped file
     *
     * @return False on a missing cache or URI, without connection or if the item is not cached; true otherwise
     */
    public final boolean deleteFile(final String urlOfItem)
    {
        if ( (cache == null) || (urlOfItem == null) || (urlOfItem.length() <= 0) )
            return false;

        // se non hai connessione, abortisci
        if ( !ConnectivityChecker.isConnected() )
            return false;

        // se il file non è in cache, probabilmente è già stato cancellato
        if (!cache.isCached( urlOfItem ))
            return false;

        // prendi il path del file dal cache
        final String filePath = cache.getFilePath( urlOfItem );
        // An item that is cached but has no path counts as deleted, and its state is left
        // unchanged.
        if ( (filePath == null) || (filePath.length() <= 0) )
            return true;

        // se il file non esiste, probabilmente è già stato cancellato
        final File itemFile = new File( filePath );
        // A file already gone from disk resets the item to not downloaded and READY. No DELETED
        // broadcast is sent in this case.
        if ( !itemFile.exists() ) {
            cache.setDownloaded(urlOfItem, false);
            cache.setStatus(urlOfItem, CacheState.READY);
            return true;
        }

        // istanzia l'asynctask di cancellazione del file
        final FileDeleter deleteTask = new FileDeleter( new FileDeleter.DeleteCallback() {
            // e imposta il callback per ricevere la notifica di avvenuta cancellazione e chiama il service
            @Override
            public final void onResult(final boolean wereDeleted) {
                // This runs when the delete task finishes, and it updates whatever map the cache
                // field holds at that moment: none once onDestroy has run.
                if ( wereDeleted ) {
                    if ( cache != null ) {
                        cache.setDownloaded(urlOfItem, false);
                        cache.setStatus(urlOfItem, CacheState.READY);
                    }
                    broadcastDeleted(urlOfItem, filePath);
                } else {
                    // The message is built from a string resource with the file path filled in.
                    final String errorMessage = getString( R.string.unable_to_delete_file, filePath );
                    broadcastError(urlOfItem, errorMessage);
                }
            }
        });
        // prepara l'input per la cancellazione dei file
        deleteTask.execute( new String[]{ filePath } );
        // True means only that deletion has started. The outcome comes later as a DELETED or ERROR
        // broadcast.
        return true;
    }

    /**
     * Broadcast the {@link FileDownloader} of the param {@param urlOfItem} and {@param toFilePath} downloading
     *
     * @param urlOfItem The url of the item (or its unique identifier)
     * @param toFilePath The destination path of the downloading {@link File}
     */
    final void broadcastDownloading(final String urlOfItem, final String toFilePath)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction( "com.GalviTia.Eric.AudioCache.broadcast.DOWNLOADING" );
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GalviTia.Eric.extra.FROM_URI", urlOfItem);
        broadcast.putExtra("com.GalviTia.Eric.extra.TO_PATH", toFilePath);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast the {@link FileDownloader} of the param {@param urlOfItem} and {@param toFilePath} downloaded
     *
     * @param urlOfItem The url of the item (or its unique identifier)
     * @param toFilePath The destination path of the downloaded {@link File}
     * @param autoplay The autoplay flag of the download
     */
    final void broadcastDownloaded(final String urlOfItem, final String toFilePath, final boolean autoplay)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction( "com.GalviTia.Eric.AudioCache.broadcast.DOWNLOADED" );
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GalviTia.Eric.extra.FROM_URI", urlOfItem);
        broadcast.putExtra("com.GalviTia.Eric.extra.TO_PATH", toFilePath);
        broadcast.putExtra("com.GalviTia.Eric.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast the {@link FileDownloader} of the param {@param urlOfItem} and {@param toFilePath} already downloaded
     *
     * @param urlOfItem The url of the item (or its unique identifier)
     * @param toFilePath The destination path of the downloaded {@link File}
     * @param autoplay The autoplay flag of the request
     */
    final void broadcastExistingFile(final String urlOfItem, final String toFilePath, final boolean autoplay)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction( "com.GalviTia.Eric.AudioCache.broadcast.ALREADY_IN_CACHE" );
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GalviTia.Eric.extra.FROM_URI", urlOfItem);
        broadcast.putExtra("com.GalviTia.Eric.extra.TO_PATH", toFilePath);
        broadcast.putExtra("com.GalviTia.Eric.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast the {@link FileDownloader} of the param {@param urlOfItem} and {@param toFilePath} deleted
     *
     * @param urlOfItem The url of the item (or its unique identifier)
     * @param toFilePath The destination path of the downloaded {@link File}
     */
    final void broadcastDeleted(final String urlOfItem, final String toFilePath)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction( "com.GalviTia.Eric.AudioCache.broadcast.DELETED" );
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GalviTia.Eric.extra.FROM_URI", urlOfItem);
        broadcast.putExtra("com.GalviTia.Eric.extra.TO_PATH", toFilePath);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast the error of the param {@param urlOfItem}
     *
     * @param urlOfItem The url of the item (or its unique identifier)
     * @param error The error string that describes the error
     */
    final void broadcastError(final String urlOfItem, final String error)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction( "com.GalviTia.Eric.AudioCache.broadcast.ERROR" );
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GalviTia.Eric.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.GalviTia.Eric.extra.FILE", urlOfItem);
        sendBroadcast(broadcast);
    }

    /**
     * Broadcast the cancelled saving or loading of the param {@param urlOfFile} map file
     */
    final void broadcastCancelled(final String urlOfFile)
    {
        final Intent broadcast = new Intent();
        // The same action reports both cancelled saves and cancelled loads. Only the map filename
        // tells them apart.
        broadcast.setAction("com.GalviTia.Eric.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra( "com.GalviTia.Eric.extra.FILENAME", urlOfFile );
        sendBroadcast(broadcast);
    }

    /**
     * Sent once the saver reports the map written to this filename.
     */
    final void broadcastSaved(final String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.GalviTia.Eric.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra( "com.GalviTia.Eric.extra.FILENAME", filename );
        sendBroadcast(broadcast);
    }

    /**
     * Sent once the loaded map has replaced the current one and has its status listener set.
     */
    final void broadcastLoaded(final String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.GalviTia.Eric.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra( "com.GalviTia.Eric.extra.FILENAME", filename );
        sendBroadcast(broadcast);
    }

    /**
     * Inherited from Service class; init. this service main objects and sets the AudioCacheStore listener so if cache is init, it broadcast the status changes
     */
    @Override
    public void onCreate()
    {
        // crea il dispenser degli audio cacheitem
        if ( cache == null || cache == AudioCacheMap.EMPTY_CACHE ) cache = new AudioCacheMap();

        // sets the listener
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(final String urlOfItem, final CacheState newStatus)
            {
                broadcastStatus(urlOfItem, newStatus);
                if (listener != null) listener.onStatusChanged(urlOfItem, newStatus);
            }
        });

        // crea e registra un receiver per il file downloading
        if (downloaderReceiver == null) {

            // The downloader receiver is registered once per service instance. onDestroy
            // unregisters it and sets it back to null.
            final IntentFilter filter = new IntentFilter( "com.GalviTia.Eric.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction("com.GalviTia.Eric.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.GalviTia.Eric.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.GalviTia.Eric.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
        }

        // when null, never was started
        if (saverReceiver == null) {

            // crea un intent filter dedicato per ricevere messaggi dall'AudioCacheSaver
            final IntentFilter filter = new IntentFilter( "com.GalviTia.Eric.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.GalviTia.Eric.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.GalviTia.Eric.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // crea e registra il receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver( saverReceiver, filter );
                // The saving state is reset whenever the saver receiver is registered, because
                // only that receiver ever clears it.
                saving = false;
                savingFilename = "";
            }
        }

        // when null, never was started
        if (loaderReceiver == null) {

            // crea un intent filter dedicato per ricevere messaggi dall'AudioCacheLoader
            final IntentFilter filter = new IntentFilter( "com.GalviTia.Eric.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.GalviTia.Eric.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.GalviTia.Eric.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // crea e registra il receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver( loaderReceiver, filter );
                // The loading state is reset whenever the loader receiver is registered, because
                // only that receiver ever clears it.
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Registers a receiver that only accepts broadcasts sent from within this application
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
    {
        // Android 13 takes an export flag when registering. RECEIVER_NOT_EXPORTED keeps other
        // apps' broadcasts out, and apps targeting Android 14 or later must pass such a flag or
        // registration throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Uninstalls the receivers, saves the cache to the loaded filename, then it strips its listener
     */
    @Override
    public void onDestroy()
    {
        // remove the downloader receiver, it stops receiving broadcast messages from the downloader
        if ( downloaderReceiver != null )
        {
            // The receivers are removed before the final save below. The SAVED broadcast of that
            // save is therefore never handled here, and no pending load can follow it.
            unregisterReceiver( downloaderReceiver);
            downloaderReceiver = null;
        }

        // remove the saver receiver, it stops receiving messages from the saver
        if ( saverReceiver != null )
        {
            unregisterReceiver( saverReceiver);
            saverReceiver = null;
            saving = false;
            // Resetting savingFilename lets the final saveCache run even if a save of the loaded
            // file was still marked as running.
            savingFilename = "";
        }

        // remove the loader receiver, it stops receiving messages from the loader
        if ( loaderReceiver != null )
        {
            unregisterReceiver( loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // salva il cache corrente
        saveCache( loadedFilename );

        // remove the listener, it never receives anymore listener-caught events
        if (cache != null) cache.setListener(null);
        // From here on every forwarding method returns its neutral value: empty item, empty
        // string, -1, NONE or false.
        cache = null;
    }

    /**
     * Inherited from Service class; Called at startup: executes one of the responded actions
     *
     * @param intent The starting intent
     * @param flags The start flags
     * @param startId The start identifier
     *
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        // START does nothing but make sure the service exists, so that onCreate has registered the
        // receivers.
        if (action.equals("com.GalviTia.Eric.AudioCache.action.START"))
        {
            // do nothing just start
        }
        else if (action.equals("com.GalviTia.Eric.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra( "com.GalviTia.Eric.extra.FILENAME" );
            // An absent or empty filename falls back to the default map file.
            if (filename == null || filename.length() == 0) filename = "com.GalviTia.Eric_cache.dat";
            saveCache(filename);
        }
        else if (action.equals("com.GalviTia.Eric.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra( "com.GalviTia.Eric.extra.FILENAME" );
            if (filename == null || filename.length() == 0) filename = "com.GalviTia.Eric_cache.dat";
            loadCache(filename);
        }
        else if (action.equals("com.GalviTia.Eric.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.GalviTia.Eric.AudioCache.action.DOWNLOAD"))
        {
            // Missing OVERWRITE and AUTOPLAY extras default to false, and a missing URI makes
            // download return false.
            download(intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI"), intent.getBooleanExtra("com.GalviTia.Eric.extra.OVERWRITE", false), intent.getBooleanExtra("com.GalviTia.Eric.extra.AUTOPLAY", false));
        }
        else if (action.equals("com.GalviTia.Eric.AudioCache.action.DELETE"))
        {
            deleteFile(intent.getStringExtra("com.GalviTia.Eric.extra.FROM_URI"));
        }

        // The system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Inherited from Service class; Called at binding: returns a ServiceBinder object holding this service
     *
     * @param intent The binding intent, unused
     *
     * @return The Binder object
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<AudioCacheService>(this); }

    /**
     * Inherited from Service class; Called at unbinding: returns true
     *
     * @param intent The binding intent, unused
     *
     * @return True so that {@link #onRebind(Intent rebindIntent)} is called on a later bind
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }
}
