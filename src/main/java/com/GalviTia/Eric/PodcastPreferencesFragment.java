/*
 * Shows the preference screen and reacts to changes in shared preferences while resumed. When a
 * preference changes, the listener takes the result of a(key) and, only if it is a ListPreference,
 * passes that list's f() result to its a(). onResume does the same for the cached
 * DEFAULT_PLAY_MODE list and then registers the listener, and onPause removes it, so changes are
 * tracked only while the fragment is resumed.
 */
package com.GalviTia.Eric;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Throws unless the state checked below already exists, so it must run after super.onCreate.
     * It stores the screen returned by a_4.a in a_4.b when that screen differs, calling l() on the
     * previous one, and then caches the DEFAULT_PLAY_MODE entry.
     */
    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = null;
        preferenceScreen = this.a_4.a(d_3, this.a_4.b);

        boolean result = false;
        if (preferenceScreen != this.a_4.b) {
            if (this.a_4.b != null) {
                this.a_4.b.l();
            }

            this.a_4.b = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            this.b = true;
            // Skips posting when a message 1 is already queued, so repeated calls queue it only
            // once.
            if (this.c_3 && !this.e.hasMessages(1)) {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        // The cast requires the DEFAULT_PLAY_MODE entry to be a ListPreference, and onResume
        // dereferences the result.
        this.playModePreference = (ListPreference)this.a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = android.support.v7.preference.c.a(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on a() having set playModePreference before the fragment resumes.
        playModePreference.a(playModePreference.f().toString());

        SharedPreferences prefs = android.support.v7.preference.c.a(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // A result that is not a ListPreference, including null, is ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.a(listPref.f());
        }
    }

}
