/*
 * Stand-in for the obfuscated support library's PreferenceScreen: wraps an
 * android.preference.PreferenceScreen; b(key) finds a preference, l() detaches its preferences.
 */
package android.support.v7.preference;

public class PreferenceScreen extends Preference {

    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        super(screen);
        this.screen = screen;
    }

    public Preference b(String key) {
        return wrap(screen.findPreference(key));
    }

    public void l() {
        screen.removeAll();
    }
}
