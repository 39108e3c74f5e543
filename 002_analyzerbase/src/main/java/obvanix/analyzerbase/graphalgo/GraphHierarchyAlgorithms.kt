/*
 * Walks element trees to measure breadth-first depth, tally word and author counts, build word,
 * author and directory elements linked by associations, and prune elements by name. Each walk
 * follows childNodes and reads names and elemAttrs. Attribute keys starting with "author_list",
 * plus "type" and "kind", are never split into words, while "author_list_365" on file elements
 * holds semicolon-separated authors. The only state is in the maps, sets and factories the caller
 * passes in, which the methods fill or change.
 */
package obvanix.analyzerbase.graphalgo

import java.util.concurrent.LinkedBlockingQueue
import java.util.regex.Pattern
import obvanix.analyzerbase.data.Element
import obvanix.analyzerbase.data.ElementGraphModel
import obvanix.analyzerbase.util.Counter
import obvanix.analyzerbase.util.Util

object GraphHierarchyAlgorithms {

    // Breadth-first walk until the node count limit is reached; returns the depth of the last visited node.
    fun getLevelWith(rootNode: Element, restrictAutoadaptWithNodeCount: Int): Int {
        // The queue makes the walk level by level, so the depth returned grows as the limit allows
        // more nodes to be visited.
        val q = LinkedBlockingQueue<Element>()
        q.add(rootNode)
        var current: Element? = null
        val counter = Counter()
        while (!q.isEmpty()) {
            current = q.remove()
            val e = counter.now()
            // The node that trips the limit is still the one whose depth is returned, and its
            // children are never queued; if the queue empties first, the last node of the deepest
            // level decides the depth.
            if (e >= restrictAutoadaptWithNodeCount) {
                break
            }
            if (current!!.childNodes != null) {
                for (c in current.childNodes!!) {
                    q.add(c)
                }
            }
        }
        // The root is queued before the loop, so current is always set by the time the loop ends.
        return current!!.fetchDepth()
    }

    /**
     * Pre-order recursion: counts words of this element's name, then the whole child subtree, then
     * this element's own attributes, adding to the caller's maps.
     */
    fun calculateWordOccurrences(e: Element,
                                 occurrences: MutableMap<String, Int>,
                                 authorOccurrences: MutableMap<String, Int>,
                                 ns: NameSplitter,
                                 componentNames: MutableSet<String>) {
        for (s in ns.extractNames(e.name)) {
            if (occurrences.containsKey(s)) {
                occurrences[s] = occurrences[s]!! + 1
            } else {
                occurrences[s] = 1
            }
        }
        if (e.typeEquals("dir")) {
            componentNames.add(e.name)
        }
        if (e.childNodes != null) {
            for (c in e.childNodes!!) {
                calculateWordOccurrences(c, occurrences, authorOccurrences, ns, componentNames)
            }
        }
        if (e.elemAttrs != null) {
            for ((key, value) in e.elemAttrs!!) {
                // On a non-file element this key falls to the else-if, where the "author_list"
                // prefix check skips it, so it adds neither authors nor words.
                if (e.typeEquals("file") && key == "author_list_365") {
                    for (author in Util.split(";", value)) {
                        if (authorOccurrences.containsKey(author)) {
                            authorOccurrences[author] = authorOccurrences[author]!! + 1
                        } else {
                            authorOccurrences[author] = 1
                        }
                    }
                } else if (!key.startsWith("author_list") && key != "type" && key != "kind") {
                    for (s in ns.extractNames(value)) {
                        if (occurrences.containsKey(s)) {
                            occurrences[s] = occurrences[s]!! + 1
                        } else {
                            occurrences[s] = 1
                        }
                    }
                }
            }
        }
    }

    fun calculateWordOccurrences(elements: Set<Element>, tm: ElementGraphModel, ns: NameSplitter, componentNames: MutableSet<String>): Pair<MutableMap<String, Int>, MutableMap<String, Int>> {
        val occurrences = HashMap<String, Int>()
        val authorOccurrences = HashMap<String, Int>()
        for (h in elements) {
            // Throws if the model has no element for an entry of the set.
            val tmElem = tm.getElement(h)!!
            calculateWordOccurrences(tmElem, occurrences, authorOccurrences, ns, componentNames)
        }
        // Fold plural words ending in "s"/"es" into their singular form when that form occurs too
        val fixedOccurrences = HashMap<String, Int>()
        for ((n, value) in occurrences) {
            if (n.endsWith("s")) {
                val without = if (n.endsWith("es")) {
                    n.substring(0, n.length - 2)
                } else {
                    n.substring(0, n.length - 1)
                }
                // The singular is looked up in the unfolded map. For example, {"class":3,
                // "classes":2} becomes {"class":5}, and "files" stays as it is unless "fil" was
                // counted.
                if (occurrences.containsKey(without)) {
                    fixedOccurrences.merge(without, value, Int::plus)
                } else {
                    fixedOccurrences.merge(n, value, Int::plus)
                }
            } else {
                fixedOccurrences.merge(n, value, Int::plus)
            }
        }
        occurrences.clear()
        return Pair(fixedOccurrences, authorOccurrences)
    }

    /**
     * The author sets returned for each top-level element are discarded; only the factories' side
     * effects matter here.
     */
    fun createWorkingAreaElements(elements: Set<Element>, tm: ElementGraphModel, ns: NameSplitter, wordElementFactory: WordElementFactory, authorElementFactory: WordElementFactory, dirFactory: WordElementFactory, occurrenceElementAssociationFactory: OccurrenceElementAssociationFactory) {
        for (h in elements) {
            val tmElem = tm.getElement(h)!!
            createWorkingAreaElements(tmElem, ns, wordElementFactory, authorElementFactory, dirFactory, occurrenceElementAssociationFactory)
        }
    }

    /**
     * Returns the authors listed on this element itself, which can only be non-empty for file
     * elements.
     */
    fun createWorkingAreaElements(e: Element, ns: NameSplitter, wordElementFactory: WordElementFactory, authorFactory: WordElementFactory, dirFactory: WordElementFactory, occurrenceElementAssociationFactory: OccurrenceElementAssociationFactory): Set<OccurrenceElement> {
        val authors = HashSet<OccurrenceElement>()
        if (e.elemAttrs != null) {
            for ((key, value) in e.elemAttrs!!) {
                if (e.typeEquals("file") && key == "author_list_365") {
                    for (author in Util.split(";", value)) {
                        authors.add(authorFactory.createOrGet(author))
                    }
                }
            }
        }
        // Children return only their own authors, so a directory's component is linked to authors
        // of files directly inside it, not to authors deeper in subdirectories.
        val dirContentAuthors = HashSet<OccurrenceElement>()
        if (e.childNodes != null) {
            for (c in e.childNodes!!) {
                dirContentAuthors.addAll(createWorkingAreaElements(c, ns, wordElementFactory, authorFactory, dirFactory, occurrenceElementAssociationFactory))
            }
        }
        var component: OccurrenceElement? = null
        if (e.typeEquals("dir")) {
            component = dirFactory.createOrGet(e.name)
            for (a in dirContentAuthors) {
                // Each author is linked with an empty string as the third argument.
                occurrenceElementAssociationFactory.createOrGet(a, component, "")
            }
        }
        if (e.elemAttrs != null) {
            for ((key, value) in e.elemAttrs!!) {
                // Words are still created for elements with no authors, but without associations.
                if (!key.startsWith("author_list") && key != "type" && key != "kind") {
                    for (s in ns.extractNames(value)) {
                        val w = wordElementFactory.createOrGet(s)
                        for (a in authors) {
                            occurrenceElementAssociationFactory.createOrGet(a, w, "")
                        }
                    }
                }
            }
        }
        for (s in ns.extractNames(e.name)) {
            val n = wordElementFactory.createOrGet(s)
            for (a in authors) {
                occurrenceElementAssociationFactory.createOrGet(a, n, "")
            }
        }
        return authors
    }

    fun removeElemsByPartialNameAndType(model: ElementGraphModel, nameParts: List<String>, type: String) {
        val stack = ArrayList<Element>()
        stack.add(model.rootNode)

        while (!stack.isEmpty()) {
            // Taking from the front makes this a breadth-first queue despite the name.
            val elem = stack.removeAt(0)
            var matched = false

            for (excluded in nameParts) {
                // A plain substring test: part "test" matches "mytests". The first matching part
                // removes the element and ends the checks.
                if (elem.typeEquals(type) && elem.name.contains(excluded)) {
                    print("Removing elem by pattern $excluded: ${elem.buildPath()}")
                    elem.remove()
                    matched = true
                    break
                }
            }

            // A removed element's subtree is never queued, and the walk does not descend below
            // file elements.
            if (!matched && elem.childNodes != null && !elem.typeEquals("file")) {
                stack.addAll(elem.childNodes!!)
            }

        }
    }

    fun removeElemsByPatternAndType(model: ElementGraphModel, patterns: List<Pattern>, type: String) {
        val stack = ArrayList<Element>()
        stack.add(model.rootNode)

        while (!stack.isEmpty()) {
            val elem = stack.removeAt(0)
            var matched = false

            for (excluded in patterns) {
                // matches() needs the whole name to match, so "test.*" takes "tests" but not
                // "mytests"; an empty type applies the patterns to every element type.
                if ((type.isEmpty() || elem.typeEquals(type)) && excluded.matcher(elem.name).matches()) {
                    print("Removing elem by pattern $excluded: ${elem.buildPath()}")
                    elem.remove()
                    matched = true
                    break
                }
            }

            // Unlike the substring variant, this walk also descends into file elements.
            if (matched) {
                continue
            } else if (elem.childNodes != null) {
                stack.addAll(elem.childNodes!!)
            }
        }
    }


}
