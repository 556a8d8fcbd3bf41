package com.priraro.hummingbird.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's account store (tokens, client id, email, nickname, likes and bookmarks), kept apart
 * from the "PREFS" file. Every value is a string; a null value removes its key.
 */
public class PreferenceEditor {

    private final SharedPreferences store;

    public PreferenceEditor(Context context, String name) {
        store = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return store.getString(key, null);
    }

    public void putString(String key, String value) {
        store.edit().putString(key, value).commit();
    }

    public boolean contains(String key) {
        return store.contains(key);
    }

    public void remove(String key) {
        store.edit().remove(key).commit();
    }
}
