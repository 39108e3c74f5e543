/*
 * Holds an ordered list of MatchObject results that callers append to, read through getMatches or
 * clear.
 */
package obvanix.analyzerbase.data

class SearchResult : java.io.Serializable {
    var matchObjects: MutableList<MatchObject> = ArrayList()

    constructor() {}

    /**
     * Keeps the passed list itself rather than a copy.
     */
    constructor(matchObjects: MutableList<MatchObject>) {
        this.matchObjects = matchObjects
    }

    /**
     * Returns the live list, so changes made through it affect this result.
     */
    fun getMatches(): MutableList<MatchObject> {
        return matchObjects
    }

    fun addSearchMatch(searchMatch: MatchObject) {
        matchObjects.add(searchMatch)
    }

    fun reset() {
        matchObjects.clear()
    }

    fun add(matches: List<MatchObject>) {
        matchObjects.addAll(matches)
    }

    /**
     * Each MatchObject is cloned into a fresh list for the new result.
     */
    fun clone(): Any {
        val objects = ArrayList<MatchObject>()
        for(mo in this.matchObjects) {
            val o = mo.clone() as MatchObject
            objects.add(o)
        }
        return SearchResult(objects)
    }
}
