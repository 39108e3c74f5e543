package obvanix.analyzerapi.interfaces

/** AnalyzerInterface defines the functionality that must be implemented by any Analyzer
 * It has to be inherited by all analyzers.
 *
 * Extending AnalyzerInterface is not sufficient by itself, use the AnalyzerXxToYyInterfaces instead
 */
interface AnalyzerInterface {


    /** This returns the capabilities of an Analyzer.
     *
     * @return list of Strings, descriptive strings for each analyzer capability
     */
    fun capabilities(): List<String>

    /**
     * Returns analyzer easy-to-read name
     * Should also provide the version for easier debugging.
     */
    fun analyzerName(): String


    /**
     * Returns a string with unique analyzer Id
     * Should follow the reverse-DNS convention.
     */
    fun analyzerId(): String

    /**
     * Returns a list of file extensions that the analyzer can analyze
     * @return list of Strings, each a supported extension in lower case letters
     */
    fun supportedFileExtensions(): List<String>

    /**
     * Returns a list of data representation Ids that the analyzer can produce
     */
    fun supportedDataRepresentations(): List<String>

    /**
     * Returns the analyzer configuration status (implemented by analyzer)
     */
    fun checkAnalyzerConfigurationStatus(): AnalyzerConfigurationStatus

    /**
     * Returns analyzer dependency declarations
     */
    fun analyzerDependencyDeclarations(): List<String>
}
