/*
 * Computes values of a named attribute across a tree of elements in a graph model, either by
 * aggregating values found below each element or by pushing values down from ancestors. A
 * PropagateType, or a string key mapped to one, picks the strategy. Summing, downward filling and
 * downward chaining recurse over child lists. Text de-duplication is handed to the model. All
 * other types visit every element through traverseElements and aggregate the values collected from
 * its subtree. After any strategy finishes without throwing, the model is told through
 * markPropagation, and propagateIfNeeded drives the same path from each attribute's "propagate"
 * configuration entry.
 */
package obvanix.analyzerbase.data

import java.util.Collections
import obvanix.analyzerbase.util.Counter
import obvanix.analyzerbase.util.MathUtil
import obvanix.analyzerbase.util.ProgressInterface
import obvanix.analyzerbase.util.StringUtil
import obvanix.analyzerbase.util.Util

class AttributePropagator {

    @Throws(InterruptedException::class)
    fun propagateAttribute(totalModel: GraphModelInterface, name: String, propagateType: String, pi: ProgressInterface, theValue: String?) {
        // The key must exist in propagateTypes; an unknown string makes the !! throw a
        // NullPointerException before any work starts.
        propagateAttribute(totalModel, name, propagateTypes[propagateType]!!, pi, theValue)
    }
    @Throws(InterruptedException::class)
    fun propagateAttribute(totalModel: GraphModelInterface, name: String, propagate: PropagateType, pi: ProgressInterface?, theValue: String?) {
        if (pi != null) {
            pi.setText("Propagating $name")
            println("Propagating $name.. using method $propagate")
        }
        val t = System.currentTimeMillis()
        if (pi != null) { pi.progressTick(0) }
        // PropagateSum is handled only here through the quick summing path, because
        // propagateAttributeGeneric rejects it. PropagateTextNoRedundant is likewise routed to the
        // model instead of the generic branch.
        when (propagate) {
            PropagateType.PropagateSum ->
                this.propagateAttributeTotalQuick(totalModel, name)
            PropagateType.PropagateDownwardsIfMissing ->
                for (rootNode in totalModel.fetchMainNodes()) {
                    propagateAttributeDownwards(rootNode, null, name)
                }
            PropagateType.PropagateDownwardsCollecting ->
                for (rootNode in totalModel.fetchMainNodes()) {
                    propagateAttributeChainDownwards(totalModel, rootNode, null, name, pi)
                }
            PropagateType.PropagateTextNoRedundant ->
                this.propagateTextNoRedundant(totalModel, name)
            else ->
                this.propagateAttributeGeneric(totalModel, name, propagate, pi, theValue)
        }

        val dur = System.currentTimeMillis() - t
        if (pi != null) {
            pi.setText("Propagation done.")
        }
        println("AttributePropagator Propagate duration: $dur")
        // Runs only if the chosen strategy returned normally, so a cancelled or failed run leaves
        // the attribute unmarked.
        totalModel.markPropagation(name)
        println("AttributePropagator propagate done..")
    }

    @Throws(InterruptedException::class)
    private fun propagateTextNoRedundant(totalModel: GraphModelInterface, name: String) {
        totalModel.propagateTextNoRedundant(name)
    }

    /**
     * An element with a non-empty own value keeps it and hands it to its children. An element that
     * is missing the value, or has an empty one, receives the inherited value. For example, root
     * "A", child missing and grandchild "B" gives the child "A", while the grandchild keeps "B"
     * and passes "B" on.
     */
    private fun propagateAttributeDownwards(n: Element, value: String?, aname: String) {
        var value = value
        val ownValue = n.fetchAttribute(aname)
        if (ownValue != null && ownValue.isNotEmpty()) {
            value = ownValue
        } else if (value != null) {
            n.addAttributeValue(aname, value)
        }
        if (n.childNodes != null) {
            val list = n.fetchChildNodesList()!!
            for (child in list) {
                propagateAttributeDownwards(child, value, aname)
            }
        }
    }

    /**
     * Builds a chain of ancestor values, with the nearest value first and entries separated by
     * semicolons. For root "A", child "B" and grandchild "C", the root stays "A", the child
     * becomes "B;A" and the grandchild becomes "C;B;A". An own value equal to the inherited value
     * is not repeated.
     */
    private fun propagateAttributeChainDownwards(totalModel: GraphModelInterface, n: Element, value: String?, aname: String, pi: ProgressInterface?) {
        var value = value
        val ownValue = n.fetchAttribute(aname)
        if (ownValue != null && ownValue.isNotEmpty()) {
            if (value == null) {
                value = ownValue
            } else if (value.isNotEmpty() && value != ownValue) {
                value = "$ownValue;$value"
            }
        }
        // Writes only when the chain differs from the element's own value. An element whose
        // attribute is null is not written to, but it still passes the inherited chain on to its
        // children.
        if (ownValue != null && ownValue.isNotEmpty() && value != null && value != ownValue) {
            n.addAttribute(aname, value)
        } else if (ownValue != null && ownValue.isEmpty() && value != null) {
            n.addAttribute(aname, value)
        }
        if (n.childNodes != null) {
            val list = n.fetchChildNodesList()!!
            for (child in list) {
                propagateAttributeChainDownwards(totalModel, child, value, aname, pi)
            }
        }
    }

    fun propagateAttributeTotalQuick(totalModel: GraphModelInterface, name: String) {
        val t1 = System.currentTimeMillis()
        propagateAttributeTotalQuick(totalModel, name, true)
        val dur = System.currentTimeMillis() - t1
        println("propagateAttributeTotalQuick $dur")
    }

    fun propagateAttributeTotalQuick(totalModel: GraphModelInterface, name: String, addToExisting: Boolean) {
        // The model must be an ElementGraphModel or the cast throws. Only the root's children are
        // summed, so the root element itself gets no total.
        val list = (totalModel as ElementGraphModel).rootNode.fetchChildNodesList()
        for (r in list!!) {
            propagateTotal(r, name, addToExisting)
        }
    }

    fun propagateTotal(x: Element, attrName: String, addToExisting: Boolean): Double {
        var total = 0.0
        var found = false
        if (x.childNodes != null) {
            val list = x.fetchChildNodesList()
            for (c in list!!) {
                val childsum = propagateTotal(c, attrName, addToExisting)
                total += childsum
                if (childsum > 0) {
                    found = true
                }
            }
        }
        val value = x.fetchAttribute(attrName)
        var ownval = 0.0
        if (value != null) {
            ownval = value.toDouble()
            if (ownval > 0) {
                found = true
            }
        }
        // When nothing positive is found, the element is left untouched and the accumulated child
        // total is returned unchanged.
        if (found) {
            if (addToExisting) {
                total += ownval
            } else {
                if (total < ownval) {
                    total = ownval
                }
            }
            // Whole totals such as 6.0 go through the integer formatter so they are written
            // without a fraction; any other total uses MathUtil's plain format.
            if (total == Math.ceil(total)) {
                x.addAttribute(attrName, StringUtil.plainNumberFormat.format(total.toInt().toLong()))
            } else {
                x.addAttribute(attrName, MathUtil.plainNumberFormat(total))
            }
        }
        return total
    }

    @Throws(InterruptedException::class)
    fun propagateAttributeGeneric(totalModel: GraphModelInterface, name: String, propagate: PropagateType, pi: ProgressInterface?, theValue: String?) {
        // The numeric check only prints a notice. Non-numeric values still reach
        // parseDoublesOrThrow later in the numeric branches.
        val values = totalModel.fetchAttributeValueSetOf(name)
        val fValues = HashSet<Float>()
        for (v in values) {
            try {
                fValues.add(java.lang.Float.parseFloat(v))
            } catch (e: NumberFormatException) {
            }
        }
        if (values.size != fValues.size) {
            println("All values not numeric. All values count: " + values.size + "  numeric values: " + fValues.size)
        }
        val nodeCount = totalModel.fetchNodeCount()
        val egm = totalModel as ElementGraphModel
        val c = Counter()
        try {
            egm.traverseElements(object : TraverseVisitor {
                override fun visit(e: Element) {
                    // On every 1000th counter value, progress is updated and interruption is
                    // checked. For example, 5000 of 20000 nodes gives a phase of 25.
                    // Thread.interrupted clears the flag, and the resulting
                    // StoppedTraversingException becomes an InterruptedException at the end of the
                    // method.
                    val i1 = c.now()
                    if (pi != null && i1 % 1000 == 0) {
                        val ratio = (i1 / (nodeCount * 1f) * 100).toInt()
                        pi.progressPhase(ratio)
                        pi.setText("Processing $i1/$nodeCount")
                        if (Thread.interrupted()) {
                            throw StoppedTraversingException("Cancelled!")
                        }
                    }
                    // The prefix is never changed, so results are stored under the attribute name
                    // itself.
                    var propagatePrefix = ""
                    var propagated = ""
                    if (propagate == PropagateType.PropagateAverage) {
                        val subtreeValues = ArrayList<String>()
                        e.collectAttributeValuesDescending(name, subtreeValues)
                        // Elements with no values in their subtree are skipped and get no
                        // attribute.
                        if (subtreeValues.size == 0) {
                            return
                        }
                        val vals = Util.parseDoublesOrThrow(subtreeValues)
                        propagated += MathUtil.calculateAvg(vals)
                    } else if (propagate == PropagateType.PropagateMin || propagate == PropagateType.PropagateMax) {
                        val subtreeValues = ArrayList<String>()
                        e.collectAttributeValuesDescending(name, subtreeValues)
                        if (subtreeValues.size == 0) {
                            return
                        }
                        val vals = Util.parseDoublesOrThrow(subtreeValues)
                        if (propagate == PropagateType.PropagateMax) {
                            propagated += vals.stream().mapToDouble({ v -> v }).max().orElse(java.lang.Double.MIN_VALUE)
                        } else {
                            propagated += vals.stream().mapToDouble({ v -> v }).min().orElse(java.lang.Double.MAX_VALUE)
                        }
                    } else if (propagate == PropagateType.PropagateMedian || propagate == PropagateType.PropagateMode || propagate == PropagateType.PropagateStdev) {
                        val subtreeValues = ArrayList<String>()
                        e.collectAttributeValuesDescending(name, subtreeValues)
                        if (subtreeValues.size == 0) {
                            return
                        }
                        val vals = Util.parseDoublesOrThrow(subtreeValues).sorted()
                        if (propagate == PropagateType.PropagateMedian) {
                            // Averages the two middle elements of the sorted list. Four values
                            // [1,3,5,9] use indices 1 and 2, giving 4.0. Five values use index 2
                            // twice.
                            propagated += (vals[(vals.size - 1) / 2] + vals[vals.size / 2]) / 2
                        } else if (propagate == PropagateType.PropagateMode) {
                            // the most frequent value; of equally frequent ones the smallest
                            val counts = vals.groupingBy { it }.eachCount()
                            // For [1,1,2,2,3], both 1 and 2 occur twice, so 1.0 is chosen.
                            propagated += counts.filterValues { it == counts.values.max() }.keys.min()
                        } else {
                            // population standard deviation around the average
                            val avg = MathUtil.calculateAvg(vals)
                            // For [2,4], the average is 3 and the result is sqrt((1+1)/2) = 1.0.
                            propagated += Math.sqrt(vals.sumOf { (it - avg) * (it - avg) } / vals.size)
                        }
                    } else if (propagate == PropagateType.PropagateSum) {
                        // Thrown from inside the visitor and not caught by the
                        // StoppedTraversingException handler, so it escapes to the caller.
                        throw IllegalArgumentException("ERROR, this func does not support PropagateSum")
                    } else if (propagate == PropagateType.PropagateTextRedundant || propagate == PropagateType.PropagateTextNoRedundant || propagate == PropagateType.PropagateTextWithCounts) {
                        // The no-redundant branch is reached only by calling this method directly,
                        // since propagateAttribute sends that type to the model. For
                        // text_with_counts, values "a;b" and "a" become "a:2;b:1".
                        val subtreeValues = ArrayList<String>()
                        if (propagate == PropagateType.PropagateTextNoRedundant) {
                            e.collectAttributeValueSetDescendingSplitBySemicolon(name, subtreeValues)
                        } else if (propagate == PropagateType.PropagateTextRedundant) {
                            e.collectAttributeValuesDescendingSplitBySemicolon(name, subtreeValues)
                        } else if (propagate == PropagateType.PropagateTextWithCounts) {
                            val vals = ArrayList<String>()
                            e.collectAttributeValuesDescendingSplitBySemicolon(name, vals)
                            for (v in HashSet(vals)) {
                                subtreeValues.add(v + ':' + Collections.frequency(vals, v))
                            }
                        }
                        if (subtreeValues.size == 0) {
                            return
                        }
                        val v = ArrayList(subtreeValues)
                        // Sorting makes the joined output independent of HashSet iteration order.
                        Collections.sort(v)
                        propagated += Util.joinList(v, ";")
                    } else if (propagate == PropagateType.PropagateDownwardsIfMissing) {
                        // nothing to propagate for this type here
                    } else if (propagate == PropagateType.PropagateAttributeValueOccurrence) {
                        val vals = ArrayList<String>()
                        e.collectAttributeValuesDescendingSplitBySemicolon(name, vals)
                        for (v in HashSet(vals)) {
                            // Writes one attribute per distinct value, named after the attribute
                            // and value. Attribute "tag" with values "x;y" and "x" yields tag_x =
                            // 2 and tag_y = 1.
                            e.addAttributeValue(name + '_' + v, "" + Collections.frequency(vals, v))
                        }
                        propagated = ""
                    } else if (propagate == PropagateType.PropagateAttributeNameOccurrence) {
                        // Stores the occurrence count back under the same attribute name.
                        e.addAttributeValue(name, "" + e.calculateAttributeOccurrenceCount(name))
                        propagated = ""
                    } else if (propagate == PropagateType.PropagateValueOccurrence) {
                        val vals = ArrayList<String>()
                        e.collectAttributeValuesDescendingSplitBySemicolon(name, vals)
                        for (v in HashSet(vals)) {
                            // Only the value equal to theValue gets a count attribute; a null
                            // theValue matches nothing.
                            if (theValue == v) {
                                e.addAttributeValue(name + '_' + v, "" + Collections.frequency(vals, v))
                            }
                        }
                        propagated = ""
                    } else {
                        System.err.println("TODO: propagate types")
                        return
                    }
                    // The occurrence types reset propagated to empty, so nothing extra is written
                    // under the plain name for them.
                    if (propagated.isNotEmpty()) {
                        e.addAttributeValue(propagatePrefix + name, propagated)
                    }
                }
            })
        } catch (traversingStopped: StoppedTraversingException) {
            throw InterruptedException()
        }
    }

    companion object {

        /**
         * Maps configuration keys to strategies. Both "nonunique_list" and "text_with_duplicates"
         * select PropagateTextRedundant.
         */
        private val propagateTypes = HashMap<String, PropagateType>()

        init {
            propagateTypes["total"] = PropagateType.PropagateSum
            propagateTypes["average"] = PropagateType.PropagateAverage
            propagateTypes["max"] = PropagateType.PropagateMax
            propagateTypes["min"] = PropagateType.PropagateMin
            propagateTypes["median"] = PropagateType.PropagateMedian
            propagateTypes["mode"] = PropagateType.PropagateMode
            propagateTypes["stdev"] = PropagateType.PropagateStdev
            propagateTypes["unique_list"] = PropagateType.PropagateTextNoRedundant
            propagateTypes["nonunique_list"] = PropagateType.PropagateTextRedundant
            propagateTypes["text_with_duplicates"] = PropagateType.PropagateTextRedundant
            propagateTypes["text_with_counts"] = PropagateType.PropagateTextWithCounts
            propagateTypes["value"] = PropagateType.PropagateValueOccurrence
            propagateTypes["attribute_value_occurrence"] = PropagateType.PropagateAttributeValueOccurrence
            propagateTypes["attribute_name_occurrence"] = PropagateType.PropagateAttributeNameOccurrence
            propagateTypes["downwards_if_missing"] = PropagateType.PropagateDownwardsIfMissing
            propagateTypes["downwards_collecting"] = PropagateType.PropagateDownwardsCollecting
        }

        /**
         * Returns null for unknown keys instead of throwing like the string overload of
         * propagateAttribute.
         */
        fun mapPropagateType(value: String): PropagateType? {
            return propagateTypes[value]
        }
    }

    @Throws(InterruptedException::class)
    fun propagateIfNeeded(addedNewAttributes: Collection<String>, totalModel: GraphModelInterface, pi: ProgressInterface?) {
        // Only attributes whose configuration has a "propagate" entry with a known key are
        // propagated. Unknown keys are skipped without any message.
        for (attr in addedNewAttributes) {
            val c = totalModel.fetchAttributeConfigurations()[attr]
            if (c != null && c.containsKey("propagate")) {
                val pType = c["propagate"]!!
                val p = AttributePropagator.mapPropagateType(pType)
                if (p != null) {
                    println("Auto propagate for $attr")
                    propagateAttribute(totalModel, attr, p!!, pi, "")
                }
            }
        }
    }
}
