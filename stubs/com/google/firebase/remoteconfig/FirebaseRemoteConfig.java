// Stands in for Firebase Remote Config (values published by tests, fetched and activated in memory) in this build.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static final Map<String, String> published = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched, active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> e : defaults.entrySet()) this.defaults.put(e.getKey(), String.valueOf(e.getValue()));
    }

    /** Nothing to configure: this stand-in does not throttle fetches. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public Task<Void> fetch() {
        return fetch(43200);
    }

    /** Takes a copy of the published values; they count only after activateFetched. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = new HashMap<>(published);
        return Tasks.forResult(null);
    }

    /** True when fetched values were made active, false when nothing new was fetched. */
    public boolean activateFetched() {
        if (fetched == null) return false;
        active = fetched;
        fetched = null;
        return true;
    }

    /** The active value, else the default, else "". */
    public String getString(String key) {
        String value = value(key);
        return value == null ? "" : value;
    }

    /** The active value, else the default, as a number; 0 when missing or not a number. */
    public double getDouble(String key) {
        try {
            return Double.parseDouble(value(key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private String value(String key) {
        return active.containsKey(key) ? active.get(key) : defaults.get(key);
    }

    /** For tests only: publishes a value on the server side; the app sees it after fetch and activateFetched. */
    public static void publishForTest(String key, Object value) {
        published.put(key, String.valueOf(value));
    }

    /** For tests only: forgets published, fetched, active and default values. */
    public static void resetForTest() {
        published.clear();
        INSTANCE.defaults.clear();
        INSTANCE.fetched = null;
        INSTANCE.active = new HashMap<>();
    }
}
