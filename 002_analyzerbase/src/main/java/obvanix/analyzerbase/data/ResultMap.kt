/*
 * Groups string values by id, then by attribute, in nested maps that are built on first insert.
 * Injected node ids are kept separately, in insertion order.
 */
package obvanix.analyzerbase.data

class ResultMap {
    var res:MutableMap<String, MutableMap<String, MutableSet<String>>> = java.util.HashMap<String, MutableMap<String, MutableSet<String>>>()
    var injected: MutableSet<String> = linkedSetOf<String>()

    fun addAttributeValue(id:String, attr:String, value:String) {
        if (res.get(id) == null) {
            res.put(id, java.util.LinkedHashMap())
        }
        val attrVals = res.get(id)!!.get(attr)
        if (attrVals == null) {
            // Each attribute's values go in a HashSet, so repeated values collapse and their order
            // is not kept.
            val h = java.util.HashSet<String>()
            res.get(id)!!.put(attr, h)
            h.add(value)
        }
        else {
            attrVals.add(value)
        }
    }

    fun addInjectedNode(id:String) {
        injected.add(id)
    }
}
