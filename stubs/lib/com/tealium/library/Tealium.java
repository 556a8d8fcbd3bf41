// Stand-in for the Tealium library (com.tealium:library), which no registry serves.
package com.tealium.library;

import android.app.Application;

import com.tealium.internal.listeners.WebViewCreatedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named instances, as in the library. Events and views are not sent anywhere: each instance keeps
 * them in memory, in order, as records that a caller can read back with getRecords().
 */
public final class Tealium {

    private static final Map<String, Tealium> instances = new HashMap<>();

    private final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());

    public static synchronized Tealium createInstance(String key, Config config) {
        Tealium tealium = new Tealium();
        instances.put(key, tealium);
        return tealium;
    }

    /** Null until createInstance has run for this key. */
    public static synchronized Tealium getInstance(String key) {
        return instances.get(key);
    }

    public void trackEvent(String eventName, Map<String, ?> data) {
        records.add(new Record("event", eventName, data));
    }

    public void trackView(String viewName, Map<String, ?> data) {
        records.add(new Record("view", viewName, data));
    }

    /** What this instance was given so far, oldest first. */
    public List<Record> getRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    /** One tracked call: its type ("event" or "view"), its name and a copy of its data. */
    public static final class Record {
        public final String type;
        public final String name;
        public final Map<String, Object> data;

        Record(String type, String name, Map<String, ?> data) {
            this.type = type;
            this.name = name;
            // Copied, because callers may clear or reuse their map after the call.
            this.data = data == null ? new HashMap<String, Object>() : new HashMap<String, Object>(data);
        }
    }

    public static final class Config {
        private final List<WebViewCreatedListener> eventListeners = new ArrayList<>();

        /** The account, profile and environment name the library would load its tags from. */
        public static Config create(Application application, String accountName, String profileName, String environmentName) {
            return new Config();
        }

        public List<WebViewCreatedListener> getEventListeners() {
            return eventListeners;
        }
    }
}
