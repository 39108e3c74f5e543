/*
 * Declares one method that takes a graph model, an output target and many display settings, and
 * returns a pair of doubles.
 */
package obvanix.analyzerbase.visualization

import obvanix.analyzerbase.data.GraphModelInterface

interface VisualizationInterface {

    @Suppress("LongParameterList")
    @Throws(InterruptedException::class, ImgSizeExceeded::class)
    fun visualize(output: String,
                  m: GraphModelInterface,
                  visualizeRound: Int,
                  produce_all_graph_versions: Boolean,
                  force: Boolean,
                  changeGraphVisualization: Boolean,
                  edgeLabelAttribute: String,
                  maxWidth: Int,
                  nAttr: String,
                  cLevel: String,
                  label: String,
                  color: String,
                  area: String,
                  width: String,
                  height: String,
                  condensed: String,
                  hideLeavesLimit: Int,
                  layoutName: String,
                  openGeneratedFile: Boolean,
                  additionalOutputs: String): Pair<Double, Double>
}
