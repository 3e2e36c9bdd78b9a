/*
 * Holds per-location cache records in a HashMap and serialises them with a DataOutputStream; the
 * same byte format serves the saved file and Parcel transfer. Setters create a record on first use
 * through item(), while getters never create one and fall back to the shared empty CacheItem. Only
 * setStatus notifies the registered StatusListener, and only when the state really changes.
 */
package com.GalviTia.Eric;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The AudioCacheStore that AudioCacheService keeps and AudioCacheSaver / AudioCacheLoader write and
 * read. Downloads go to the Podcasts folder of the external storage.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * Built once when the class loads, so its directory is the podcast folder path at that moment.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Written first by write, so a map read back keeps the directory it was saved with, not the
     * current one.
     */
    private final String directory;
    private StatusListener listener;

    public AudioCacheMap() {
        this(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath());
    }

    private AudioCacheMap(String directory) {
        this.directory = directory;
    }

    /**
     * Inserts on a miss, so contains() turns true afterwards; the getters use items.get directly
     * to avoid that.
     */
    private CacheItem item(String urlOfItem) {
        CacheItem item = items.get(urlOfItem);
        if (item == null) {
            item = new CacheItem();
            items.put(urlOfItem, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String urlOfItem) {
        CacheItem item = items.get(urlOfItem);
        // The shared empty item is handed out to readers only; every writer goes through item()
        // instead.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String urlOfItem, int perc) {
        item(urlOfItem).progress = perc;
    }

    @Override
    public void setProgressStatus(String urlOfItem, int perc, CacheItem.CacheState status) {
        // The position is set before the state, so a listener told of the change already sees the
        // new position.
        setProgress(urlOfItem, perc);
        setStatus(urlOfItem, status);
    }

    /** Tells the listener when the state changes. */
    @Override
    public void setStatus(String urlOfItem, CacheItem.CacheState status) {
        CacheItem item = item(urlOfItem);
        // An unchanged state is not announced again, so repeated identical updates reach the
        // listener once.
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(urlOfItem, status);
        }
    }

    @Override
    public void setFilePath(String urlOfItem, String filePath) {
        item(urlOfItem).filePath = filePath;
    }

    @Override
    public void setDownloaded(String urlOfItem, boolean isDownloaded) {
        item(urlOfItem).downloaded = isDownloaded;
    }

    @Override
    public boolean contains(String urlOfItem) {
        return items.containsKey(urlOfItem);
    }

    @Override
    public boolean isCached(String urlOfItem) {
        return getItem(urlOfItem).downloaded;
    }

    @Override
    public int getProgress(String urlOfItem) {
        return getItem(urlOfItem).progress;
    }

    @Override
    public CacheItem.CacheState getStatus(String urlOfItem) {
        return getItem(urlOfItem).status;
    }

    @Override
    public String getFilePath(String urlOfItem) {
        return getItem(urlOfItem).filePath;
    }

    @Override
    public String getFileName(String urlOfItem) {
        // For an item with the default "" path this gives "".
        return new File(getFilePath(urlOfItem)).getName();
    }

    /**
     * A new path, at which no file is yet: the file name guessed from the location, after the
     * location's hash and, when that is taken, a number.
     */
    @Override
    public String createFilePath(String urlOfItem) {
        // Example: a location whose hashCode is 255 and whose guessed name is show.mp3 gives
        // 000000ff-show.mp3, then 000000ff-1-show.mp3 and 000000ff-2-show.mp3 while the earlier
        // ones exist. A negative hash prints as its 32-bit two's complement, so the prefix is
        // always eight hex digits. Nothing is created here, so the path stays free only until
        // something writes to it.
        String name = URLUtil.guessFileName(urlOfItem, null, null);
        File file = new File(directory, String.format("%08x-%s", urlOfItem.hashCode(), name));
        for (int n = 1; file.exists(); n++)
            file = new File(directory, String.format("%08x-%d-%s", urlOfItem.hashCode(), n, name));
        return file.getPath();
    }

    /** Writes the map in the form that read takes back, for the map file and the parcel alike. */
    void write(DataOutputStream out) throws IOException {
        // Layout: directory, count, then for each entry its key, filePath, downloaded, status name
        // and progress. read consumes them in this exact order, and writeUTF rejects a string over
        // 65535 encoded bytes.
        out.writeUTF(directory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            // The state is stored by name, so a renamed constant makes old data fail valueOf when
            // it is read back.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        // The listener is not stored, so a map that is read back has none until setListener is
        // called.
        AudioCacheMap map = new AudioCacheMap(in.readUTF());
        for (int n = in.readInt(); n > 0; n--) {
            // Duplicate keys in the stream collapse into one record, and the later values win.
            CacheItem item = map.item(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // An over-long string (UTFDataFormatException) is how write can fail here; it surfaces
            // unchecked because writeToParcel cannot throw IOException.
            throw new IllegalStateException(e);
        }
        // The whole map travels as one byte array, which CREATOR takes back with createByteArray.
        out.writeByteArray(bytes.toByteArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
