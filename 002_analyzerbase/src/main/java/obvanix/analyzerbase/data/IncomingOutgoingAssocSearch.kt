/*
 * Builds a dependency view by following associations from chosen elements of a model. For each
 * element, its counterpart in a global model is found by name. Its incoming (users) and/or
 * outgoing (used) associations are then copied into a result list as associations between
 * abstracted elements of a new model. searchAssociations selects elements by a "/"-separated name
 * path, and searchAssociations2 mirrors a subtree into the new model. Both hand the global element
 * to addUsers/addDeps, which walk it and its children and pass every association to
 * handleRecursiveCall. That method filters by type, records each association once and may hop on
 * to the related element. Callers share the elements, handled-association and result collections
 * across calls, so results build up and a repeated association is recorded only once.
 */
package obvanix.analyzerbase.data

import java.util.Arrays

import obvanix.analyzerbase.filtering.DepSearchMode
import obvanix.analyzerbase.util.Counter

object IncomingOutgoingAssocSearch {
    /**
     * Maps an association type to the types treated as equal to it when filtering. Only the keys
     * put in below have synonyms. The relation is not symmetric for every type: "import_3" has no
     * key, so it gains nothing from "import_1" or "import_2" being allowed.
     */
    private val assocTypeSynonyms: MutableMap<String, Array<String>> = HashMap()

    // needed to get synonymous relations in automatic filtering if user selected relation
    // from incoming but assoc types are different. example: depType = inc -> includes both inc and inc2.
    init {
        assocTypeSynonyms["inc"] = arrayOf("inc2")
        assocTypeSynonyms["inc2"] = arrayOf("inc")
        assocTypeSynonyms["function_ref"] = arrayOf("dynamic_function_ref")
        assocTypeSynonyms["dynamic_function_ref"] = arrayOf("function_ref")
        assocTypeSynonyms["import_1"] = arrayOf("import_2", "import_3")
        assocTypeSynonyms["import_2"] = arrayOf("import_1", "import_3")
    }

    /**
     * An unknown type yields an empty array. The callers' noneMatch/none checks are then true, so
     * for such a type only an exact match of the type itself can keep the association.
     */
    private fun getAssocTypeSynonyms(depType: String) : Array<String> {
        return if (assocTypeSynonyms.containsKey(depType)) {
            assocTypeSynonyms[depType]!!
        } else {
            arrayOf()
        }
    }

    // Finds the associations of thisElem and its children (following the "/"-separated keyword path)
    // according to depsSelection, and fills newModel with the abstracted elements.
    // Does NOT recurse to already handled elements.
    // NOTE: globalParent is the global model counterpart of the parent of thisElem.
    @Throws(InterruptedException::class)
    fun searchAssociations(
        thisElem: Element,
        newModel: ElementGraphModel,
        cModel: ElementGraphModel,
        detailLevel: Int,
        depsSelection: DepSearchMode,
        keyword: String,
        elementName: String?,
        elements: MutableSet<Element?>,
        recurseLevel: Int,
        abstracted: MutableSet<Element?>,
        ancCache: MutableMap<Int, Element>?,
        results: MutableList<SElementAssociation>,
        globalParent: Element,
        handledUserAssocs: MutableCollection<SElementAssociation>,
        handledUsedAssocs: MutableCollection<SElementAssociation>,
        allowedDepTypes: MutableSet<String>?,
        traverseWithParentFiles: Boolean,
        givenElemListG: MutableSet<Element?>?
    ) {
        // Shadowed as a var so the first path segment can be cut off below while the parameter
        // stays unchanged.
        var keyword = keyword
        // When no set is given, one empty set is created here and passed down to every recursive
        // call, so all levels share it.
        val elemListG = givenElemListG ?: HashSet()
        // Skips an element already in the shared set. handleRecursiveCall also adds new-model
        // elements to this set while collecting.
        if (elements.contains(thisElem)) {
            return
        }
        // Splits the path at the first "/". For example "a/b/c" gives keyword "a" and rest "b/c",
        // and the children are matched against "b/c". Without a "/", rest stays "" and every child
        // matches.
        var rest = ""
        if (keyword.contains("/")) {
            val pos = keyword.indexOf('/')
            rest = keyword.substring(pos + 1)
            keyword = keyword.substring(0, pos)
        }
        // Thread.interrupted() clears the interrupt flag and reports it, so a long search can be
        // cancelled between elements.
        if (Thread.interrupted()) {
            throw InterruptedException("Interrupted")
        }

        // Elements whose name differs from a non-empty path segment are neither collected nor
        // descended into. Once the path is used up, an empty keyword matches all descendants.
        if (keyword == elementName || keyword == "") {
            // The element is abstracted to its ancestor at detailLevel, so associations of deep
            // elements show up on that coarser element in the new model.
            val ancestor = thisElem.fetchAncestorOfLevelCached(detailLevel, ancCache)!!
            val thisElementAbstracted = newModel.createOrGetElement(ancestor)
            abstracted.add(thisElementAbstracted)
            // The associations are searched from the global model element matching thisElem.
            val globalElement = globalParent.fetchChildByName(thisElem.name)
            // Without a global counterpart, the element and its whole subtree are skipped after
            // the message is printed.
            if (globalElement == null) {
                System.err.println(
                    "Null pointer with globalElement searchAssociations " + thisElem.buildPath() +
                            "  tried to find it under\n  " + globalParent.buildPath()
                )
                return
            }

            // A fresh set for each element. In UsersAndUsed mode, addUsers and addDeps share it,
            // so first-level types gathered from users also admit types when deps are filtered.
            val depTypes: MutableSet<String> = HashSet()

            // Internal mode adds only the associations found by InternalAssocSearch. None leaves
            // results unchanged here, although the children are still visited.
            if (depsSelection == DepSearchMode.Internal) {
                InternalAssocSearch.addInternalAssoc(newModel, detailLevel, thisElementAbstracted, globalElement, ancCache, results)
            } else if (depsSelection == DepSearchMode.Users) {
                // add only users
                val usersPruner = AlphaBetaPruner()
                // The search starts at lookup depth 1. A new pruner is made for each element, so
                // pruning does not carry over between elements in this method.
                addUsers(
                    newModel,
                    detailLevel,
                    globalElement,
                    elements,
                    recurseLevel,
                    results,
                    usersPruner,
                    ancCache,
                    handledUserAssocs,
                    depTypes,
                    1,
                    allowedDepTypes,
                    traverseWithParentFiles,
                    elemListG
                )
            } else if (depsSelection == DepSearchMode.Used) {
                // add only deps
                val depsPruner = AlphaBetaPruner()
                addDeps(
                    newModel,
                    detailLevel,
                    globalElement,
                    elements,
                    recurseLevel,
                    results,
                    depsPruner,
                    ancCache,
                    handledUsedAssocs,
                    depTypes,
                    1,
                    allowedDepTypes,
                    traverseWithParentFiles,
                    elemListG
                )
            } else if (depsSelection == DepSearchMode.UsersAndUsed) {
                // add both
                val usersPruner = AlphaBetaPruner()
                // User and used associations are tracked in separate handled collections, so an
                // association met both as incoming and as outgoing can be recorded once on each
                // side.
                addUsers(
                    newModel,
                    detailLevel,
                    globalElement,
                    elements,
                    recurseLevel,
                    results,
                    usersPruner,
                    ancCache,
                    handledUserAssocs,
                    depTypes,
                    1,
                    allowedDepTypes,
                    traverseWithParentFiles,
                    elemListG
                )
                // The deps walk gets its own pruner, so paths pruned while collecting users do not
                // block the deps walk.
                val depsPruner = AlphaBetaPruner()
                addDeps(
                    newModel,
                    detailLevel,
                    globalElement,
                    elements,
                    recurseLevel,
                    results,
                    depsPruner,
                    ancCache,
                    handledUsedAssocs,
                    depTypes,
                    1,
                    allowedDepTypes,
                    traverseWithParentFiles,
                    elemListG
                )
            }

            // Children are visited only after this element's associations are collected, each with
            // the remaining path.
            if (thisElem.fetchChildNodesList() != null) {
                // iterate over a copy of the child list
                val children = ArrayList(thisElem.fetchChildNodesList()!!)
                for (e in children) {
                    // e is used with !!, so the child list must hold no null entries.
                    searchAssociations(
                        e, newModel, cModel, detailLevel, depsSelection, rest,
                        e!!.name, elements, recurseLevel, abstracted, ancCache, results, globalElement, handledUserAssocs, handledUsedAssocs,
                        allowedDepTypes, traverseWithParentFiles, elemListG
                    )
                }
            }
        }
    }


    // Collects the associations of thisElem and builds its children under thisInNewModel recursively.
    @Throws(InterruptedException::class)
    fun searchAssociations2(
        thisElem: Element, thisInNewModel: Element, newModel: ElementGraphModel, detailLevel: Int,
        depsSelection: DepSearchMode,
        elements: MutableSet<Element?>, recurseLevel: Int, abstracted: MutableSet<Element?>, ancCache: MutableMap<Int, Element>?,
        currentLevel: Int, globalParent: Element, totalModelToNewModelMap: Map<Element, Element>, counter: Counter, output: MutableList<SElementAssociation>, handledAssocs: MutableCollection<SElementAssociation>,
        incomingPruner: AlphaBetaPruner, outgoingPruner: AlphaBetaPruner, allowedDepTypes: MutableSet<String>?, traverseWithParentFiles: Boolean,
        elemList: MutableSet<Element?>, elemListG: MutableSet<Element?>
    ) {
        // Unlike searchAssociations, the element is not matched against a name path. Every child
        // of the subtree is mirrored unless it is in elements.
        if (elements.contains(thisElem)) {
            System.out.println("searchAssociations2 ignore " + thisElem.buildPath())
            return
        }
        // As in searchAssociations, the global counterpart is found by name under globalParent,
        // and its absence skips the subtree.
        val globalElement = globalParent.fetchChildByName(thisElem.name)
        if (globalElement == null) {
            System.err.println("Null pointer with globalElement searchAssociations2 " + thisElem.buildPath())
            return
        }
        // depTypes is fresh for each element, while the pruners and handledAssocs come from the
        // caller and are shared by the whole recursion, for incoming and outgoing alike.
        val depTypes: MutableSet<String> = HashSet<String>()
        // Only Internal mode uses totalModelToNewModelMap, linking associations to new-model
        // elements through the map.
        if (depsSelection == DepSearchMode.Internal) {
            Element.addInternalAssocWithMap(
                detailLevel,
                thisInNewModel,
                globalElement,
                ancCache,
                totalModelToNewModelMap,
                output
            )
        } else if (depsSelection == DepSearchMode.Users) {
            // add only users
            addUsers(
                newModel,
                detailLevel,
                globalElement,
                elements,
                recurseLevel,
                output,
                incomingPruner,
                ancCache,
                handledAssocs,
                depTypes,
                1,
                allowedDepTypes,
                traverseWithParentFiles,
                elemListG
            )
        } else if (depsSelection == DepSearchMode.Used) {
            // add only deps
            addDeps(
                newModel, detailLevel, globalElement, elements, recurseLevel, output, outgoingPruner,
                ancCache, handledAssocs, depTypes, 1, allowedDepTypes,
                traverseWithParentFiles, elemListG
            )
        } else if (depsSelection == DepSearchMode.UsersAndUsed) {
            // add both
            addUsers(
                newModel,
                detailLevel,
                globalElement,
                elements,
                recurseLevel,
                output,
                incomingPruner,
                ancCache,
                handledAssocs,
                depTypes,
                1,
                allowedDepTypes,
                traverseWithParentFiles,
                elemListG
            )
            addDeps(
                newModel, detailLevel, globalElement, elements, recurseLevel, output, outgoingPruner,
                ancCache, handledAssocs, depTypes, 1, allowedDepTypes,
                traverseWithParentFiles, elemListG
            )
        } else if (depsSelection == DepSearchMode.None) {
            // None is rejected: an error line is printed and an exception is thrown before any
            // child is visited.
            System.err.println("Illegal state: depsSelection=" + depsSelection)
            throw NullPointerException()
        }


        // The interrupt check runs after this element's associations are collected and before its
        // children are visited.
        if (Thread.interrupted()) {
            throw InterruptedException("Interrupted")
        }
        // At recurseLevel 0, a subtree whose global element is marked with a zero external count
        // in the searched direction is not descended into. In UsersAndUsed mode, both counts must
        // be "0" to stop.
        if (thisElem.fetchChildCount() > 0) {
            if (recurseLevel == 0) {
                if (depsSelection == DepSearchMode.Used) {
                    if (globalElement.hasAttributeAndValue("external_outgoing_dependency_count", "0")) return
                } else if (depsSelection == DepSearchMode.Users) {
                    if (globalElement.hasAttributeAndValue("external_incoming_dependency_count", "0")) return
                } else if (depsSelection == DepSearchMode.UsersAndUsed) {
                    if (globalElement.hasAttributeAndValue(
                            "external_outgoing_dependency_count",
                            "0"
                        ) && globalElement.hasAttributeAndValue("external_incoming_dependency_count", "0")
                    ) return
                }
            }

            // The cast assumes elemList holds no nulls. Children are mirrored only when the check
            // finds none of them in elemList.
            if (!ElementHandlingUtils.containsChildInList(thisElem, elemList as MutableSet<Element>)) {
                val children = ArrayList(thisElem.fetchChildNodesList()!!)
                for (e in children) {
                    val newCreated: Element
                    if (currentLevel <= detailLevel) {
                        newCreated = thisInNewModel.createOrGetElement(e!!.name, 0)
                    } else {
                        newCreated = thisInNewModel.createOrGetElement(e!!.name, 0)
                    }
                    // Both branches create the child by name under thisInNewModel, and the
                    // new-model child is recorded as abstracted before its own search.
                    abstracted.add(newCreated)

                    // The recursion raises currentLevel by one and passes globalElement as the
                    // children's globalParent, keeping the two trees in step.
                    searchAssociations2(
                        e, newCreated, newModel, detailLevel, depsSelection, elements, recurseLevel, abstracted, ancCache,
                        currentLevel + 1, globalElement, totalModelToNewModelMap, counter, output, handledAssocs, incomingPruner,
                        outgoingPruner, allowedDepTypes, traverseWithParentFiles, elemList, elemListG
                    )
                }
            }
        }
    }

    // Collects the users (incoming associations) of globalElement and its children
    private fun addUsers(
        newModel: ElementGraphModel,
        detailLevel: Int,
        globalElement: Element,
        elements: MutableSet<Element?>,
        recurseLevel: Int,
        results: MutableList<SElementAssociation>,
        pruner: AlphaBetaPruner,
        ancCache: Map<Int, Element>?,
        handledAssocs: MutableCollection<SElementAssociation>,
        depTypes: MutableSet<String>,
        currentLookupDepth: Int,
        allowedDepTypes: MutableSet<String>?,
        traverseWithParentFiles: Boolean,
        elemListG: MutableSet<Element?>
    ) {
        // Every incoming association is handled with users = true, so the related element
        // (assoc.from) becomes the source of the recorded association.
        if (globalElement.incoming != null) {
            for (assoc in globalElement.incoming!!) {
                val related = assoc.from
                handleRecursiveCall(
                    true, newModel, detailLevel, globalElement, elements, recurseLevel, results, pruner, ancCache,
                    handledAssocs, assoc, related!!, depTypes, currentLookupDepth, allowedDepTypes, traverseWithParentFiles,
                    elemListG
                )
            }
        }

        // Children are walked at lookup depth unchanged; only hops through associations raise it.
        // With recurseLevel 0 and external_incoming_dependency_count "0", children are skipped.
        if (globalElement.childNodes != null && (recurseLevel != 0 || !globalElement
                .hasAttributeAndValue("external_incoming_dependency_count", "0"))
        ) {
            // The cast assumes elemListG holds no nulls. When the check finds one of
            // globalElement's children in elemListG, the children are not walked.
            if (!ElementHandlingUtils.containsChildInList(globalElement, elemListG as MutableSet<Element>)) {
                for (c in globalElement.childNodes!!) {
                    addUsers(
                        newModel, detailLevel, c, elements, recurseLevel, results, pruner, ancCache,
                        handledAssocs, depTypes, currentLookupDepth, allowedDepTypes, traverseWithParentFiles,
                        elemListG
                    )
                }
            }
        }
    }

    // Collects the used elements (outgoing associations) of globalElement and its children
    private fun addDeps(
        newModel: ElementGraphModel,
        detailLevel: Int,
        globalElement: Element,
        elements: MutableSet<Element?>,
        recurseLevel: Int,
        results: MutableList<SElementAssociation>,
        pruner: AlphaBetaPruner,
        ancCache: Map<Int, Element>?,
        handledAssocs: MutableCollection<SElementAssociation>,
        depTypes: MutableSet<String>,
        currentLookupDepth: Int,
        allowedDepTypes: MutableSet<String>?,
        traverseWithParentFiles: Boolean,
        elemListG: MutableSet<Element?>
    ) {
        // Mirrors addUsers for outgoing associations: the related element is assoc.to, and this
        // element becomes the source of the recorded association.
        if (globalElement.outgoing != null) {
            for (assoc in globalElement.outgoing!!) {
                val related = assoc.to
                handleRecursiveCall(
                    false, newModel, detailLevel, globalElement, elements, recurseLevel, results, pruner, ancCache, handledAssocs,
                    assoc, related!!, depTypes, currentLookupDepth, allowedDepTypes, traverseWithParentFiles, elemListG
                )
            }
        }
        // Here the outgoing count attribute decides, so at recurseLevel 0 a subtree marked as
        // having no external outgoing dependencies is skipped.
        if (globalElement.childNodes != null && (recurseLevel != 0 || !globalElement
                .hasAttributeAndValue("external_outgoing_dependency_count", "0"))
        ) {
            if (!ElementHandlingUtils.containsChildInList(globalElement, elemListG as MutableSet<Element>)) {
                for (c in globalElement.childNodes!!) {
                    addDeps(
                        newModel, detailLevel, c, elements, recurseLevel, results, pruner, ancCache, handledAssocs, depTypes,
                        currentLookupDepth, allowedDepTypes, traverseWithParentFiles, elemListG
                    )
                }
            }
        }
    }

    private fun handleRecursiveCall(
        users: Boolean,
        newModel: ElementGraphModel,
        detailLevel: Int,
        globalElement: Element,
        elements: MutableSet<Element?>,
        recurseLevel: Int,
        results: MutableList<SElementAssociation>,
        pruner: AlphaBetaPruner,
        ancCache: Map<Int, Element>?,
        handledAssocs: MutableCollection<SElementAssociation>,
        assoc: SElementAssociation,
        related: Element,
        depTypes: MutableSet<String>,
        currentLookupDepth: Int,
        allowedDepTypes: MutableSet<String>?,
        traverseWithParentFiles: Boolean,
        elemListG: MutableSet<Element?>
    ) {
        // Depth grows by one per hop through an association. A cycle that the pruner does not stop
        // therefore ends here, at the 100th level.
        if (currentLookupDepth >= 100) {
            // safety limit against runaway recursion
            System.err.println("Safety check for recursion level going > 100, cutting recursion at " + related.name + "...")
            return
        }
        // A null allowedDepTypes means no type filter. An empty set turns on auto-filtering from
        // first-level types. A non-empty set is an allow list.
        if (allowedDepTypes != null) {
            // special depTypes-based auto filter mode (or a way to transfer dep types to results data for other purposes outside)
            if (allowedDepTypes.size == 0) {
                // At depth 1 the type is only recorded. Deeper associations are dropped unless
                // their type or a synonym was recorded so far.
                if (autoFilteringBasedOnFirstLevelDepTypes(assoc, depTypes, currentLookupDepth)) return
            } else {
                // For example, with allowed {"inc"}, an "inc2" association is kept through its
                // synonym, while "function_ref" is dropped.
                if (!allowedDepTypes.contains(assoc.fetchType())) {
                    // synonyms of an allowed type are allowed too
                    if (Arrays.stream<String>(getAssocTypeSynonyms(assoc.fetchType())).noneMatch { elem: String ->
                            allowedDepTypes.contains(
                                elem
                            )
                        }) {
                        return
                    }
                }
            }
        }

        // The related element is created or found in the new model. The flag in the returned pair
        // decides whether it joins elements, the set that both search methods check before
        // processing an element.
        val relatedAbstractedEP = newModel.createOrGetElement2(related)
        // non-null Pair<Element, Boolean>
        if (relatedAbstractedEP.second) {
            elements.add(relatedAbstractedEP.first)
        }

        // Each original association yields at most one result. Meeting it again through another
        // path or level adds nothing.
        if (!handledAssocs.contains(assoc)) {
            val thisElementAbstracted = newModel.createOrGetElement(globalElement)
            // When both ends abstract to the same new-model element, no result is added, yet the
            // association is still marked handled below.
            if (relatedAbstractedEP.first !== thisElementAbstracted) {
                var applied: SElementAssociation
                // The result keeps the original direction: for users the related element is the
                // source, and for deps it is the target. The type and attributes are copied from
                // the original.
                if (users) {
                    applied = SElementAssociation(
                        relatedAbstractedEP.first, thisElementAbstracted, assoc.type,
                        assoc.assocAttrs
                    )
                } else {
                    applied = SElementAssociation(
                        thisElementAbstracted, relatedAbstractedEP.first, assoc.type,
                        assoc.assocAttrs
                    )
                }
                results.add(applied)
            }
            // Marked handled even when it was skipped as a self-reference, so later visits do not
            // check it again.
            handledAssocs.add(assoc)
        }

        // Hops continue while recurseLevel > 0, lowering it by one each time. recurseLevel 0
        // records direct associations only, and 1 also records those of the related elements, so
        // it covers two hops.
        if (recurseLevel > 0) {
            var recurseWith: Element? = related
            // With traverseWithParentFiles, the hop goes to the enclosing "file" ancestor. Because
            // addUsers/addDeps walk children, all associations within that file are then
            // collected.
            if (traverseWithParentFiles) {
                recurseWith = related.fetchAncestorOfType("file")
            }
            // No file ancestor was found, or traverseWithParentFiles is off: the hop starts from
            // the related element itself, still subject to the pruner.
            if (recurseWith == null) {
                // no file ancestor: recurse with the related element itself
                if (!pruner.prunePathTo(related, recurseLevel)) {
                    if (users) {
                        addUsers(
                            newModel, detailLevel, related, elements, recurseLevel - 1, results, pruner,
                            ancCache, handledAssocs, depTypes, currentLookupDepth + 1, allowedDepTypes,
                            traverseWithParentFiles, elemListG
                        )
                    } else {
                        addDeps(
                            newModel, detailLevel, related, elements, recurseLevel - 1, results, pruner,
                            ancCache, handledAssocs, depTypes, currentLookupDepth + 1, allowedDepTypes,
                            traverseWithParentFiles, elemListG
                        )
                    }
                }
            } else {
                // The pruner is asked with the file element and the current recurseLevel. When it
                // prunes, the file is not searched again along this path.
                if (!pruner.prunePathTo(recurseWith, recurseLevel)) {
                    if (users) {
                        addUsers(
                            newModel, detailLevel, recurseWith, elements, recurseLevel - 1, results, pruner,
                            ancCache, handledAssocs, depTypes, currentLookupDepth + 1, allowedDepTypes,
                            traverseWithParentFiles, elemListG
                        )
                    } else {
                        addDeps(
                            newModel, detailLevel, recurseWith, elements, recurseLevel - 1, results, pruner,
                            ancCache, handledAssocs, depTypes, currentLookupDepth + 1, allowedDepTypes,
                            traverseWithParentFiles, elemListG
                        )
                    }
                }
            }
        }
    }

    // Collects the dep types at the first lookup level; deeper associations whose type (or any synonym)
    // was not collected are filtered out.
    private fun autoFilteringBasedOnFirstLevelDepTypes(
        assoc: SElementAssociation,
        depTypes: MutableSet<String>,
        currentLookupDepth: Int
    ): Boolean {
        // Depth 1 associations always pass and add their type. Deeper associations are checked
        // only against types gathered before them, because hops run depth-first right after each
        // first-level association is recorded.
        if (currentLookupDepth == 1) {
            depTypes.add(assoc.fetchType())
        } else {
            // For example, with gathered types {"inc"}, a depth 2 association of type "inc2"
            // passes through its synonym "inc", while "import_1" returns true and is skipped.
            if (!depTypes.contains(assoc.fetchType())) {
                return if (getAssocTypeSynonyms(assoc.fetchType())
                        .none { it -> depTypes.contains(it) }
                ) {
                    true // caller skips the association
                } else {
                    false // it's allowed
                }
            }
        }
        return false
    }
}
