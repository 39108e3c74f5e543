/*
 * Factory for the analyzer's form dialogs: each method constructs one dialog or selector from its
 * arguments and returns it as its interface type, keeping no state between calls.
 */
package obvanix.gui.javauis.forms;

import obvanix.analyzerapi.interfaces.ActionHandlerInterface;
import obvanix.analyzerapi.interfaces.CompareModelSelectorInterface;
import obvanix.analyzerapi.interfaces.CompletedListener;
import obvanix.analyzerapi.interfaces.FeedbackDialogInterface;
import obvanix.analyzerapi.interfaces.FormBuilderInterface;
import obvanix.analyzerapi.interfaces.ModelSelectorDialogInterface;
import obvanix.analyzergui.core.ActionHandler;

public class FormBuilder implements FormBuilderInterface {

	@Override
	public ModelSelectorDialogInterface buildModelSelectorDialog(ActionHandlerInterface actionHandler) {
		return new ModelSelectorDialog(null, null, actionHandler);
	}

	public CompareModelSelectorInterface buildCompareModelSelector(ActionHandlerInterface actionHandler) {
		// Casting to the concrete ActionHandler exposes its model repository, so any other handler
		// implementation throws ClassCastException; the selector receives the sorted model list as
		// read when it is built.
		return new CompareModelsSelector(((ActionHandler) actionHandler).getModelRepository().populateModelsListSorted());
	}

	public FeedbackDialogInterface buildFeedbackDialog(boolean doNotUseSystemProxy, CompletedListener onFinished, CompletedListener onCancelled, String versionInfo, ActionHandlerInterface actionHandler) {
		return new FeedbackDialog(doNotUseSystemProxy, onFinished, onCancelled, versionInfo, actionHandler);
	}
}
