// Stand-in for Firebase Remote Config: a key/value store whose fetched values become active on
// activateFetched(). No Firebase project serves this app, so a fetch succeeds with no values.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings;
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    /**
     * This works with no FirebaseApp, whereas Firebase's getInstance throws IllegalStateException
     * when the default app is not initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // The settings are stored but never read, so developer mode changes nothing. In Firebase
        // it lifts fetch throttling.
        this.settings = settings;
    }

    public synchronized Task<Void> fetch() {
        // Each fetch finishes at once with an empty map, so a following activateFetched empties
        // the active values too. A Firebase fetch loads the project's values asynchronously.
        fetched = new HashMap<>();
        Log.i("Firebase", "remote config fetched " + fetched.size() + " values");
        return new Task<>(true);
    }

    /** Makes the last fetched values the active ones; false when nothing was fetched since. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /** The active keys starting with prefix; a null prefix gives all keys. */
    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : active.keySet()) {
            if (prefix == null || key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The active value, or "" for a key with none. */
    public synchronized String getString(String key) {
        String value = active.get(key);
        return value != null ? value : "";
    }
}
