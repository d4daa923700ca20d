package com.ixravio.ion.request;

import android.util.LruCache;

import com.android.volley.Cache;
import com.ixravio.ion.log.Logger;

import java.util.NoSuchElementException;

/**
 * In-memory Volley cache backed by an LruCache.
 */
public class MemoryCache implements Cache
{
    private static final String TAG = MemoryCache.class.getSimpleName();

    /**
     * Default number of entries in the LruCache
     */
    public static final int DEFAULT_MAX_SIZE= 100;

    /**
     * Cache of the data stored here
     */
    private final LruCache<String, Entry> mEntries;

    /**
     * Absolute hard expiry time given to every stored entry, about one year after this class is loaded.
     */
    private static final long hardTtlLimit = System.currentTimeMillis() + 31557600000L;

    public MemoryCache()
    {
        mEntries = new LruCache<>(DEFAULT_MAX_SIZE);
    }

    public MemoryCache(int maxSize)
    {
        // maxSize counts entries, not bytes, because LruCache's default sizeOf gives 1 for each
        // entry.
        mEntries = new LruCache<>(maxSize);
    }

    /**
     * Clears the cache.
     */
    @Override
    public synchronized void clear()
    {
        try
        {
            mEntries.evictAll();
        }
        catch(NoSuchElementException e)
        {
            Logger.d(TAG, e.getMessage(), e);
        }
        Logger.d(TAG, "Cache cleared.");
    }

    @Override
    public synchronized Entry get(String key)
    {
        Entry entry = mEntries.get(key);

        if (entry == null)
        {
            Logger.i(TAG, "No entry found for " + key);
            return null;
        }
        else
        {
            Logger.i(TAG, "Entry found for " + key);
        }

        return entry;
    }

    /**
     * No-op because the cache needs no initialization.
     */
    @Override
    public synchronized void initialize()
    {

    }

    /**
     * Invalidates an entry in the cache.
     *
     * @param key Cache key
     * @param fullExpire True to fully expire the entry, false to soft expire
     */
    @Override
    public synchronized void invalidate(String key, boolean fullExpire)
    {
        // Uses get, which also marks the entry as recently used in the LRU order.
        Entry entry = get(key);
        if (entry != null)
        {
            if (fullExpire)
            {
                // A full expire sets ttl to 0, which is always in the past. A soft expire changes
                // nothing, since put already set softTtl to 0.
                entry.ttl = 0;
            }
            //recache our entry
            mEntries.put(key, entry);
        }
    }

    /**
     * Puts an entry into the cache. The hard TTL is always set to the fixed hard limit.
     * @param key Cache key
     * @param entry Cache entry
     */
    @Override
    public synchronized void put(String key, Entry entry)
    {
        //set stale time to far future
        entry.ttl = hardTtlLimit;
        //set soft expire to 0, because this is a new object.
        entry.softTtl = 0;

        Logger.i(TAG, "Adding entry for " + key);
        // The entry passed in is changed in place, so the caller's object carries the new TTL
        // values.
        mEntries.put(key, entry);
    }


    /**
     * Removes an entry from the cache.
     *
     * @param key Cache key
     */
    @Override
    public synchronized void remove(String key)
    {
        mEntries.remove(key);
    }
}
