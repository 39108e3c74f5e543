/*
 * Collapses chains of child elements into a single element for each direct child of the visited
 * element. fetchShrinkable gathers the chain. The last element of the chain is given a name built
 * by joining all the names with Element.shrinkSeparator, and it absorbs the other elements'
 * attributes. It then replaces the child in the parent's list.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.util.Counter

/**
 * Visitor that shrinks/shortens elements
 */
class ShrinkModelVisitor internal constructor(private val separatorLength: Int, private val counter: Counter) : TraverseVisitor {
    override fun visit(e: Element) {
        if (null == e.childNodes) {
            return
        }
        for (i in 0 until e.childNodes!!.size) {
            val elementToBeDismissed = e.childNodes!![i]
            val shrinkable = ArrayList<Element>()
            // An empty result leaves this child untouched.
            elementToBeDismissed.fetchShrinkable(shrinkable)
            if (shrinkable.isNotEmpty()) {
                var newElementName = ""
                for (shrinkElem in shrinkable) {
                    newElementName += shrinkElem.name + Element.shrinkSeparator
                }
                if (newElementName.endsWith(Element.shrinkSeparator)) {
                    // Drops the trailing separator, which assumes separatorLength equals its
                    // length; for example, with a one-character separator s, names a, b, c give
                    // "asbscs" and then "asbsc".
                    newElementName = newElementName.substring(0, newElementName.length - separatorLength)
                }
                val shrinkElem: Element = shrinkable.get(shrinkable.size - 1)
                shrinkElem.name = newElementName
                // Stays false when the chain holds only shrinkElem; such an element is renamed but
                // never put in place of the child.
                var shrank = false
                for (x in shrinkable) {
                    if (x !== shrinkElem) {
                        try {
                            shrinkElem.mergeAttributes(x, false, true)
                            counter.now()
                            shrank = true
                        } catch (sde: ObvanixEngineError) {
                            sde.printStackTrace()
                            // A failed merge is rethrown as StoppedTraversingException carrying
                            // the merge error's message.
                            throw StoppedTraversingException("Merge failed. Additional=${sde.message}")
                        }
                    }
                }
                if (shrank) {
                    // patch the existing hierarchy of elements with the new element (eg. package)
                    e.childNodes!![i] = shrinkElem
                    // shrinkElem may sit deeper in the chain, so its parent link must now point at
                    // e.
                    shrinkElem.parent = e
                }
            }
        }
    }
}
