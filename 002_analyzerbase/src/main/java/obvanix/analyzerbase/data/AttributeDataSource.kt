/*
 * Builds a data source whose model is a new ElementGraphModel for modelPath, filled at
 * construction with attributes read from filePath, then adopted with the model's attribute
 * configurations.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.util.ProgressInterface

class AttributeDataSource(filePath: String, modelPath: String, pi: ProgressInterface): DataSource(modelPath) {

    init {
        // The load's result is ignored, so a missing file only prints an error.
        parseWithNewModel(ElementGraphModel(modelPath, null), filePath, pi)
    }

    private fun parseWithNewModel(elementGraphModel: ElementGraphModel, filePath: String, pi: ProgressInterface) {
        val loaderCore = AttributeLoaderCore()
        val newAttrs: MutableList<String> = ArrayList()

        // Load the attributes
        loaderCore.loadAttributesFromFile(pi, elementGraphModel, filePath, true, filePath, "local file: $filePath", attributeNames, newAttrs)

        // Must set this for the data source!
        this.elementGraphModel = elementGraphModel
        metaData.putAll(elementGraphModel.fetchAttributeConfigurations())


    }

}
