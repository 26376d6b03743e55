package com.teldavel.xdmp;

import com.teldavel.xdmp.util.XDMPCircularBitSet;
import com.teldavel.xdmp.util.XDMPLogger;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * XDMPCacheFreeList is a class use to maintain lists of free objects.
 */
class XDMPCacheFreeList {
    /**
     * objectList and freeMap run in parallel: bit i set means objectList.get(i) is in use, and
     * clear means free.
     */
    private LinkedList objectList;
    private XDMPCircularBitSet freeMap;
    private int currentIndex = 0;
    private int min = 0;
    private int max = 128;
    /**
     * freeMap starts with no bits; returnEntry adds one per new entry.
     */
    private static final int initialSize = 0;

    private static XDMPLogger log =
            XDMPLogger.getXDMPLogger("com.teldavel.xdmp");

    /**
     * Construct an XDMPCacheFreeList object.
     *
     */
    public XDMPCacheFreeList() {
        objectList = new LinkedList();
        freeMap = new XDMPCircularBitSet(initialSize);
        log.debug2("XDMPCacheFreeList(): new default freelist created");
    }

    /**
     * Construct an XDMPCacheFreeList object.
     *
     * @param min the minimum number of entries
     * @param max the maximum number of entries
     */
    public XDMPCacheFreeList(int min, int max) {
        this.min = min;
        this.max = max;
        objectList = new LinkedList();
        freeMap = new XDMPCircularBitSet(initialSize);
        log.debug2("XDMPCacheFreeList(): new freelist created with " +
                "min=" + min + " and max=" + max);
    }

    /**
     * Add an object to the list. If the list is full, the object is
     * not added.
     *
     * @param obj the object to add
     */
    public void addEntry(Object obj) {
        returnEntry(obj);
    }

    /**
     * Retrieves a free object from the list and marks it as in use.
     * <p>
     * The search through the CFL is circular.
     *
     * @return the free object, or null if there is none.
     */
    public synchronized Object getFreeEntry() {
        int i = -1;
        Object obj;

        // An empty list has nothing to hand out.
        if (freeMap.size() < 1) {
            return null;
        }

        currentIndex = freeMap.size();
        i = freeMap.nextClearBit(currentIndex);
        // A negative index means no clear bit was found; nothing is marked and null is returned.
        if (i > -1) {
            freeMap.set(i); // mark find and set as in-use
        }
        // so next search starts at next index
        currentIndex = i + 1;

        // Indices into freeMap and objectList refer to the same entry.
        obj = (i > -1) ? objectList.get(i) : null;

        log.debug2("XDMPCacheFreeList.getFreeEntry(): found free object " + obj);

        return obj;
    }

    /**
     * Return an Object to the free list.
     *
     * @param obj the object to return
     */
    public synchronized void returnEntry(Object obj) {
        int idx;
        int i = -1;

        // Look for a free, available object by traversing the list
        // and checking to see if the object matches
        ListIterator li = objectList.listIterator();
        while (li.hasNext()) {
            Object listObj = li.next();

            // Matching is by equals(), so an equal but distinct object reuses the existing slot,
            // and the stored object is what getFreeEntry hands out.
            if (obj.equals(listObj)) {
                // Found a match, get its index and break out
                i = li.previousIndex();
                break;
            }

        }

        // When not found, the object is appended only while the list is below max, and its new bit
        // at size()-1 is cleared so it starts free. At max it is not kept and setCached is not
        // called. Appended entries must implement XDMPICacheable. When found, its bit is cleared
        // whether or not it was in use, so returning it twice leaves it free.
        if (i < 0) {
            // We didn't find the object, add new entry if we can
            if (objectList.size() < max) {
                // We haven't reached the max so we can add to the list
                objectList.addLast(obj);

                // Add a new index to the free map
                idx = objectList.size() - 1;
                // Add a slot into the bitset
                freeMap.addBit();
                // Accurately reflect its current status
                freeMap.clear(idx);

                // The object we're returning is by definition cached
                ((XDMPICacheable)obj).setCached(true);

                log.debug2("XDMPCacheFreeList.returnEntry(): added new free object " +
                        obj);
            }
        } else {
            // If its not in use clear its flag.
            freeMap.clear(i);
            log.debug2("XDMPCacheFreeList.returnEntry(): returning free object " +
                    obj);
        }
        
    }

    /**
     * Remove the particular object from the cache.
     *
     * @param obj The object to remove
     */
    public synchronized void removeEntry(Object obj) {
        int i = -1;

        // Look for the object by traversing the list and checking
        // to see if the object matches
        ListIterator li = objectList.listIterator();
        while (li.hasNext()) {
            Object listObj = li.next();

            if (obj.equals(listObj)) {
                // Found a match, get its index and break out
                i = li.previousIndex();
                break;
            }
        }

        // Removing at the same index from both keeps them parallel. An object not in the list is
        // left untouched, including its cached flag.
        if (i > -1) {
            objectList.remove(i);
            freeMap.removeBit(i);

            // The object we're removing is not cached
            ((XDMPICacheable)obj).setCached(false);


            log.debug2("XDMPCacheFreeList.removeEntry(): removed object " +
                    obj);
        }

    }

    /**
     * Return the number of entries in this freelist.
     */
    public int size() {
        return objectList.size();
    }

    /**
     * Return whether this freelist is empty or not.
     */
    public boolean isEmpty() {
        return objectList.size() == 0;
    }

    public void dump(boolean verbose) {
        ListIterator li = objectList.listIterator();
        while (li.hasNext()) {
            System.out.println(li.next());
            // Without verbose only the first entry is printed.
            if (!verbose) {
                break;
            }
        }

        freeMap.dump(verbose);
    }

    /**
     * A dumb object we can stuff in a freelist for testing
     */
    static class XDMPFreeListTestObject implements XDMPICacheable {
        String name = null;
        int num = -1;
        boolean cached = false;

        public XDMPFreeListTestObject(String name, int num) {
            this.name = name;
            this.num = num;
        }

        public String  getName() {
            return name;
        }

        public int getNum() {
            return num;
        }

        /**
         * Every test object reports the same key, so all of them land in one free list.
         */
        public String getCacheKey() {
            return "XDMPFreeListTestObject";
        }

        public boolean hasExpired() {
            return false;
        }

        public void setCached(boolean cached) {
            this.cached = cached;
        }

        public boolean isCached() {
            return this.cached;
        }
    }
}
