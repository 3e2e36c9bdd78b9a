/*
 * Handles one request at a time on the IntentService worker thread. openAudio picks the input by
 * the item's kind. onHandleIntent describes the media-store row, opens an output as the Android
 * version requires, copies the bytes and sets the row as the default. One broadcast is built
 * first, switched to ERROR on a caught exception and sent at the end.
 */
package com.GalviTia.Eric;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Makes an item the default ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type): copies its asset in AUDIO_FOLDER, its file on the device or its remote file to the folder
 * the system keeps such sounds in, registers the copy with the media store and sets it as the
 * default. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.GalviTia.Eric.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the item becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
        try (InputStream in = openAudio(item, folder)) {
            // Alarm and notification types go to their own folders; any other type value,
            // TYPE_RINGTONE included, goes to the ringtones folder.
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = URLUtil.guessFileName(item.uri, null, null);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Each flag is true only for its own type; for a type other than these three, all are
            // false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            // From Android 10 on, shared media is written through the content resolver instead of
            // a file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store places the copy in the folder and hands out the stream to it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Before Android 10 the copy is a real file in the public folder, recorded in
                // DATA; a file of the same name is overwritten.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
            }
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
            // Runs only after the copy completes, so the default never points to a half-written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            broadcast.setAction(PREFIX + "ERROR");
            broadcast.putExtra("com.GalviTia.Eric.extra.ERROR_MESSAGE", e.getMessage());
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /** The item's asset in folder, its file on the device, else its location over HTTP. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item == null)
            throw new FileNotFoundException(getString(R.string.error_could_not_get_selected_item));
        // Assets resolve under folder when it is set: folder "audio" and uri "a.mp3" open
        // "audio/a.mp3"; a null or empty folder opens the uri as it is.
        if (item.isAssetFile())
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        if (item.isExternal())
            return new FileInputStream(item.uri);
        // Asks for any audio type, sends no User-Agent, and waits 30 s to connect and 60 s between
        // reads.
        HttpURLConnection con = DownloadHelper.openConnection(item.uri, "audio/*", null, 30000, 60000);
        if (con == null)
            throw new FileNotFoundException(getString(R.string.error_could_not_get_selected_item));
        // Sends the request; an HTTP error status surfaces here as an IOException, which the
        // caller turns into an ERROR broadcast.
        return con.getInputStream();
    }
}
