/*
 * Factory for the selector and feedback dialogs, each built with an ActionHandlerInterface;
 * AnalyzerService loads the first implementation found through ServiceLoader.
 */
package obvanix.analyzerapi.interfaces

// The APIs
interface FormBuilderInterface {
    fun buildModelSelectorDialog(actionHandler: ActionHandlerInterface): ModelSelectorDialogInterface
    fun buildCompareModelSelector(actionHandler: ActionHandlerInterface): CompareModelSelectorInterface
    fun buildFeedbackDialog(doNotUseSystemProxy: Boolean, onFinished: CompletedListener, onCancelled: CompletedListener, versionInfo: String, actionHandler: ActionHandlerInterface): FeedbackDialogInterface
}
