/*
 * Stand-in for the obfuscated support library's PreferenceManager statics (c.a gives the default
 * SharedPreferences): hands on to android.preference.PreferenceManager.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class c {

    public static SharedPreferences a(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
