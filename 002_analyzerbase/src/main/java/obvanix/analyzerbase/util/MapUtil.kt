/*
 * Stateless helpers that merge, invert and flatten string-keyed maps for text output. Several
 * merges treat a value as a list joined by ';' and produce one joined string per key. Most
 * functions build and return a new map, while combineListOfMaps, combineListOfMapsWithOccurrence
 * and combineMapWith write their results into the map passed as their first argument.
 */
package obvanix.analyzerbase.util

object MapUtil {

    /**
     * Returns the elements of attributeNameSet that are not in attributeNames.
     */
    fun minus(attributeNameSet: HashSet<String>, attributeNames: Collection<String>): Collection<String> {
        // Works on a list copy so the caller's set stays unchanged; the result order follows the
        // HashSet's iteration order.
        var mutableList = attributeNameSet.toMutableList()
        mutableList.removeAll(attributeNames)
        return mutableList
    }

    /**
     * Each kept entry becomes "key = value, " with the value passed through Util.encodeForXML, so
     * a non-empty result ends with ", "; a null map gives an empty string and the entry whose key
     * equals blacklisted is skipped.
     */
    fun mapToString(depdata: Map<String, String?>?, blacklisted:String): String {
        if ( depdata == null)
            return ""

        val s = StringBuilder()

        for (entry in depdata.entries) {
            val key = entry.key
            val value = entry.value
            if ( key != blacklisted) {
                s.append(key).append(" = ").append(Util.encodeForXML(value!!)).append(", ")
            }
        }
        return s.toString()
    }

    fun convertHashMapForStringOutput(resultSet: HashMap<String, Double>): HashMap<String, String?> {
        // The return type is a HashMap, so the mapValues result is copied into one; values use
        // Double.toString, e.g. 2.0 becomes "2.0".
        return HashMap(resultSet.mapValues {
            it.value.toString()
        })
    }

    fun convertHashMapForStringOutputF(resultSet: HashMap<String, Double>): HashMap<String, String?> {
        return HashMap(resultSet.mapValues {
            it.value.toString()
        })
    }

    /**
     * Joins each collection of values into a single comma-separated string
     */
    fun convertHashMapForStringOutputSet(resultSet: HashMap<String, Collection<String>>): HashMap<String, String?> {
        return HashMap(
            resultSet.mapValues {
                Util.joinList(it.value, ",")
            }
        )
    }

    /**
     * Inverts the map: each value, truncated at trunc, maps to the keys that list it
     */
    fun convertMap(sourcefileMemberMap: Map<String, List<String>>, trunc:String): HashMap<String, MutableList<String>> {
        val res = HashMap<String, MutableList<String>>()

        // Act on each entry
        for ( (key, value) in sourcefileMemberMap) {

            val handled = HashSet<String>()

            for ( v_ in value ) {

                // truncate the name
                var v = v_

                // Truncation applies only when trunc occurs at index 2 or later: with trunc "(",
                // "foo(int)" becomes "foo", but "a(b)" stays whole because the match is at index
                // 1.
                if (v.indexOf(trunc) > 1) {
                    v = v.substring(0, v.indexOf(trunc))
                }

                // handled is new for each key, so a key is listed once per truncated value even
                // when several of its entries truncate to the same name.
                if (handled.contains(v)) {
                    //already handled this one
                    continue
                }

                if (v.isEmpty()) {
                    continue
                }

                handled.add(v)

                // add to res
                if ( res.containsKey(v) ) {
                    res[v]!!.add(key)
                } else {
                    val keys = ArrayList<String>()
                    res[v] = keys
                    keys.add(key)
                }
            }
            handled.clear()
        }

        return res
    }

    /**
     * Copies newMap without the ignored keys, keeping its order, then for keys also in map with a
     * different value appends " -- " and that value unless it is already a substring: "x" with "y"
     * gives "x -- y". Keys found only in map are not added.
     */
    fun combineMaps(newMap: Map<String, String?>, map: Map<String, String?>, ignoreAttributes: Collection<String>): Map<String, String?> {
        val m = java.util.LinkedHashMap<String, String?>()

        for ((key, value) in newMap) {

            if (ignoreAttributes.contains(key)) {
                continue
            }

            m[key] = value
        }

        for ((key, value) in map) {

            if ( m.containsKey(key) && m[key] != value) {
                if (m[key]!!.contains(value!!)) {
                } else {
                    m[key] = m[key] + " -- " + value
                }
            }
        }

        return m
    }

    /**
     * Starts from a copy of m1; for keys also in m2 the values are split on ';', unioned and
     * rejoined, so "a;b" and "b;c" give a, b and c once each in HashSet order. Keys only in m2 are
     * copied as they are.
     */
    fun combineMaps2(m1: Map<String, String?>, m2: Map<String, String?>): Map<String, String?> {
        val m = HashMap<String, String?>()

        m.putAll( m1)

        for ((key, value) in m2) {

            // For this key m2's value replaces m1's unless in_model contains "MCL" at that point;
            // because m is updated while m2 is iterated, whether m2's own in_model is already
            // merged depends on m2's iteration order.
            if ( key == "loc_without_comments_and_testcode" ) {
                if ( m.containsKey(key) ) {
                    if ( m.containsKey("in_model") && m["in_model"]!!.contains("MCL") ) {
                        continue
                    }
                    m[key] = value
                } else {
                    m[key] = value
                }
            } else {
                if (m.containsKey(key)) {
                    val existingValue = m[key]!!
                    val newValue = value!!

                    val a: List<String> = Util.split(";", existingValue!!)
                    val b: List<String> = Util.split(";", newValue!!)

                    val value = HashSet<String>()
                    value.addAll(a)
                    value.addAll(b)

                    m[key] = Util.joinList(value, ";")
                } else {
                    m[key] = value
                }
            }
        }

        return m
    }


    /**
     * Sets each key found in any of maps to that key's values joined by ';' in list order,
     * duplicates kept, replacing any existing entry: [{x=1},{x=2},{y=3}] gives x="1;2" and y="3".
     */
    fun combineListOfMaps(depMap: HashMap<String, String?>, maps: List<Map<String, String?>>) {
        val keys = HashSet<String>()
        for ( map in maps) {
            keys.addAll(map.keys)
        }

        val values = HashMap<String, MutableList<String>>()
        for ( key in keys) {
            for ( map in maps) {
                if (map.containsKey(key)) {
                    val v: MutableList<String> =
                        if (!values.containsKey(key)) {
                            val l = ArrayList<String>()
                            values[key] = l
                            l
                        } else values[key]!!

                    v.add(map[key]!!)
                }
            }
        }

        for ((key, value) in values) {
            depMap[key] = Util.joinList(value, ";")
        }
    }

    /**
     * Like combineListOfMaps, but records each distinct value with its count in first-seen order:
     * [{x=a},{x=b},{x=a}] writes x="a:2 b:1 ", trailing space included.
     */
    fun combineListOfMapsWithOccurrence(depMap: MutableMap<String, String?>, maps: List<Map<String, String?>>) {
        val keys = HashSet<String>()
        for ( map in maps) {
            keys.addAll(map.keys)
        }

        val values = HashMap<String, MutableMap<String?, Int>>()
        for ( key in keys) {
            for ( map in maps) {
                if (map.containsKey(key)) {
                    val v: MutableMap<String?, Int> =
                        if (!values.containsKey(key)) {
                            val l = LinkedHashMap<String?, Int>()
                            values[key] = l
                            l
                        } else values[key]!!

                    val value = map[key]!!
                    if (v.containsKey(value)) {
                        v[value] = v[value]!!+1
                    } else {
                        v[value] = 1
                    }
                }
            }
        }

        for ((key, value) in values) {

            val buf = StringBuilder()

            for ((key1, value1) in value) {
                buf.append(key1).append(":").append(value1).append(" ")
            }

            depMap[key] = buf.toString()
        }
    }


    /**
     * Joins values per key with ';' in list order, keeping duplicates; joining goes through string
     * concatenation, so a null value joined with another appears as the text "null".
     */
    fun combineMaps(attrMaps: List<Map<String, String?>>): HashMap<String, String?> {
        val resultMap = HashMap<String, String?>()

        for (x in attrMaps) {
            for ((key, value) in x) {
                if (resultMap.containsKey(key)) {
                    resultMap[key] = resultMap[key] + ';' + value
                } else {
                    resultMap[key] = value
                }
            }
        }

        return resultMap
    }

    fun <X, Y> mapToPairs(map: Map<X, Y>): List<Pair<X, Y>> {
        val pairs = ArrayList<Pair<X, Y>>()
        for ((key, value) in map) {
            pairs.add(Pair(key, value))
        }
        return pairs
    }

    /**
     * For each key found in maps, stores the distinct values from maps plus the pieces of any
     * existing entry split on ';' (trailing empty pieces dropped), rejoined by ';' in HashSet
     * order; keys present only in map stay as they are.
     */
    fun combineMapWith(map: MutableMap<String, String?>, maps: List<Map<String, String?>>) {
        val keys = HashSet<String>()

        for (e in maps) {
            keys.addAll(e.keys)
        }

        for (k in keys) {
            val values = HashSet<String>()

            for (e in maps) {
                if (e.containsKey(k)) {
                    values.add(e[k]!!)
                }
            }

            if (map.containsKey(k) ) {
                val current = map[k]!!
                if (current.contains(";")) {
                    values.addAll(current.split(";".toRegex()).dropLastWhile { it.isEmpty() })
                } else {
                    values.add(current)
                }

                map[k] = Util.joinList(values, ";")
            } else {
                map[k] = Util.joinList(values, ";")
            }
        }
    }

    /**
     * Inverts a key-to-set map: {k1={a,b}, k2={a}} becomes {a={k1,k2}, b={k1}}, so keys whose sets
     * are empty do not appear in the result.
     */
    fun reverseMap(map: Map<String, Set<String>>): Map<String, Set<String>> {
        val result = HashMap<String, MutableSet<String>>()
        for ((key, value) in map) {
            for ( v in value) {
                if ( result.containsKey( v ) ) {
                    result[v]!!.add( key )
                } else {
                    val h = HashSet<String>()
                    h.add( key )
                    result[v] = h
                }
            }
        }

        return result
    }
}
