package com.norvorio.exercise.exerciseapp.nordic.android.autoconnection;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared access to the app's one private SharedPreferences file, where the services keep the
 * saved device and the exercise settings as strings.
 */
public class SharePreManger {

    private static final String PREFERENCES_NAME = "com.norvorio.exercise.exerciseapp.PREFERENCES";

    private static SharePreManger instance = null;

    private final SharedPreferences sharedPreferences;

    private SharePreManger(Context context) {
        // The application context is kept rather than the caller's, so the singleton holds no
        // activity or service alive.
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first callers cannot build two instances; later calls ignore the context
     * they pass.
     */
    public static synchronized SharePreManger getInstance(Context context) {
        if (instance == null) {
            instance = new SharePreManger(context);
        }
        return instance;
    }

    public boolean getContain(String key) {
        return sharedPreferences.contains(key);
    }

    /**
     * Returns an empty string when the key is not stored.
     */
    public String getString(String key) {
        return sharedPreferences.getString(key, "");
    }

    /**
     * Written with commit, so the next read sees the value at once.
     */
    public void setString(String key, String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }

    public void removeString(String key) {
        sharedPreferences.edit().remove(key).commit();
    }
}
