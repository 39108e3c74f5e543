/*
 * Builds an element map of the kind set in the shared selectedCacheType, or returns null for the
 * default NoCache.
 */
package obvanix.analyzerbase.common

import obvanix.analyzerbase.data.Element

class CacheFactory {

    enum class CacheType {
        NoCache,
        LruCache,
        HashMap
    }

    companion object {
        val DEFAULT_CACHE = CacheType.NoCache
        var selectedCacheType = DEFAULT_CACHE
    }

    fun createCache():  Map<Int, Element>? =
        when (selectedCacheType) {
            CacheType.HashMap -> HashMap<Int, Element>()
            // Keeps at most 10000 entries, evicting the least recently accessed.
            CacheType.LruCache -> LRUCache<Int, Element>(10000)
            CacheType.NoCache -> null
        }
}
