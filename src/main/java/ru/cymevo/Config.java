/*
 * Every caller shares one private preferences file. Each put or remove opens its own editor and
 * commits it synchronously, so the value is stored when the call returns, but each call is a
 * separate write.
 */
package ru.cymevo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application's one preferences file and the small write helpers its callers use. Each write
 * is committed at once.
 */
public class Config {
    /**
     * Changing this name sends every reader and writer to a new, empty file.
     */
    private static final String PREFERENCES_NAME = "settings";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public static void putInt(SharedPreferences preferences, String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static void putLong(SharedPreferences preferences, String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public static void putString(SharedPreferences preferences, String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static void remove(SharedPreferences preferences, String key) {
        // Later reads of the key then get the caller's default.
        preferences.edit().remove(key).commit();
    }
}
