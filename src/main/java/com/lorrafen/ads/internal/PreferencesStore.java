package com.lorrafen.ads.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Set;

/**
 * Helper class - abstraction over AD SDK SharedPreferences
 */
@SuppressWarnings("WeakerAccess")
public abstract class PreferencesStore {
    /**
     * Every read, write and remove passes its key through toKey, so an override changes the stored
     * key space consistently.
     */
    protected final Context context;
    protected final SharedPreferences preferences;

    /**
     * Subclasses must invoke this constructor
     *
     * @param context provides access to application specific resources and classes.
     */
    protected PreferencesStore(Context context) {
        this.context = context;
        // getPreferencesName() runs here, before subclass field initializers and constructor
        // bodies. An override must not read subclass instance fields, which are still null or zero
        // at this point. Two stores returning the same name share one file.
        this.preferences = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
    }

    /**
     * Must return unique SharedPreferences name
     *
     * @return unique SharedPreferences name
     */
    @NonNull
    protected abstract String getPreferencesName();

    /**
     * Must return key for SharedPreferences.
     * It can simply return incoming key or modify it as necessary
     *
     * @param key key for value in SharedPreferences
     * @return key for SharedPreferences
     */
    @NonNull
    protected String toKey(@NonNull final String key) {
        // The default keeps keys unchanged. An override must map a given key the same way every
        // time, or values written earlier can no longer be read or removed.
        return key;
    }

    /**
     * Saves property to SharedPreferences synchronously.
     *
     * @param key   preference key
     * @param value value (String)
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    protected void commitString(@NonNull final String key, @NonNull final String value) {
        // commit() writes to disk on the calling thread and blocks until done. Its success flag is
        // ignored, so callers never learn whether the write reached disk.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(toKey(key), value);
        editor.commit();
    }

    /**
     * Saves property to SharedPreferences asynchronously.
     *
     * @param key   preference key
     * @param value value (String)
     */
    protected void applyString(@NonNull final String key, @NonNull final String value) {
        // apply() updates the in-memory map at once, so later reads see the value. The disk write
        // happens afterwards in the background and reports no result.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(toKey(key), value);
        editor.apply();
    }

    /**
     * Saves property to SharedPreferences synchronously.
     *
     * @param key   preference key
     * @param value value (int)
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    protected void commitInt(@NonNull final String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(toKey(key), value);
        editor.commit();
    }

    /**
     * Saves property to SharedPreferences asynchronously.
     *
     * @param key   preference key
     * @param value value (int)
     */
    protected void applyInt(@NonNull final String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(toKey(key), value);
        editor.apply();
    }

    /**
     * Saves property to SharedPreferences synchronously.
     *
     * @param key   preference key
     * @param value value (long)
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    protected void commitLong(@NonNull final String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(toKey(key), value);
        editor.commit();
    }

    /**
     * Saves property to SharedPreferences asynchronously.
     *
     * @param key   preference key
     * @param value value (long)
     */
    protected void applyLong(@NonNull final String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(toKey(key), value);
        editor.apply();
    }

    /**
     * Saves property to SharedPreferences synchronously.
     *
     * @param key   preference key
     * @param value value (boolean)
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    protected void commitBoolean(@NonNull final String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(toKey(key), value);
        editor.commit();
    }

    /**
     * Saves property to SharedPreferences asynchronously.
     *
     * @param key   preference key
     * @param value value (boolean)
     */
    protected void applyBoolean(@NonNull final String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(toKey(key), value);
        editor.apply();
    }

    /**
     * Saves property to SharedPreferences synchronously.
     *
     * @param key   preference key
     * @param value value (String Set)
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    protected void commitStringSet(@NonNull final String key, @NonNull final Set<String> value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(toKey(key), value);
        editor.commit();
    }

    /**
     * Saves property to SharedPreferences asynchronously.
     *
     * @param key   preference key
     * @param value value (String Set)
     */
    protected void applyStringSet(@NonNull final String key, @NonNull final Set<String> value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(toKey(key), value);
        editor.apply();
    }

    /**
     * Removes property from SharedPreferences synchronously.
     *
     * @param key preference key
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    protected void commitRemove(@NonNull final String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(toKey(key));
        editor.commit();
    }

    /**
     * Removes property from SharedPreferences asynchronously.
     *
     * @param key preference key
     */
    protected void applyRemove(@NonNull final String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(toKey(key));
        editor.apply();
    }

    /**
     * Gets property from SharedPreferences.
     *
     * @param key          preference key
     * @param defaultValue default value if there is no such preference, may be null
     * @return preference value
     */
    @Nullable
    protected String getString(@NonNull final String key, @Nullable final String defaultValue) {
        // As with every getter here, a key stored under a different type throws ClassCastException
        // rather than returning the default.
        return preferences.getString(toKey(key), defaultValue);
    }

    /**
     * Gets property from SharedPreferences.
     *
     * @param key preference key
     * @return preference value. If there is no such preference then empty string will be returned
     */
    @NonNull
    protected String getStringOrEmpty(@NonNull final String key) {
        // An absent key and a stored empty string both come back as the empty string.
        return preferences.getString(toKey(key), "");
    }

    /**
     * Gets property from SharedPreferences.
     *
     * @param key          preference key
     * @param defaultValue default value if there is no such preference
     * @return preference value
     */
    protected int getInt(@NonNull final String key, int defaultValue) {
        return preferences.getInt(toKey(key), defaultValue);
    }

    /**
     * Gets property from SharedPreferences.
     *
     * @param key          preference key
     * @param defaultValue default value if there is no such preference
     * @return preference value
     */
    protected long getLong(@NonNull final String key, long defaultValue) {
        return preferences.getLong(toKey(key), defaultValue);
    }

    /**
     * Gets property from SharedPreferences.
     *
     * @param key          preference key
     * @param defaultValue default value if there is no such preference
     * @return preference value
     */
    protected boolean getBoolean(@NonNull final String key, boolean defaultValue) {
        return preferences.getBoolean(toKey(key), defaultValue);
    }

    /**
     * Gets property from SharedPreferences.
     *
     * @param key          preference key
     * @param defaultValue default value if there is no such preference
     * @return preference value
     */
    @Nullable
    protected Set<String> getStringSet(@NonNull final String key, @Nullable final Set<String> defaultValue) {
        return preferences.getStringSet(toKey(key), defaultValue);
    }

    /**
     * Removes all preferences from SharedPreferences store synchronously.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public void commitClear() {
        // clear() removes every key in this file, whatever toKey would produce, including keys
        // written by any other store using the same name.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Removes all preferences from SharedPreferences store asynchronously.
     */
    public void applyClear() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
}
