/*
 * A callback that receives a string map, which may be null, on each visit.
 */
package obvanix.analyzerbase.data

interface MapVisitor {
    fun visit(map: Map<String, String>?)
}
