/*
 * Finds a FormBuilderInterface implementation through ServiceLoader and hands it out; getInstance
 * builds the single AnalyzerService lazily under a lock, and its init step fills the shared
 * formBuilder.
 */
package obvanix.analyzerapi.analyzerservice

import java.util.ServiceLoader

import obvanix.analyzerapi.interfaces.FormBuilderInterface

/*
 * Use singleton pattern to only create one of these
 */
class AnalyzerService {
    private val formBuilderInterfaces: ServiceLoader<FormBuilderInterface>

    init {
        formBuilderInterfaces = ServiceLoader.load(FormBuilderInterface::class.java, Thread.currentThread().contextClassLoader)

        //---------------- get the first implementation of FormBuilderInterface service ------------------------------------------------
        for (f in formBuilderInterfaces) {
            // Only the first implementation the loader yields is kept; with none, formBuilder
            // stays null and getFormBuilder returns null.
            formBuilder = f
            break
        }

    }

    fun getFormBuilder(): FormBuilderInterface? {
        return formBuilder
    }

    companion object {
        private var service: AnalyzerService? = null
        private var formBuilder: FormBuilderInterface? = null

        @Synchronized
        fun getInstance(): AnalyzerService {
            if (service == null) {
                service = AnalyzerService()
            }
            return service!!
        }
    }
}
