package obvanix.analyzerbase.common

import obvanix.analyzerbase.data.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CacheTest {
    @Test
    fun factory_picks_the_cache_and_lru_keeps_its_size() {
        assertNull(CacheFactory().createCache())
        CacheFactory.selectedCacheType = CacheFactory.CacheType.LruCache
        try {
            assertTrue(CacheFactory().createCache() is LRUCache)
        } finally {
            CacheFactory.selectedCacheType = CacheFactory.DEFAULT_CACHE
        }

        val lru = LRUCache<Int, Element>(2)
        lru[1] = Element()
        lru[2] = Element()
        lru[1]
        lru[3] = Element()
        assertEquals(setOf(1, 3), lru.keys)
    }
}
