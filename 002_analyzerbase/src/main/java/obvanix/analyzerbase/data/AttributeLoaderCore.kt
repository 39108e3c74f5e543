/*
 * Imports attribute values from an XML or CSV file into a graph model. loadAttributesFromFile
 * checks that the file exists, registers the name on the model, hands off to handleAttributeFile,
 * and merges the returned attribute names into the caller's list. The XML path first records each
 * attribute's origin in the configuration map. It then writes every id-value pair into the model,
 * creating missing nodes when injection is on.
 */
package obvanix.analyzerbase.data

import java.io.File

import obvanix.analyzerbase.util.ProgressInterface

class AttributeLoaderCore {


    /**
     * Returns false without touching the model when localFile is missing. Otherwise it returns
     * true, and newAttrs gains each loaded name not already in it, in load order.
     */
    fun loadAttributesFromFile(progressInterface: ProgressInterface?, targetModel: GraphModelInterface, name: String, useInjection: Boolean, localFile: String, origin: String, aNames: MutableSet<String>, newAttrs: MutableList<String>): Boolean {
        val f = File(localFile)
        if (f.exists()) {
            progressInterface?.setInfoMode(true)
            println("ALC Loading attributes from $f")
            progressInterface?.setText("ALC Loading attributes " + f.name)
            targetModel.addAttributePath(name)
            val loadedAttrNames: List<String> = handleAttributeFile(useInjection, f, targetModel, progressInterface, aNames, targetModel.fetchAttributeConfigurations(), origin)
            for (a in loadedAttrNames) {
                if (!newAttrs.contains(a)) {
                    newAttrs.add(a)
                }
            }
            progressInterface?.setInfoMode(false)
        } else {
            System.err.println("Loading failed. File not available: $localFile")
            return false
        }
        return true
    }

    fun handleAttributeFile(useInjection: Boolean, f: File, bigModel: GraphModelInterface, pi: ProgressInterface?, attrNameSet: MutableSet<String>, conf: MutableMap<String, MutableMap<String, String>>, origin: String): List<String> {
        // These are substring checks, with XML tested first, so "a.xml.csv" goes to the XML
        // importer. Names matching neither yield an empty list and no error.
        return if (f.name.contains(".xml")) {

            importAttributes(f, pi, bigModel, useInjection, conf, origin)
        } else if (f.name.contains(".csv")) {
            val csvHandler = CSVHandler()
            csvHandler.parseCSVAttributes(f, pi, bigModel, attrNameSet, useInjection, conf, origin)
        } else {
            ArrayList()
        }
    }

    private fun importAttributes(f: File, pi: ProgressInterface?, bigModel: GraphModelInterface, useInjection: Boolean, conf: MutableMap<String, MutableMap<String, String>>, origin: String): List<String> {
        val t1: Long = System.currentTimeMillis()

        val p = AttributeXMLParser()
        val attrs: Map<String, MutableMap<String, String>> = p.parse(f)
        val attrNames: MutableList<String> = ArrayList()
        for (attrName in attrs.keys) {
            attrNames.add(attrName)
            // Origins build up as a comma list only when the new origin differs from the whole
            // stored string: stored "x" plus origin "y" gives "x, y", while loading "x" again
            // leaves it unchanged.
            if (conf.containsKey(attrName)) {
                conf.computeIfAbsent(attrName) { mutableMapOf() }.run {
                    this["origin"]?.let {
                        if (it != origin) {
                            this["origin"] = "$it, $origin"
                        }
                    } ?: run {
                        this["origin"] = origin
                    }
                }
            } else {
                conf[attrName] = HashMap<String, String>().apply { this["origin"] = f.absolutePath }
            }
        }

        pi?.setText("Associating attributes into the model..")

        for ((attr, value) in attrs) {
            for (element in value.entries) {
                // Strips the "=binary" marker from the key, so "n1=binary" becomes id "n1".
                val id = element.key.replace("=binary", "")

                // With injection on, absent ids become new nodes before their value is added.
                if (useInjection) {
                    if (!bigModel.containsNode(id)) {
                        bigModel.addNode(id)
                    }

                }
                bigModel.addAttributeValueNoInject(id, attr, element.value)
            }
        }

        val t2: Long = System.currentTimeMillis()
        println("Parsing completed in " + (t2 - t1) + " ms.")

        return attrNames
    }

}
