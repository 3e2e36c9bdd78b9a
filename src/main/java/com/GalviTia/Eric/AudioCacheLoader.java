/*
 * Runs on an IntentService worker thread, deserialising an AudioCacheMap from the app's private
 * file named in the intent. It then broadcasts the outcome with that same filename, so a receiver
 * can tell which file finished.
 */
package com.GalviTia.Eric;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map of each intent's FILENAME from the app's files and broadcasts LOADED with it as
 * AUDIO_CACHE, or ERROR when the file cannot be read. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.GalviTia.Eric.extra.FILENAME");
        Intent broadcast = new Intent("com.GalviTia.Eric.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap map;
        // try-with-resources closes the stream on every path, including the failures below.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            // A missing file only means nothing was saved yet, so the load still counts as LOADED,
            // with an empty map.
            map = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            map = null;
            broadcast.setAction("com.GalviTia.Eric.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.GalviTia.Eric.extra.FILENAME", filename);
        broadcast.putExtra("com.GalviTia.Eric.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }
}
