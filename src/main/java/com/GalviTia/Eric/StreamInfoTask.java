/*
 * Fetches a SHOUTcast server's /stats XML off the main thread and turns it into a
 * ShoutcastMetadata. doInBackground derives the stats address from the stream location, collects
 * the text of each element directly under the root, and parses the known tags. Any failure is
 * reduced to a message kept in error. onPostExecute then hands either the metadata, or the
 * location and that message, to the CompletionListener on the main thread.
 */
package com.GalviTia.Eric;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the SHOUTcast status (the server's /stats XML) of the live stream at the given location.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    public interface CompletionListener {
        void onTaskComplete(StreamInfoTask task, ShoutcastMetadata metadata);

        void onTaskError(StreamInfoTask task, String url, String errMsg);
    }

    public interface Callback {
        void onInfo(ShoutcastMetadata metadata);

        void onError(String error, int urlType);
    }

    private final CompletionListener listener;
    /**
     * url and error are written in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards on the main thread.
     */
    private String url;
    private String error;

    public StreamInfoTask(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        url = urls[0];
        Uri stream = Uri.parse(url);
        try {
            HttpURLConnection con = DownloadHelper.openConnection(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/stats?sid=1", "text/xml", null, 15000, 15000);
            if (con == null)
                throw new IOException(url);
            Map<String, String> values = new HashMap<>();
            try (InputStream in = con.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Depth 2 means a direct child of the root element; a repeated tag keeps its
                    // last text.
                    if (event == XmlPullParser.START_TAG && parser.getDepth() == 2)
                        values.put(parser.getName(), parser.nextText());
                }
            }
            ShoutcastMetadata metadata = new ShoutcastMetadata();
            // A missing tag gives parseInt null, which throws NumberFormatException and so ends in
            // the error path.
            metadata.online = Integer.parseInt(values.get("STREAMSTATUS"));
            metadata.currentListeners = Integer.parseInt(values.get("CURRENTLISTENERS"));
            metadata.uniqueListeners = Integer.parseInt(values.get("UNIQUELISTENERS"));
            metadata.peakListeners = Integer.parseInt(values.get("PEAKLISTENERS"));
            metadata.maxListeners = Integer.parseInt(values.get("MAXLISTENERS"));
            metadata.bitrate = Integer.parseInt(values.get("BITRATE"));
            metadata.streamName = values.get("SERVERTITLE");
            return metadata;
        } catch (IOException | XmlPullParserException | NumberFormatException e) {
            error = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata != null)
            listener.onTaskComplete(this, metadata);
        else
            listener.onTaskError(this, url, error);
    }
}
