/*
 * Runs one first launch: the broadcasts are recorded from the start, and the titles are read from
 * each row of the list. The assertions come after the printing and the picture, so both are
 * produced even when a check fails.
 */
package com.GalviTia.Eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: opens the app at its launcher screen, with the sample episodes served on this machine,
 * prints what the playlist manager broadcast and the titles the list shows, and writes a picture of
 * the screen to target/podcast-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        String manager = "com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast.";
        listen(manager + "PLAYLIST_LOADED", manager + "PLAYLIST_NOT_LOADED", manager + "PLAYLIST_EXPANDED",
                manager + "PLAYLIST_SAVED", manager + "ERROR");
        Podcast26353 screen = openList();

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlistOf(screen).size(); i++)
            titles.add(((android.widget.TextView) row(screen, i).findViewById(R.id.episode_title)).getText().toString());
        System.out.println("Playlist manager: " + String.join(" -> ", heard));
        System.out.println("Episodes shown: " + titles);

        View window = screen.getWindow().getDecorView();
        // Sized from the decor view as laid out; the NATIVE graphics mode makes draw produce real
        // pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, whose target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/podcast-start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A first launch with no saved file: not loaded, then expanded, then saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Podcast26353_track_titles)), titles);
        assertTrue(new File(screen.getFilesDir(), "Podcast26353_playlist.json").exists());
    }
}
