/*
 * Picks a data source for a model file from its lowercased extension: .txt and .txt.zip fill the
 * given model through DepsDataSourceToElementGraphModel, .xml and .xml.zip go to XMLDataSource
 * over a stream that is unzipped when the name ends in .zip, and .csv and .csv.zip go to
 * AttributeDataSource. Progress is reported at ticks 2 and 3, and any other extension shows an
 * error and cancels the progress. A pending thread interrupt is checked only after the source has
 * been built.
 */
package obvanix.analyzerbase.data

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

import obvanix.analyzerbase.util.FileHandling
import obvanix.analyzerbase.util.MessageInterface
import obvanix.analyzerbase.util.ProgressInterface

object ModelImporter {
    @Throws(InterruptedException::class)
    fun createDataSource(filePath: String, modelPath: String, messageInterface: MessageInterface?,
                         pi: ProgressInterface, intoModel: GraphModelInterface?, depTypeFilters: Set<String>): DataSource? {
        var d: DataSource? = null
        pi.setText("Loading model...")
        System.out.println("loading from $filePath")
        pi.progressTick(2) //progress index 2
        if (filePath.lowercase().endsWith(".txt")
            || filePath.lowercase().endsWith(".txt.zip")
        ) {
            System.out.println(" Trying to use txt (deps) format.. ")
            try {
                // Requires intoModel to be an ElementGraphModel; null or another type makes the cast
                // throw.
                d = DepsDataSourceToElementGraphModel(filePath, intoModel as ElementGraphModel)
            } catch (e: FileNotFoundException) {
                // A missing text file gives a DataSource named NOTFOUND rather than null.
                d = DataSource("NOTFOUND")
                e.printStackTrace()
            }
            pi.progressTick(3) //progress index  3
        } else if (filePath.lowercase().endsWith(".xml") || filePath.lowercase().endsWith(".xml.zip")) {
            val xmlFileIn = File(filePath)
            println("Loading xml file: $filePath")
            val inputStream = this.getInputStreamOfPossibleZipFile(xmlFileIn)
            d = XMLDataSource(modelPath, filePath, pi, inputStream, depTypeFilters)
            pi.progressTick(3) //progress index  3
        } else if (filePath.lowercase().endsWith(".csv") || filePath.lowercase().endsWith(".csv.zip")) {
            // This branch reports no tick 3 of its own.
            d = AttributeDataSource(filePath, modelPath, pi)
        } else {
            // In this case null is returned after the process is cancelled.
            System.err.println("Unknown data source")
            messageInterface?.apply { showErrorMessage("Unknown (2) data source extension with path $filePath", true) }
            pi.cancelProcess()
        }

        // Thread.interrupted also clears the flag, so a cancellation raised during loading
        // surfaces here once as an InterruptedException.
        if (Thread.interrupted()) {
            throw InterruptedException("Cancelled")
        }
        return d
    }

    private fun getInputStreamOfPossibleZipFile(file: File): InputStream {
        // Only the file name's ending, in any case, decides whether it is read as a zip.
        return if (file.name.lowercase().endsWith(".zip")) {
            FileHandling.getInputStreamOfZipFile(file);
        } else {
            getInputStreamOfFile(file);
        }
    }

    private fun getInputStreamOfFile(file: File): InputStream {
        try {
            return FileInputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            // Rethrown as a plain Exception whose message holds the path and the original message.
            throw Exception("Error loading $file ${e.message}")
        }
    }
}
