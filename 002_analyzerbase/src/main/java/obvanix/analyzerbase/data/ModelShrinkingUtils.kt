/*
 * Resolves a slash-separated path to a model element by walking children by name from the root
 * node. A segment with no direct child of that name may join several names with '>', and these are
 * then followed one after another. Any name that cannot be found makes the result null.
 */
package obvanix.analyzerbase.data

class ModelShrinkingUtils {
    companion object {
        fun resolveShrinkedPaths(shrunkPath: String, m: ElementGraphModel): Element? {
            // Trailing empty segments are dropped, so "a/b/" resolves like "a/b".
            val elemNames =  shrunkPath.split( "/".toRegex() ).dropLastWhile { it.isEmpty() }.toTypedArray()
            //Hierarchical in XML format..
            var current = m.rootNode as Element
            for (i in 0 until elemNames.size) {
                // Only an empty first segment, from a leading slash, is skipped; empty segments
                // elsewhere are looked up as names.
                if (i != 0 || elemNames[i] != "") {
                    val c = current.fetchChildByName(elemNames[i])
                    if (c != null) {
                        current = c
                    } else {
                        // For "a > b", child "a" of current is fetched, then its child "b"; only
                        // these parts are trimmed.
                        if (elemNames[i].contains(">")) {
                            val shrinked = elemNames[i].split(">".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            var currentShrink : Element? = current
                            for (s: String in shrinked) {
                                currentShrink = currentShrink!!.fetchChildByName(s.trim())
                                if (currentShrink == null) {
                                    return null
                                }
                            }
                            current = currentShrink!!

                        } else {
                            return null
                        }
                    }
                }
            }
            return current
        }
    }
}
