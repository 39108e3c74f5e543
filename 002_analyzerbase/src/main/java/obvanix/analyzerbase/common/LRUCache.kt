/*
 * A map kept in access order that evicts the least recently used entry once its size exceeds
 * cacheSize.
 */
package obvanix.analyzerbase.common

open class LRUCache<K, V>(private val cacheSize: Int) : LinkedHashMap<K, V>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean {
        return size > cacheSize
    }
}
