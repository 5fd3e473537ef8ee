package email40.app.cache;

import email40.app.account3.DataReader;
import email40.app.account3.MailStore;

import java.util.Hashtable;

/**
 * Keeps the named record caches, and makes the sliding-cache pages they store.
 */
public final class CacheFactory {
    private final int frontCapacity;
    private final int backCapacity;
    private final Hashtable caches = new Hashtable();

    /**
     * @param frontCapacity front size of each page
     * @param backCapacity back size of each page
     */
    public CacheFactory(int frontCapacity, int backCapacity) {
        this.frontCapacity = frontCapacity;
        this.backCapacity = backCapacity;
    }

    public final RecordCache getCache(String name) {
        return (RecordCache) caches.get(name);
    }

    public final RecordCache createCache(String user, String name, MailStore store, int cacheSize,
                                         int capacity, int mode, int options) {
        RecordCache cache = RecordCache.open(user, store, this, name, cacheSize, capacity, mode, options);
        caches.put(name, cache);
        return cache;
    }

    public final void removeCache(String name) {
        caches.remove(name);
    }

    public final SlidingCache createPage(String label, int mode, int options) {
        return new SlidingCache(label, frontCapacity, backCapacity);
    }

    /**
     * Reads a page that SlidingCache.writeTo wrote.
     */
    public final SlidingCache loadPage(String label, DataReader in, int mode, int options) {
        SlidingCache page = createPage(label, mode, options);
        page.readFrom(in);
        return page;
    }

    /**
     * Pages hold nothing outside the caches, so an evicted page needs no release.
     */
    public final void removePage(String label) {
    }
}
