/*
 * Hosts the preferences screen. onCreate places a PodcastPreferencesFragment into the layout's
 * content area and installs the toolbar as the action bar, and the home button finishes the
 * activity. The static getDefaultPlayMode lets other code read the stored DEFAULT_PLAY_MODE
 * choice, which falls back to STREAM.
 */
package com.GalviTia.Eric;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when nothing is stored. A stored value that is not a PlayMode name makes
     * valueOf throw IllegalArgumentException.
     */
    public static PlayMode getDefaultPlayMode (Context ctx)
    {
        PlayMode mode = PlayMode.STREAM;

        SharedPreferences prefs = android.support.v7.preference.c.a(ctx);
        if (prefs != null) {
            String val = null;
            val = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            mode = PlayMode.valueOf(val);
        }

        return mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // A layout without the toolbar skips setSupportActionBar, and the setup below then runs
        // only if getSupportActionBar still returns a bar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            actionBar.a(true);
            actionBar.b(true);

            actionBar.a(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen, and the event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        PreferenceUtils.onActivityStopped(this);
    }
}
