// Stand-in for the platform's lookup cache: a bounded concurrent map (Guava's cache) that evicts the entries used
// least recently.
package com.dralelor.kernel.cache.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * A bounded concurrent cache; when full, the least recently used entries are evicted (frequently used entries thus
 * stay "pinned").
 */
public class ConcurrentLookupMapWithPinning<K, V>
{
    private final Cache<K, V> cache;

    /**
     * @param maxSize
     *            the most entries kept
     * @param initialCapacity
     *            the initial capacity
     * @param concurrencyLevel
     *            the number of concurrent writers expected
     */
    public ConcurrentLookupMapWithPinning(int maxSize, int initialCapacity, int concurrencyLevel)
    {
        this.cache = CacheBuilder.newBuilder()
                        .maximumSize(maxSize)
                        .initialCapacity(Math.min(initialCapacity, Math.max(maxSize, 0)))
                        .concurrencyLevel(Math.max(concurrencyLevel, 1))
                        .<K, V> build();
    }

    /**
     * @return the value, or null
     */
    public V get(Object key)
    {
        return cache.asMap().get(key);
    }

    /**
     * @return the value already present, or null when the value was added
     */
    public V putIfAbsent(K key, V value)
    {
        return cache.asMap().putIfAbsent(key, value);
    }

    public void clear()
    {
        cache.invalidateAll();
    }
}
