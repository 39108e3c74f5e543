/*
 * Declares the operations of a graph model over a tree of nodes named by string paths, each
 * carrying string attributes and linked by typed dependencies exposed as ISElementAssociation.
 * Callers query nodes, levels, descendants and attribute values. They edit the model by adding
 * nodes, joining other models or data sources, and removing or flattening parts, and they export
 * it as dependency text or XML. Model-level attributes, applied-operation names, rule data and
 * propagate actions are kept alongside the tree.
 */
package obvanix.analyzerbase.data

import java.io.FileWriter
import java.io.IOException
import java.util.regex.Pattern
import obvanix.analyzerbase.util.MathOperation
import obvanix.analyzerbase.util.ProgressInterface

interface GraphModelInterface {

    fun checkIfEmpty(): Boolean
    fun add(tempModel: GraphModelInterface)
    fun hasDependencies(): Boolean
    fun collectPathsOfLevel(level: Int): List<String>
    fun hasAttributes(first: String): Boolean
    fun addAttributeValue(id: String, attributeName: String, value: String)
    fun addAttributeValueNoInject(id: String, attributeName: String, value: String)
    fun addNode(n: String)
    /**
     * There are two joinModel overloads: the DataSource one returns a collection of strings, while
     * the model one returns nothing.
     */
    fun joinModel(ds: DataSource): Collection<String>
    fun joinModel(m: GraphModelInterface)
    fun clearDependencies()
    fun removeAllBut(pattern: String, removeExcluding: Boolean, pi: ProgressInterface, hiddenByUser: Boolean)
    fun fetchAttributeNamesOfCurrentNodes(): MutableCollection<String>
    fun fetchAttributesUnder(p: String, attrName: String, out: MutableList<String>)
    fun fetchAttributeSet(attributeName: String): Map<String, String>
    fun fetchAttributeValueSetOf(attributeName: String): MutableSet<String>
    fun fetchAttributesForElements(elems: MutableSet<String>):
            MutableMap<String, MutableMap<String, String>>
    /**
     * The single-attribute lookups differ in null handling: this one and the Old variant return
     * String?, while fetchNodeAttributeNotNull returns a non-null String.
     */
    fun fetchNodeAttributeNullIfNotExists(nodeId: String, attributeName: String): String?
    fun fetchTypesOfLevel(level: Int): MutableSet<String>
    fun fetchAttributeNames(attrNames: MutableSet<String>)
    fun fetchNodeAttributes(s: String): MutableMap<String, String>?
    fun fetchChildren(node: String): MutableList<String>
    fun fetchParentFor(id: String): String
    fun fetchDepth(): Int
    fun fetchNodeCount(): Int
    fun fetchAssociationCount(): Int
    fun collectDependencyTypes(): Collection<String>
    /**
     * This method, fetchElement and createElement return Any, so callers must cast the result,
     * unlike the queries that return Element lists.
     */
    fun fetchElementsByAttribute(attrName: String, value: String): Map<String, Any>
    fun fetchElement(s: String): Any
    fun fetchLeafNodes(): ArrayList<String>
    fun findDescendants(element: String): MutableList<String>
    fun findDescendantsToLevel(elem: String, level: Int): MutableList<String>
    fun findDescendantsToLevelElem(elem: String, level: Int): MutableList<Element>
    fun fetchElementsByName(name: String): List<Element>
    fun findChildrenNodes(s: String): List<Element>
    fun findWithPartialNameMatch(namePart: String): List<Element>
    fun containsNode(s: String): Boolean
    fun rebuildAttributeCache()
    fun fetchAttributeValuesAsFloatList(string: String): ArrayList<Float>
    fun fetchAttributeValuesAndNodesAsFloatList(string: String): Map<String, Float>
    /*
    * Print deps to string.
    * The flags select whether dependencies, dependency details and attributes are included.
    * */
    fun toDepsText(withDependencies: Boolean,
                   withDepDetails: Boolean,
                   withAttributes: Boolean): String
    @Throws(IOException::class)
    fun toDepsText(fw: FileWriter)
    fun calcAttrEntryCount(): Int
    fun findDescendantsCount(elemPath: String): Int
    /**
     * There are four flattening entry points: flatten with no arguments, flatten with a list of
     * levels, flattenReduceLeafs with one detail level, and flattenModelByTypes with type names.
     */
    fun flatten()
    fun flattenReduceLeafs(detail: Int)
    fun flatten(levels: MutableList<Int>)
    fun toDepsText(): String
    fun transferDataSource(ds: DataSource)
    fun fetchNodeAttributeNullIfNotExistsOld(elemPath: String, name: String): String?
    fun fetchSearchResult(): SearchResult
    fun fetchAttributesOfNode(id: String): Map<String, String>?
    fun clearAll()
    @Throws(InterruptedException::class)
    fun autoPropagate(pActions: List<PropagateAction>)
    fun fetchNumericAttributes(): Set<String>
    fun fetchAllAttributes(): Collection<String>
    fun setAttributeOfAttribute(attributeName: String, attributeOfAttribute: String, value: String)
    fun checkIfLocallyAnalysed(): Boolean
    fun checkIfOpenedFromLocalFileOnly(): Boolean
    fun relationsIterator(): Iterator<ISElementAssociation>
    fun markPropagation(name: String)
    fun fetchAttributeConfigurations(): MutableMap<String, MutableMap<String, String>>
    fun fetchElemType(node: String): String?
    fun setOpenedFromLocalFileOnly(b: Boolean)
    fun belongsToNumericAttributes(a: String): Boolean
    fun populateElemsVector(regexp: Pattern, elems: MutableCollection<String>)
    /**
     * This method and its To counterpart below both take an association and an attribute name and
     * return String?, so callers must handle null.
     */
    fun fetchNodeAttributeOrDeriveFromParentFrom(depAssoc: ISElementAssociation, a: String): String?
    fun fetchNodeAttributeOrDeriveFromParentTo(depAssoc: ISElementAssociation, a: String): String?
    fun collectDependencyAttributeNames(keySet: MutableSet<String>)
    fun fetchNodeAttributeNotNull(nodeId: String, attributeName: String): String
    fun getPropagateActions(): List<PropagateAction>
    fun addAttributePath(name: String)
    fun setRuleViolationData(ruleData: Map<String, Map<String, String>>)
    fun hasMetaAttr(attr: String, attrAttr: String,
                    attrAttrValue: String): Boolean
    fun fetchRuleData(): Map<String, Map<String, String>>?
    fun fetchBlacklistedInCoupling(): Collection<Pair<String, Int>>
    fun fetchAttributeDescriptionReadOnly(): Map<String, String>
    fun containsAttributePath(selectedGlobalPath: String): Boolean
    fun nodesTraverser(): ElemTraverser
    fun removeElementRecursive(s: String): Boolean
    @Throws(InterruptedException::class)
    fun initializeAsHighlightNodes()
    @Throws(InterruptedException::class)
    fun propagateTextNoRedundant(name: String)
    fun modelAttributeLayerOrder(): MutableMap<String, Int>
    fun removeDependenciesOfTypes(typesToBeRemoved: Collection<String>)
    fun removeByAttribute(attr: String, valsToBeRemoved: Collection<String>,
                          pi: ProgressInterface)
    fun addElementCountsUsed(counts: MutableMap<String, Int>)
    fun produceDuplicateElementNames(m: MutableMap<String, MutableList<String>>, filter:
    String, lev: Int)
    fun collectUsedAttributesOf(attributeNames: Collection<String>, usedOnes: MutableSet<String>)
    fun setAttributeNameSet(attrNames: Set<String>)
    fun addToDependencyTypeSet(dependencyTypes: Collection<String>)
    fun fetchModelOriginatedAttributes(): Collection<String>?
    fun fetchAttributeNameSet(): MutableSet<String>
    fun calculateDepCounts(depTypeCount: MutableMap<String, Int>)
    fun calculateAttribute(mathOperation: MathOperation)
    fun fetchDependencies(): MutableList<SElementAssociation>
    fun hasConnection(): Boolean
    fun close()
    fun fetchMainNodes(): List<Element>

    /**
     * The result maps each string key to a Pair of a count map and a list of Triples, each holding
     * two strings and an association.
     */
    fun calculateDistributions(
            deps: MutableList<ISElementAssociation>,
            useTo: String, detail: Int
    ): MutableMap<String, Pair<MutableMap<String, Int>, MutableList<Triple<String, String,
            ISElementAssociation>>>>

    fun collectAttributeNames()

    @Throws(IOException::class)
    fun toXmlFile(fw: FileWriter)
    /**
     * The result is Element?, so callers must handle null.
     */
    fun fetchFirstLeafNearestToRoot(): Element?

    fun updateNamesWithMapping(ns: (String) -> String,
                               mapping: Map<String, String>)

    fun fetchRootNames(): Collection<String>
    fun verifyModel(i: Int): Collection<String>
    fun removeWithoutAttribute(attr: String, pi: ProgressInterface)
    fun calculateModelMetrics()
    fun fetchProjectId(): String?
    fun fetchHiddenElementsList(): List<String>
    fun originatedFromCompare(): Boolean
    fun createElement(elementPath: String, type: String): Any
    fun findMatchingAllAttributeValues(searchKeyword: String,
                                       allowPartialMatch: Boolean): Set<Element>

    /**
     * Print deps to the given file writer.
     */
    @Throws(IOException::class)
    fun toDepsText(
        withAttributes: Boolean, withDependencies: Boolean, withDepDetails: Boolean, fw: FileWriter
    )

    fun appliedOperations(op: String): Boolean
    fun addAppliedOperation(op: String)
    fun addModelAttribute(attr: String, value: String)
    /**
     * This returns String?, while fetchModelAttributeInt returns a plain Int.
     */
    fun fetchModelAttribute(attr: String): String?
    fun fetchModelAttributeInt(attr: String): Int
    fun fetchModelPath(): String
    fun fetchTotalModel(): GraphModelInterface

    fun flattenModelByTypes(types: List<String>)

    /**
     * Being const members of the companion, these are compile-time strings reachable as
     * GraphModelInterface.UseTo and so on, usable in annotations and when branches.
     */
    companion object {
        const val UseTo: String = "UseTo"
        const val UseFrom: String = "UseFrom"
        const val UseInternal: String = "UseInternal"
        // Unlike the three constants above, whose values equal their names, this value is lower
        // case and contains spaces.
        const val HIDDEN_BY_USER_TYPE : String  = "hidden by user"
    }
}
