/*
 * Writes one element as lines of text. A plain leaf becomes its bare path. Attributes become
 * "@path:key:value" lines. Each outgoing dependency becomes a "path:target:type" line followed by
 * "@@key:value" lines for that association's attributes, and the type comes last as
 * "@path:type:...". The two flags choose whether attributes and dependencies are written, and
 * attribute values pass through model.encodeForDeps.
 */
package obvanix.analyzerbase.data

import java.io.FileWriter
import java.io.IOException

class ToDepsTextVisitor internal constructor(private val withAttributes: Boolean,
                      private val fw: FileWriter,
                      private val model: ElementGraphModel,
                      private val withDependencies: Boolean) : TraverseVisitor {
    override fun visit(e: Element) {
        val p = e.buildPath()
        // A leaf with no attributes, type or dependencies is written as its bare path line
        if (e.isLeaf && e.elemAttrs.isNullOrEmpty() && e.type == null && e.outgoing.isNullOrEmpty()) fw.write("$p\n")
        if (withAttributes) {
            if (e.elemAttrs != null) {
                for ((key, v) in e.elemAttrs!!) {
                    // e.k = v
                    try {
                        val v2 = model.encodeForDeps(v)
                        fw.write("@$p:$key:$v2\n")
                    } catch (e1: IOException) {
                        // The catch only rethrows, so any write failure reaches the caller
                        // unchanged.
                        throw e1
                    }
                }
            }
        }
        if (withDependencies && e.outgoing != null) {
            for (ea in e.outgoing!!) {
                val to = ea.to!!.buildPath()
                try {
                    // Each dependency line is followed at once by its own @@ lines, so an @@ line
                    // belongs to the nearest dependency line above it.
                    fw.write("$p:$to:${ea.fetchType()}\n")
                } catch (e1: IOException) {
                    throw e1
                }
                if (model.hasAttrs(ea)) {
                    // pairs
                    val aa = model.getAssocAttrs(ea)
                    for ((key, value) in aa!!) {
                        try {
                            val v: String = model.encodeForDeps(value)
                            fw.write("@@$key:$v\n")
                        } catch (e1: IOException) {
                            throw e1
                        }
                    }
                }
            }
        }
        // The type line is written after the dependencies; for an element whose type is T, "@" + p
        // + ":type:T" is its last line.
        if (withAttributes) {
            if (e.type != null) {
                try {
                    fw.write("@$p:type:${e.type}\n")
                } catch (e1: IOException) {
                    throw e1
                }
            }
        }
    }
}
