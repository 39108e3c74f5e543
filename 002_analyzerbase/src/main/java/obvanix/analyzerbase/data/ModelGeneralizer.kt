/*
 * Coarsens an element graph model, level by level, until a visualizer can render it within node,
 * edge and image-size limits. generalizeAndVisualize first merges content under "file" elements.
 * It then pre-simplifies while the node count is above a threshold, and runs a render-and-retry
 * loop up to three times with more permissive merging each time. If all of that fails, it makes
 * one forced final render. The counter lastRoundMaxDetail is shared by all of these steps: each
 * step merges at that depth and then lowers it, and each retry phase resets it to the model's
 * current depth. A GenerateStatus object carries the success flag and round number from phase to
 * phase. While target widths remain, handleImageGeneratedCase throws ImgSizeExceeded to request
 * another round.
 */
package obvanix.analyzerbase.data

import java.io.File

import obvanix.analyzerbase.visualization.EdgeCountExceeded
import obvanix.analyzerbase.visualization.ImgSizeExceeded
import obvanix.analyzerbase.visualization.NodeCountExceeded
import obvanix.analyzerbase.visualization.VisualizationInterface

/**
 * Holds mutable merge-depth state, so one instance should drive one model at a time.
 */
class ModelGeneralizer {
    /**
     * The depth at which the next simplification step merges elements. Steps report abort once it
     * reaches 1 or less, and generalizeAndVisualize overwrites it before each phase.
     */
    private var lastRoundMaxDetail = 0
    /**
     * May be null. In that case generalizeAndVisualize still pre-simplifies the model but returns
     * (0, 0) without rendering.
     */
    private val visualizer: VisualizationInterface?

    constructor(visualizer: VisualizationInterface?) {
        this.visualizer = visualizer
    }

    /**
     * Seeds the merge depth so the simplify methods can be called directly, without running
     * generalizeAndVisualize first.
     */
    constructor(v: VisualizationInterface, maxDetail: Int) : this(v) {
        lastRoundMaxDetail = maxDetail
    }

    /**
     * Used only by the pre-simplify phase. The main phases pass an explicit value instead.
     */
    var mergeUnderChangedFilesDefaultValue = true

    /**
     * Merges the elements of the current deepest level one step upwards and removes the merged elements.
     */
    @Throws(ObvanixEngineError::class)
    fun simplifyModelByOneStep(m: ElementGraphModel, maxWidthRestrictAttr: String?, mergeUnderChangedFiles: Boolean, protectChangedDeps: Boolean, debug: Boolean = false): SimplifyEffect {
        // The cast throws ClassCastException if the total model is not an ElementGraphModel. Its
        // root is passed so the level merge can consult the full model.
        val totalModel = m.totalModel as ElementGraphModel
        val ops: MutableList<Element> = mutableListOf()
        var detailBefore = m.fetchDepth()
        var detailAfter = 0

        // A depth of 1 or less means there is nothing left to merge. The model is left untouched
        // and the result carries abort = true, empty ops and detailAfter = 0.
        if (lastRoundMaxDetail <= 1) {
            return SimplifyEffect(true, ops, detailBefore, detailAfter, lastRoundMaxDetail)
        }

        detailBefore = m.fetchDepth()
        if (debug) ElementHandlingUtils.verifyModel(m)

        // The merge only collects the elements to drop into ops. Nothing is removed while the tree
        // is being traversed.
        decreaseOneLevelMore(m, maxWidthRestrictAttr, totalModel, ops, lastRoundMaxDetail, mergeUnderChangedFiles, protectChangedDeps)

        if (debug) ElementHandlingUtils.verifyModel(m)

        // Removal happens after the traversal has finished, so the traversal never walks over
        // elements that are being deleted.
        for (remove in ops) {
            if (debug) this.checkForInconsistencies(m, remove)
            remove.remove()
        }

        if (debug) {
            ElementHandlingUtils.verifyModel(m)
        }

        // Moves the next step one level up. For example, starting at 5, this call merged level 5
        // and the next call merges level 4.
        lastRoundMaxDetail--
        detailAfter = m.fetchDepth()
        // Adding 1 back makes the message show the level that was just merged, not the next one.
        println("Decreased leaves from model at ${lastRoundMaxDetail + 1}, max_depth: $detailBefore ==> $detailAfter  ops: ${ops.size}")

        // Abort becomes true as soon as the counter has fallen to 1, which tells callers to stop.
        return SimplifyEffect(lastRoundMaxDetail <= 1, ops, detailBefore, detailAfter, lastRoundMaxDetail)
    }

    /**
     * Debug check
     */
    private fun checkForInconsistencies(m: ElementGraphModel, elemToBeRemoved: Element) {
        // The visitor checks whether the element about to be removed is still connected in the
        // model.
        val msg = "Alert! Removing an element ${elemToBeRemoved.name} that is still connected"
        try {
            // A stop in traversal is only printed, and removal of the element goes ahead anyway.
            m.traverseElements(InconsistencyReportVisitor(elemToBeRemoved, msg))
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }
    }

    @Throws(ObvanixEngineError::class)
    private fun decreaseOneLevelMore(m: ElementGraphModel, maxWidthRestrictAttr: String?, totalModel: ElementGraphModel, ops: MutableList<Element>, d: Int, mergeUnderChangedFiles: Boolean, protectChangedDeps: Boolean) {
        if (maxWidthRestrictAttr != null) {
            m.rootNode.removeAndMergeElementsOnLevelRestrict2(d, 0, true, true, maxWidthRestrictAttr, totalModel.rootNode, ops, m, mergeUnderChangedFiles, false, protectChangedDeps)
        } else {
            m.rootNode.removeAndMergeElementsOnLevel2(d, 0, true, true, totalModel.rootNode, ops, m, protectChangedDeps = protectChangedDeps)
        }
    }

    @Throws(ObvanixEngineError::class)
    private fun decreaseOneLevelMore(m: ElementGraphModel, maxWidthRestrictAttr: String?, ops: MutableList<Element>, d: Int, mergeUnderChangedFiles: Boolean, protectChangedDeps: Boolean) {
        if (maxWidthRestrictAttr != null) {
            m.rootNode.removeAndMergeElementsOnLevelRestrict2(d, 0, true, true, maxWidthRestrictAttr, null, ops, m, mergeUnderChangedFiles, false, protectChangedDeps)
        } else {
            m.rootNode.removeAndMergeElementsOnLevel2(d, 0, true, true, null, ops, m, protectChangedDeps = protectChangedDeps)
        }
    }

    companion object {
        /**
         * The node count above which pre-simplification runs. The main phase uses its own, higher
         * limit of 500.
         */
        private val NODE_COUNT_THRESHOLD = 300
    }


    /**
     * Visualizes graph into an image.
     *
     * @param output                  output path
     * @return # of nodes & # of generalization round of the image
     */
    fun generalizeAndVisualize(m: ElementGraphModel,
                               output: String,
                               produce_all_graph_versions: Boolean,
                               force: Boolean,
                               maxWidthAttribute: String?,
                               changeGraphVisualization: Boolean,
                               edgeLabelAttribute: String,
                               maxWidth: Int,
                               widths: List<Int>,
                               depChangeView: Boolean,
                               nAttr: String,
                               cLevel: String,
                               label: String,
                               color: String, area: String,
                               width: String,
                               height: String,
                               condensed: String,
                               hideLeavesLimit: Int,
                               layoutName: String,
                               openGeneratedFile: Boolean,
                               additionalOutputs: String): Pair<Int, Int> {
        // Rounds start at 1 and are compared against the model depth to bound the retry loop.
        var visualizeRound: Int = 1
        var maxWidthAttributeOrNull: String? = null
        // An empty attribute string means the merge is not width-restricted.
        if (maxWidthAttribute != "") maxWidthAttributeOrNull = maxWidthAttribute
        val maxDepth = m.fetchDepth()

        // merge content under file elements
        mergeElemsUnderWithoutAttribute("file", "compare", "compare", m)

        // Runs even without a visualizer, so the model is always reduced below the threshold where
        // possible.
        val nodes: Int = generalizeOnPresimplifyPhase(m, maxDepth, maxWidthAttributeOrNull, visualizeRound, depChangeView)

        // Shared by all later phases, so round numbers keep counting up across them.
        val generatedAndRound: GenerateStatus = GenerateStatus(false, visualizeRound)

        if (visualizer == null) {
            return Pair(0, 0)
        }

        // Phase 1 does not merge under changed files and keeps the width restriction.
        generalizeMainPhase(m, output, produce_all_graph_versions, force, maxWidthAttributeOrNull, maxDepth, generatedAndRound, changeGraphVisualization, edgeLabelAttribute, false, widths.toMutableList(), maxWidth, false, depChangeView, nAttr, cLevel, label, color, area, width, height, condensed, hideLeavesLimit, layoutName, openGeneratedFile, additionalOutputs)

        if (!generatedAndRound.imgGenerated) {
            println("Usual generalization #1 was not able to produce small enough image.. Final phase to generalize the by merging content under changed files")
            // Resets the merge depth to the model's current depth, so merging starts again from
            // its deepest remaining level.
            lastRoundMaxDetail = m.fetchDepth()
            // Phase 2 also allows merging content under changed files.
            generalizeMainPhase(m, output, produce_all_graph_versions, force, maxWidthAttributeOrNull, maxDepth, generatedAndRound, changeGraphVisualization, edgeLabelAttribute, true, widths.toMutableList(), maxWidth, false, depChangeView, nAttr, cLevel, label, color, area, width, height, condensed, hideLeavesLimit, layoutName, openGeneratedFile, additionalOutputs)
        }
        // Phase 3 is skipped in dependency-change view. It passes allowCollapsingModifiedFiles =
        // true, which drops the width attribute from every merge.
        if (!generatedAndRound.imgGenerated && !depChangeView) {
            println("Usual generalization #2 was not able to produce small enough image.. Final phase to generalize the by merging content under changed files")
            lastRoundMaxDetail = m.fetchDepth()
            generalizeMainPhase(m, output, produce_all_graph_versions, force, maxWidthAttributeOrNull, maxDepth, generatedAndRound, changeGraphVisualization, edgeLabelAttribute, true, widths.toMutableList(), maxWidth, true, depChangeView, nAttr, cLevel, label, color, area, width, height, condensed, hideLeavesLimit, layoutName, openGeneratedFile, additionalOutputs)
        }

        // As a last resort, the model is rendered once more as it now stands, forced and in one
        // graph version only. A size failure here is silently dropped.
        if (!generatedAndRound.imgGenerated) {
            println("Final visualization")
            try {
                // Widths are sorted in descending order, so the widest target is tried first.
                val remainingWidths: MutableList<Int> = widths.toMutableList()
                remainingWidths.sort()
                remainingWidths.reverse()
                val (maxWidthForThis, outputFn) = getWidthAndOutputFilename(maxWidth, remainingWidths, output)
                val dimensions = visualizer.visualize(outputFn, m, generatedAndRound.visualizeRound, produce_all_graph_versions = false, force = true, changeGraphVisualization = changeGraphVisualization, edgeLabelAttribute = edgeLabelAttribute, maxWidth = maxWidth, nAttr = nAttr, cLevel = cLevel, label = label, color = color, area = area, width = width, height = height, condensed = condensed, hideLeavesLimit = hideLeavesLimit, layoutName = layoutName, openGeneratedFile = openGeneratedFile, additionalOutputs = additionalOutputs)

                // This call may throw ImgSizeExceeded again, for example when widths remain or all
                // versions are requested. The catch below swallows it.
                val fn = handleImageGeneratedCase(produce_all_graph_versions, remainingWidths, dimensions, maxWidthForThis, outputFn, output, widths.toMutableList(), generatedAndRound, maxWidth)

                print("Created image (f) : " + fn)

            } catch (exceeded: ImgSizeExceeded) {
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        // Returns the node count left after pre-simplification, not after the main phases,
        // together with the last round number.
        return Pair(nodes, generatedAndRound.visualizeRound)
    }

    private fun mergeElemsUnderWithoutAttribute(elemType: String, withAttr: String, withoutAttr: String, m: ElementGraphModel) {
        // The visitor receives the element type and the two attribute names. Traversal runs
        // conditionally against the total model.
        val visitor = MergeElemsWithoutAttributeVisitor(elemType, withAttr, withoutAttr)
        val totalModel = m.totalModel as ElementGraphModel
        m.traverseElementsConditionallyWithTotalModel(visitor, totalModel)
    }

    private fun generalizeOnPresimplifyPhase(m: ElementGraphModel, maxDepth: Int, maxWidthAttribute: String?, visualizeRound: Int, depChangeView: Boolean): Int {
        // presimplify phase in case huge nbr of nodes in model
        var s: String
        var nodes = m.fetchNodeCount()
        lastRoundMaxDetail = maxDepth
        // Stops at depth 2 even if nodes are still above 300. For example, a depth-6 model with
        // 800 nodes merges levels 6, 5, 4 and 3, then exits.
        while (nodes > NODE_COUNT_THRESHOLD && lastRoundMaxDetail > 2) {
            s = "pre-simplification phase as node count is " + nodes + ", exceeding threshold of " + NODE_COUNT_THRESHOLD
            println(s)
            try {
                // Runs with debug off. depChangeView is passed as protectChangedDeps.
                val stepEffect = simplifyModelByOneStep(m, maxWidthAttribute, mergeUnderChangedFilesDefaultValue, depChangeView)
                val nodesAfterSimplification = m.fetchNodeCount()
                s = "pre-simpl simplifyModelByOneStep round=" + visualizeRound + "  lastRoundMaxDetail=" + lastRoundMaxDetail + " Applied operations count: " + stepEffect.operationsApplied.count() + "  now node count is " + nodesAfterSimplification + ", changed: " + (nodesAfterSimplification - nodes)
                println(s)
                nodes = nodesAfterSimplification
            } catch (err: ObvanixEngineError) {
                print(err)
                err.printStackTrace()
                // An engine error ends pre-simplification but keeps whatever merges already
                // happened.
                break
            }
        }
        return nodes
    }


    private fun generalizeMainPhase(m: ElementGraphModel,
                                    output: String,
                                    produce_all_graph_versions: Boolean,
                                    force: Boolean,
                                    maxWidthAttribute: String?,
                                    maxDepth: Int,
                                    generatedAndRound: GenerateStatus,
                                    changeGraphVisualization: Boolean,
                                    edgeLabelAttribute: String,
                                    mergeUnderChangedFiles: Boolean,
                                    widths: MutableList<Int>,
                                    maxWidth: Int,
                                    allowCollapsingModifiedFiles: Boolean,
                                    depChangeView: Boolean,
                                    nAttr: String,
                                    cLevel: String,
                                    label: String,
                                    color: String, area: String,
                                    width: String,
                                    height: String,
                                    condensed: String,
                                    hideLeavesLimit: Int,
                                    layoutName: String,
                                    openGeneratedFile: Boolean,
                                    additionalOutputs: String) {
        // These limits are checked before rendering, and exceeding either one is handled like an
        // oversized image.
        val nodeCountLimit = 500
        val edgeCountNowLimit = 200
        val remainingWidths: MutableList<Int> = widths.toMutableList()
        remainingWidths.sort()
        remainingWidths.reverse()
        var s: String
        // Exits on success, when the root has no children, when the round exceeds maxDepth, or
        // when a simplification step reports abort.
        while (!generatedAndRound.imgGenerated) {
            val childNodes = m.rootNode.childNodes!!
            if (childNodes.isEmpty())
                break // no more to merge
            // Rounds grow by one per size failure, so this bounds the number of retries by the
            // original depth.
            if (generatedAndRound.visualizeRound > maxDepth)
                break //too deep
            try {
                val nodesNow: Int = m.fetchNodeCount()
                s = " **** " + remainingWidths + "  " + nodesNow + ' ' + output
                println(s)
                if (nodesNow > nodeCountLimit) {
                    throw NodeCountExceeded(nodesNow, nodeCountLimit)
                }
                val edgeCountNow = m.fetchDependencyCount()
                if (edgeCountNow > edgeCountNowLimit) {
                    throw EdgeCountExceeded(edgeCountNow, edgeCountNowLimit)
                }
                // Picks the first remaining width, which is the widest, and suffixes the file name
                // with it.
                val (maxWidthForThis, outputFn) = getWidthAndOutputFilename(maxWidth, remainingWidths, output)
                // Not null here, because generalizeAndVisualize returns before any phase when the
                // visualizer is null.
                val dimensions = visualizer !!.visualize(outputFn, m, generatedAndRound.visualizeRound, produce_all_graph_versions, force, changeGraphVisualization = changeGraphVisualization, edgeLabelAttribute = edgeLabelAttribute, maxWidth = maxWidthForThis, nAttr = nAttr, cLevel = cLevel, label = label, color = color, area = area, width = width, height = height, condensed = condensed, hideLeavesLimit = hideLeavesLimit, layoutName = layoutName, openGeneratedFile = openGeneratedFile, additionalOutputs = additionalOutputs)

                // Throws ImgSizeExceeded while widths remain, which sends the loop into another
                // simplify-and-render round.
                val fn = handleImageGeneratedCase(produce_all_graph_versions, remainingWidths, dimensions, maxWidthForThis, outputFn, output, widths, generatedAndRound, maxWidth)
                s = "Created image: $fn"
                println(s)
            } catch (e: Throwable) {
                when (e) {
                    is ImgSizeExceeded, is NodeCountExceeded, is EdgeCountExceeded -> {
                        generatedAndRound.visualizeRound++
                        s = "Exception occurred: $e"
                        println(s)
                        System.err.println("Round=" + generatedAndRound.visualizeRound + " Retrying img generation with new params. " + e)
                        try {
                            val nodesNow = m.fetchNodeCount()
                            var nodesAfterSimplify = nodesNow
                            var nodesBeforeSimplify = nodesNow
                            var stepEffect: SimplifyEffect? = null
                            // Repeats merge steps until the node count actually changes, because a
                            // level with nothing to merge leaves the model the same size. It also
                            // stops on abort.
                            while (nodesAfterSimplify == nodesBeforeSimplify) {
                                nodesBeforeSimplify = nodesAfterSimplify
                                // Passing a null attribute selects the plain merge, which can
                                // collapse modified files too.
                                stepEffect = if (allowCollapsingModifiedFiles) { // allow also collapsing files:
                                    simplifyModelByOneStep(m, null, mergeUnderChangedFiles, depChangeView)

                                } else { // keep files at least
                                    simplifyModelByOneStep(m, maxWidthAttribute, mergeUnderChangedFiles, depChangeView)
                                }
                                nodesAfterSimplify = m.fetchNodeCount()
                                s = "simplifyModelByOneStep round=" + generatedAndRound.visualizeRound + "  lastRoundMaxDetail=" + stepEffect.simplifyDepth + " Applied operations count: " + stepEffect.operationsApplied.count() + " maxdepth_before: " + stepEffect.detailBefore + "  maxdepth_after: " + stepEffect.detailAfter + " abort:" + stepEffect.abortNeeded
                                println(s)
                                if (stepEffect.abortNeeded)
                                    break
                            }
                            // stepEffect is always set here, because the inner loop body runs at least
                            // once (its condition starts out true).
                            if (stepEffect!!.abortNeeded) // no more to merge
                                // Ends the outer loop, because the depth counter has reached 1 and
                                // no further merge is possible.
                                break
                        } catch (obvanixEngineError: ObvanixEngineError) {
                            // The error is printed and the loop retries the render with the round
                            // already incremented.
                            obvanixEngineError.printStackTrace()
                        }
                    }
                    is InterruptedException -> {
                        e.printStackTrace()
                        // Retries the render without incrementing the round or simplifying the
                        // model.
                        continue
                    }
                    else -> {
                        s = "generalizeMainPhase: Exception occurred: $e"
                        println(s)
                        e.printStackTrace()
                        // Any other failure terminates the whole process with exit code 2.
                        System.exit(2)
                    }
                }
            }
        }
    }


    private fun handleImageGeneratedCase(produce_all_graph_versions: Boolean,
                                         remainingWidths: MutableList<Int>,
                                         dimensions: Pair<Double, Double>,
                                         maxWidthForThis: Int,
                                         outputFn: String,
                                         originalOutputpath: String,
                                         widths: List<Int>,
                                         generatedAndRound: GenerateStatus,
                                         maxWidthForMainImg: Int): String {
        // remainingWidths is mutated in place, and the caller's loop relies on seeing those
        // removals.
        println("handleImageGeneratedCase: $remainingWidths")
        var output = outputFn

        if (produce_all_graph_versions) {
            // When every graph version is requested, each render counts as a size failure. The
            // main loop then keeps simplifying until depth or abort ends it.
            throw ImgSizeExceeded(1.0, 0.0, "All versions need to be generated")
        }

        // Example: remaining widths [2000, 1000, 500] and an image width of 800. Walking the list
        // in reverse finds 1000 and 2000 larger than the image, so used = [1000, 2000] and [500]
        // remains.
        if (remainingWidths.size > 1) { // more path versions pending
            val used: MutableList<Int> = mutableListOf()
            for(w in remainingWidths.asReversed()) {
                if(dimensions.first < w) {
                    used.add(w)
                }
            }
            for(w in used) {
                remainingWidths.remove(w)
            }

            if( used.size > 0 ) {
                // If the image is narrower than the main image's maximum width, the file is
                // deleted and an empty name is returned.
                if (dimensions.first < maxWidthForMainImg) {
                    val outputFile = File(outputFn)
                    outputFile.delete()
                    output = "" // image cannot be produced
                } else {
                    // The smallest width that still exceeds the image. In the example, with a main
                    // maximum of 700, this is 1000, while the render was named for 2000, so the
                    // file is renamed.
                    val firstMatchingMaxWidth: Int = used[0]
                    if (firstMatchingMaxWidth != maxWidthForThis) {
                        // rename image to the name of the matching width
                        val newFile: String = originalOutputpath.replace(".png", "_w_$firstMatchingMaxWidth.png")
                        val outputFile: File = File(outputFn)
                        output = newFile
                        val newOutputFile: File = File(newFile)
                        // Renames when the target does not exist. Otherwise it overwrites the
                        // target by copying, which leaves the source file in place.
                        if (outputFile.exists() && !newOutputFile.exists()) {
                            outputFile.renameTo(newOutputFile)
                        } else if (outputFile.exists()) {
                            outputFile.copyTo(newOutputFile, true)
                        }
                    }
                }
            }
        } else if( widths.size > 0 ) { // remains one
            // With a single width left, that width counts as done whatever the image size.
            remainingWidths.removeAt(0)
        }

        if(remainingWidths.size > 0) {
            // Widths still pending force another round via the same exception the main loop treats
            // as a size failure.
            throw ImgSizeExceeded(1.0, 0.0, "All versions $widths need to be generated")
        }

        // Success is marked only once no widths remain to be produced.
        generatedAndRound.imgGenerated = true
        return output
    }

    /**
     * With no widths, this returns maxWidth and the unchanged name. Otherwise it returns the first
     * width and a name such as out_w_1000.png.
     */
    private fun getWidthAndOutputFilename(maxWidth: Int, remainingWidths: MutableList<Int>, output: String): Pair<Int, String> {
        var maxWidthForThis = maxWidth
        var outputFn: String = output
        if (remainingWidths.size > 0) {
            maxWidthForThis = remainingWidths[0]
        }
        if (remainingWidths.size > 0) {
            outputFn = output.replace(".png", "_w_" + maxWidthForThis + ".png")
        }
        return Pair(maxWidthForThis, outputFn)
    }


    /**
     * Merges the elements of the current deepest level of the total model one step upwards.
     */
    @Throws(ObvanixEngineError::class)
    fun simplifyTotalModelByOneStep(m: ElementGraphModel, maxWidthRestrictAttr: String?, protectChangedDeps: Boolean): SimplifyEffect {
        val debug = false
        val ops: MutableList<Element> = mutableListOf()
        var detailBefore = m.fetchDepth()
        var detailAfter = 0

        // At depth 1 or less the model is left unchanged and abort is reported with no operations.
        if (lastRoundMaxDetail <= 1) {
            return SimplifyEffect(true, ops, detailBefore, detailAfter, lastRoundMaxDetail)
        }

        detailBefore = m.fetchDepth()

        this.decreaseOneLevelMore(m, maxWidthRestrictAttr, ops, lastRoundMaxDetail, false, protectChangedDeps)

        // Collected elements are removed only after the merge traversal has finished.
        for (remove in ops) {
            remove.remove()
        }

        lastRoundMaxDetail--
        detailAfter = m.fetchDepth()
        val s = "Decreased leaves from total model at ${lastRoundMaxDetail + 1}, max_depth: $detailBefore ==> $detailAfter  ops: ${ops.size}"

        println(s)
        // Reports abort once the shared counter has fallen to 1.
        return SimplifyEffect(lastRoundMaxDetail <= 1, ops, detailBefore, detailAfter, lastRoundMaxDetail)
    }

}
