/*
 * Turns model URLs into loaded models and hands the result to onShow, which the main window sets.
 * Each model is downloaded into downloadDir and imported. A compare loads both sides and compares
 * them into a new model. Failures are shown as error dialogs and leave the previously shown model
 * in place.
 */
package obvanix.analyzergui.core

import obvanix.analyzerapi.interfaces.ActionHandlerInterface
import obvanix.analyzerbase.connectivity.AppCredentials
import obvanix.analyzerbase.data.ElementGraphModel
import obvanix.analyzerbase.data.ModelCompare
import obvanix.analyzerbase.data.ModelImporter
import obvanix.analyzerbase.repository.ModelRepository
import obvanix.analyzerbase.repository.ModelRepositoryUtils
import obvanix.analyzerbase.util.ConsoleProgressInterface
import obvanix.analyzerbase.util.RestAPIError
import obvanix.analyzerbase.util.UiUtil

/**
 * The actions the dialogs and the start call: open a model, compare two models. The model shown
 * last goes to onShow (the main window).
 */
class ActionHandler(private val modelRepository: ModelRepository, private val downloadDir: String,
                    private val versionString: String) : ActionHandlerInterface {
    var onShow: ((ElementGraphModel, String) -> Unit)? = null
    private val cpi = ConsoleProgressInterface()

    fun getModelRepository(): ModelRepository {
        return modelRepository
    }

    /** Downloads the model file at modelUrl (a repository file URL) and loads it. */
    fun loadModel(modelUrl: String): ElementGraphModel {
        // getModel gives the local path of the downloaded file. AppCredentials.domain must already
        // be set, or the !! throws, which run reports as an error.
        val localPath = ModelRepositoryUtils.getModel(modelUrl, modelRepository.offline, cpi, AppCredentials.domain!!,
                downloadDir, cpi, AppCredentials.authToken, versionString)
        val model = ElementGraphModel(modelUrl)
        model.joinModel(ModelImporter.createDataSource(localPath, modelUrl, cpi, cpi, model, HashSet())!!)
        return model
    }

    fun openModel(modelUrl: String) {
        run(modelUrl) { loadModel(modelUrl) }
    }

    fun compareModels(urlA: String, urlB: String) {
        run("$urlA <-> $urlB") {
            val compared = ElementGraphModel("compare")
            ModelCompare().compareWith(loadModel(urlA), loadModel(urlB), compared, true, ArrayList(), ArrayList())
            compared
        }
    }

    /**
     * Everything runs on the calling thread. onShow is invoked only after action succeeds, and
     * only Exception subclasses are caught, so other throwables propagate to the caller.
     */
    private fun run(title: String, action: () -> ElementGraphModel) {
        try {
            val model = action()
            onShow?.invoke(model, title)
        } catch (e: Exception) {
            UiUtil.showBriefOrVerboseError(e as? RestAPIError ?: RestAPIError(e.toString(), e))
        }
    }
}
