/*
 * Reads five tags from a remote file with MediaMetadataRetriever on the AsyncTask background
 * thread. It then reports to the listener on the main thread: the tags on success, or the source
 * and an error text on failure. setDataSource is package-private and not final, so a subclass can
 * accept another kind of source.
 */
package com.GalviTia.Eric;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags (title, album, artist, genre, year) of the remote file at the given location. */
public class RemoteInfoTask extends TrackInfoTask<Object, String[]> {

    public interface CompletionListener {
        void onTaskComplete(RemoteInfoTask task, String title, String album, String artist, String genre, String year);

        void onTaskError(RemoteInfoTask task, String url, String errMsg);
    }

    private final CompletionListener listener;
    private Object source;
    private String error;

    public RemoteInfoTask(CompletionListener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the source: here a location. */
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        // Casts the source to String; the empty header map adds no request headers.
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    protected String[] doInBackground(Object... sources) {
        // Kept so onPostExecute can name the source on failure.
        source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            // Order matters: onPostExecute passes indexes 0 to 4 as title, album, artist, genre
            // and year; a missing tag is null.
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught because setDataSource reports an unreadable source with
            // IllegalArgumentException.
            error = e.toString();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // A release failure only records its text; tags already read are still returned,
                // and this error is then not reported.
                error = e.toString();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (tags != null)
            listener.onTaskComplete(this, tags[0], tags[1], tags[2], tags[3], tags[4]);
        else
            listener.onTaskError(this, String.valueOf(source), error);
    }
}
