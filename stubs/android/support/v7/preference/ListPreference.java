/*
 * Stand-in for the obfuscated support library's ListPreference: f() gives the entry of the stored
 * value of the wrapped android.preference.ListPreference.
 */
package android.support.v7.preference;

public class ListPreference extends Preference {

    ListPreference(android.preference.Preference preference) {
        super(preference);
    }

    public CharSequence f() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
