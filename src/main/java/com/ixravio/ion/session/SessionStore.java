package com.ixravio.ion.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a way to store pieces of data that are associated with the current session. The class is a
 * singleton whose instance is obtained through the getInstance method. The session data is stored as
 * key value pairs in a synchronized hashMap.
 */
public final class SessionStore {
    // singleton instance of store
    static SessionStore instance = new SessionStore();
    // map that contains data for the current session
    private final Map<String, Object> session = Collections.synchronizedMap(new HashMap<String, Object>());

    private SessionStore() { }

    /**
     * Added a value that is identified by the key.
     * 
     * @param key The key that identifies the value. The key can be used to get the value out of the
     * session store.
     * @param value The value to store in the session store. This can be any kind of Object.
     */
    public <T> void put(final String key, final T value) {
        session.put(key, value);
    }

    /**
     * Retrieves a value that is saved by the key.
     *
     * @param key The key that identifies the value.
     */
    public <T> T get(final String key) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
        // uses the value, not here. A missing key returns null.
        return (T) session.get(key);
    }

    /**
     * Clears the entire session.
     */
    public void clearSession() {
        session.clear();
    }

    /**
     * Get an instance of the Session Store.
     *
     * @return The single instance of the SessionStore
     */
    public static SessionStore getInstance() {
        return instance;
    }
}
