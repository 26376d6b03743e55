package com.teldavel.xdmp;

import com.teldavel.xdmp.util.XDMPLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * XDMPCache is a simple cache of {@linkplain XDMPCacheFreeList}s. For
 * use emulating maintained, logical pools of object. Each free list is
 * composed of a {@link java.util.LinkedList} and a bitset marking which
 * entries are in use.
 */

class XDMPCache {
    private String name = null;
    private int min = 0;
    private int max = 128;

    private float cacheLoadFactor = 0.75F;

    /**
     * Maps each cache key to its own XDMPCacheFreeList. Only puts, removes and dump lock this map.
     */
    private HashMap cacheHM;

    private static XDMPLogger log = XDMPLogger.getXDMPLogger("com.teldavel.xdmp");

    /**
     * Construct and initialize an XDMPCache.
     *
     * @param min the minimum number of entries
     * @param max the maximum number of entries
     */
    public XDMPCache(int min, int max) {
        init(min, max, null);
    }

    /**
     * Construct and initialize a named XDMPCache.
     *
     * @param name The name of the cache
     * @param min the minimum number of entries
     * @param max the maximum number of entries
     */
    public XDMPCache(int min, int max, String name) {
        init(min, max, name);
    }

    /**
     * Internal XDMPCache init method.
     *
     * @param min minimum number of objects in the cache
     * @param max maximum number of objects per free list
     * @param name name of the cache. Mostly used for debugging
     */
    private void init(int min, int max, String name) {

        this.name = name;
        this.min = min;
        this.max = max;

        // Initial capacity is max / 2, e.g. 64 for max 128. A max of -2 or less gives a negative
        // capacity, and HashMap throws IllegalArgumentException.
        cacheHM = new HashMap(max / 2, cacheLoadFactor);

        log.debug2("XDMPCache.init(): created new XDMPCache: " +
                "name=" + (name != null ? name : "anonymous") +
                ", min=" + min + ", max=" + max);
    }

    /**
     * Adds an object to the cache.
     *
     * @param obj the XDMPICacheable to add
     */
    public void addObject(XDMPICacheable obj) {
        // Adding and returning are the same operation: the object joins its key's free list as a
        // free entry.
        returnObject(obj);
    }

    /**
     * Retrieves a free object uniquely identified by the given key. This is
     * where the magic happens. The <tt><b>cacheKey</b></tt> is a
     * identifier that is mirrored by the supplied XDMPICacheable
     * object in the {@link com.teldavel.xdmp.XDMPICacheable#getCacheKey}
     * method.
     *
     * @param cacheKey the unique identifier for the object.
     * @return the Object, null if there isn't one.
     */
    public Object getFreeObject(String cacheKey) {
        // Null or empty keys never reach the map and yield null.
        if (cacheKey == null || cacheKey.length() <= 0) {
            return null;
        }

        XDMPCacheFreeList cfl = (XDMPCacheFreeList) cacheHM.get(cacheKey);
        if (cfl == null) {
            return null;
        }

        // The entry comes back marked in use and stays unavailable until passed to returnObject.
        XDMPICacheable obj = (XDMPICacheable) cfl.getFreeEntry();
        if (obj == null) {
            // Nothing in the cache
            return null;
        }
        
        log.debug2("XDMPCache.getFreeObject(): returning " + obj + " for key "+ cacheKey);

        return obj;
    }

    /**
     * Add or return an XDMPICacheable object in the cache. Expired
     * objects are removed; if the free list is full, a new object is
     * not added.
     *
     * @param obj the XDMPICacheable to return
     */
    public synchronized void returnObject(XDMPICacheable obj) {
        if (obj == null) {
            return;
        }

        // The key picks the free list, so it must stay the same between getFreeObject and
        // returnObject.
        String cacheKey = obj.getCacheKey();

        XDMPCacheFreeList cfl = (XDMPCacheFreeList) cacheHM.get(cacheKey);
        if (cfl == null) {
            // The first object seen for a key creates that key's free list.
            addFreeList(cacheKey);
            cfl = (XDMPCacheFreeList) cacheHM.get(cacheKey);
        }

        log.debug2("XDMPCache.returnObject(): returning object " + obj + " (key=" +
                cacheKey + " to cache");

        // Expired objects are dropped instead of freed. Unlike removeObject, an emptied list stays
        // in the map here.
        if (obj.hasExpired()) {
            cfl.removeEntry(obj);
        } else {
            cfl.returnEntry(obj);
        }
    }

    /**
     * Remove an object from the cache.
     *
     * @param obj the XDMPICacheable to remove
     */
    public synchronized void removeObject(XDMPICacheable obj) {
        if (obj == null) {
            return;
        }

        String cacheKey = obj.getCacheKey();

        XDMPCacheFreeList cfl = (XDMPCacheFreeList) cacheHM.get(cacheKey);
        if (cfl == null) {
            return;
        }

        log.debug("XDMPCache.removeObject(): removing object " + obj + " (key=" +
                cacheKey + " from cache");

        cfl.removeEntry(obj);

        // Dropping the empty list means a later return for this key starts a fresh one.
        if (cfl.isEmpty()) {
            removeFreeList(cacheKey);
        }
    }

    /**
     * Add a new FreeList entry for the given key.
     *
     * @param key the cache key of the new free list
     */
    private void addFreeList(String key) {
        // Every list gets the cache's min and max, so max bounds entries per key, not across the
        // whole cache.
        XDMPCacheFreeList cfl = new XDMPCacheFreeList(min, max); 

        synchronized(cacheHM) {
            cacheHM.put(key, cfl);
        }

        log.debug2("XDMPCache.addFreeList(): added new freelist for key=" + key);
    }

    /**
     * Remove the FreeList entry for the given key.
     *
     * @param key the cache key of the free list to remove
     */
    private void removeFreeList(String key) {
        synchronized(cacheHM) {
            cacheHM.remove(key);
        }

        log.debug2("XDMPCache.removeFreeList(): removed freelist for key=" + key);
    }

    public String getName() {
        return name;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /**
     * Return the number of lists this cache contains.
     */
    public int size() {
        // Counts keys, not cached objects.
        return cacheHM.size();
    }

    /**
     * Print this cache to standard output.
     */
    public void dump(boolean verbose) {
        System.out.println("[Cache: name = \"" + name + "\", min=" +
                min + ", max=" + max + "]");
        System.out.println("  Hashmap: loadfactor=" + cacheLoadFactor);
        // Held while iterating so addFreeList and removeFreeList cannot change the key set
        // mid-loop.
        synchronized (cacheHM) {
            Set keys = cacheHM.keySet();
            for (Iterator i = keys.iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                XDMPCacheFreeList cfl = (XDMPCacheFreeList) cacheHM.get(key);

                System.out.println("    key: \"" + key + "\"");

                System.out.println("    val: " + cfl);
                cfl.dump(verbose);
            }
        }

    }

    /**
     * A dumb object we can stuff in a freelist for testing
     */
    static class XDMPCacheTestObject implements XDMPICacheable {
        /**
         * Test object whose cache key is its name, so objects sharing a name share one free list;
         * it never expires.
         */
        String name = null;
        int num = -1;
        boolean cached = false;

        public XDMPCacheTestObject(String name, int num) {
            this.name = name;
            this.num = num;
        }

        public String  getName() {
            return name;
        }

        public int getNum() {
            return num;
        }

        public String getCacheKey() {
            return name;
        }

        public boolean hasExpired() {
            return false;
        }

        public void setCached(boolean cached) {
            this.cached = cached;
        }

        public boolean isCached() {
            return cached;
        }
    }
}
