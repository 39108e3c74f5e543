/*
 * Holds whether an analyzer is configured, with error and debug text.
 */
package obvanix.analyzerapi.interfaces

class AnalyzerConfigurationStatus(val isProperlyConfigured: Boolean, val errorMessage: String, val debugInformation: String)
