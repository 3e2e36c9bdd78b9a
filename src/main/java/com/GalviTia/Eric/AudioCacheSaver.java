/*
 * Serialises the map parcelled in each intent into the app's private file, using the format
 * AudioCacheLoader reads. It then broadcasts SAVED or ERROR along with the filename.
 */
package com.GalviTia.Eric;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map of each intent to its FILENAME in the app's files, then broadcasts
 * SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.GalviTia.Eric.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.GalviTia.Eric.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces the earlier contents, so a write that fails partway can leave a
        // short file, which a later load reports as ERROR.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(out);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR; only the filename is attached, not the map.
        Intent broadcast = new Intent("com.GalviTia.Eric.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GalviTia.Eric.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
