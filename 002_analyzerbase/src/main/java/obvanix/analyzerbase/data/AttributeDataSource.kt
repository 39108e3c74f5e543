package obvanix.analyzerbase.data

import obvanix.analyzerbase.util.ProgressInterface

class AttributeDataSource(filePath: String, modelPath: String, pi: ProgressInterface): DataSource(modelPath) {

    /**
     * Each source parses into its own fresh model built from modelPath.
     */
    init {
        val em = ElementGraphModel(modelPath, null)

        parseWithNewModel(em, filePath, pi)
    }

    private fun parseWithNewModel(elementGraphModel: ElementGraphModel, filePath: String, pi: ProgressInterface) {
        val a = AttributeLoaderCore()
        val newAttrs: MutableList<String> = ArrayList()

        // Load the attributes
        a.loadAttributesFromFile(pi, elementGraphModel, filePath, true, filePath, "local file: $filePath", attributeNames, newAttrs)

        // Must set this for the data source!
        this.elementGraphModel = elementGraphModel
        metaData.putAll(elementGraphModel.fetchAttributeConfigurations())


    }

}
