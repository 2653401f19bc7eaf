package ru.quarebex.android.app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes string values in the app's default shared preferences.
 */
public class AndroidUtils {

    /**
     * Returns null when no value is stored under the key.
     */
    public static String getSharedPreference(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void setSharedPreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void removeSharedPreference(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
