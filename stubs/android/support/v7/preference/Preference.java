/*
 * Stand-in for the obfuscated support library's Preference: wraps an android.preference.Preference;
 * a(summary) sets its summary.
 */
package android.support.v7.preference;

public class Preference {

    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /**
     * Each lookup makes a new wrapper, not the library's single Preference object.
     */
    static Preference wrap(android.preference.Preference preference) {
        if (preference instanceof android.preference.ListPreference)
            return new ListPreference(preference);
        return preference != null ? new Preference(preference) : null;
    }

    public void a(CharSequence summary) {
        preference.setSummary(summary);
    }
}
