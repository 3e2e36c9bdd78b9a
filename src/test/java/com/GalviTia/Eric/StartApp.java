package com.GalviTia.Eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (EpisodeServer server = new EpisodeServer()) {
            List<String> broadcasts = new ArrayList<>();
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
                filter.addAction("com.GalviTia.Eric.Podcast26353.PlaylistManager.broadcast." + name);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent.getAction().replaceFirst(".*\\.", ""));
                }
            }, filter);

            ServiceHost host = new ServiceHost();
            Podcast26353 activity = Robolectric.buildActivity(Podcast26353.class).setup().get();
            host.idle();

            View screen = activity.getWindow().getDecorView();
            ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < rows.getChildCount(); i++)
                titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.episode_title)).getText().toString());
            System.out.println("Playlist manager: " + String.join(" -> ", broadcasts));
            System.out.println("Episodes shown: " + titles);

            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/podcast-start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Podcast26353_track_titles)), titles);
            assertTrue(new File(activity.getFilesDir(), "Podcast26353_playlist.json").exists());
        }
    }
}
