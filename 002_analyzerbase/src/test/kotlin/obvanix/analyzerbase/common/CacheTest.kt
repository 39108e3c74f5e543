/*
 * Checks that LRUCache of capacity 2 evicts the least recently used key: reading key 1 leaves key
 * 2 as the oldest, so adding key 3 drops key 2.
 */
package obvanix.analyzerbase.common

import obvanix.analyzerbase.data.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CacheTest {
    @Test
    fun lru_keeps_its_size() {
        val lru = LRUCache<Int, Element>(2)
        lru[1] = Element()
        lru[2] = Element()
        lru[1]
        lru[3] = Element()
        assertEquals(setOf(1, 3), lru.keys)
    }
}
