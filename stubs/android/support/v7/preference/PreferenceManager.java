/*
 * Stand-in for the obfuscated support library's PreferenceManager (a fragment's field a_4):
 * a(xmlRes, root) inflates a preferences XML through android.preference.PreferenceManager; field b
 * is the current screen.
 */
package android.support.v7.preference;

import android.app.Activity;

public class PreferenceManager {

    public PreferenceScreen b;
    private final Activity activity;
    private final android.preference.PreferenceManager manager;

    PreferenceManager(Activity activity) {
        this.activity = activity;
        manager = new android.preference.PreferenceManager(activity, 100);
    }

    public PreferenceScreen a(int xmlRes, PreferenceScreen root) {
        return new PreferenceScreen(manager.inflateFromResource(activity, xmlRes,
                root != null ? root.screen : null));
    }
}
