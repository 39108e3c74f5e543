package obvanix.analyzerbase.repository

/**
 * Paths are relative, and the legacy path keeps its subdirectory, so lookups must try both.
 */
object ModelRepositoryConstants {

    /**
     * The default location of the Model file.
     */
    val MODEL_FILE_LOCATION="model.xml.zip"

    /**
     * The legacy location of the Model file.
     */
    val MODEL_FILE_LOCATION_LEGACY="dependency/modelfile.xml.zip"

    /**
     * Identifiers used in model paths and the default remote server.
     */
    val MODELPATH_TARGET_IDENTIFIER="__sgtarget__"
    val DEFAULT_REMOTE_SERVER = "https://repository.example"
}
