/*
 * Opens HTTP connections and streams a response body into a file while reporting progress.
 * openConnection only sets up the request. The content-type check and saveToFile then connect it,
 * and saveToFile always disconnects at the end, so one connection serves one download. The
 * callback learns the expected total once, when the server sends a length, then gets the running
 * byte count after every buffer, and can stop the copy by answering true.
 */
package com.GalviTia.Eric;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** HTTP downloads for FileDownloader. */
final class DownloadHelper {

    /** Told the expected size (addBytes) and each count of bytes received; onProgress answers cancel. */
    interface DownloadCallback {
        boolean onProgress(long bytesReceived);

        void addBytes(long bytes);
    }

    /** An HTTP connection to uri, or null when uri is not an HTTP location. */
    static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        // Only builds the connection; nothing is sent until a later call needs the response, so
        // the headers and timeouts set below still apply.
        URLConnection con = new URL(uri).openConnection();
        if (!(con instanceof HttpURLConnection))
            return null;
        if (acceptHeader != null)
            con.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            con.setRequestProperty("User-Agent", userAgent);
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        return (HttpURLConnection) con;
    }

    /** Whether the response's content type, parameters aside, is one of the given types. */
    static boolean isUnacceptableContentType(HttpURLConnection con, Collection<String> types) {
        String type = con.getContentType();
        if (type == null)
            return false;
        // Drops the parameters, so "text/html; charset=UTF-8" is compared as "text/html", ignoring
        // case.
        type = type.split(";")[0].trim();
        for (String unacceptable : types) {
            if (unacceptable.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    /** Writes the response to file, stopping when the callback answers cancelled. */
    static void saveToFile(HttpURLConnection con, File file, DownloadCallback callback) throws IOException {
        try (InputStream in = con.getInputStream();
             OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            long length = con.getContentLength();
            // getContentLength is -1 when the length is unknown, and addBytes is then skipped.
            if (length > 0)
                callback.addBytes(length);
            byte[] buffer = new byte[8192];
            long received = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                received += n;
                if (callback.onProgress(received))
                    break;
            }
        } finally {
            con.disconnect();
        }
    }
}
