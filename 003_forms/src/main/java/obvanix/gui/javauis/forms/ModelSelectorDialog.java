/*
 * Lets the user pick one catalogue model in a modal list and opens it through the ActionHandler.
 * The rows are fetched from the repository on each show. The CompareModelsSelector helpers render
 * them and map the selection back to a model file URL.
 */
package obvanix.gui.javauis.forms;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import obvanix.analyzerapi.interfaces.ActionHandlerInterface;
import obvanix.analyzerapi.interfaces.ModelSelectorDialogInterface;
import obvanix.analyzergui.core.ActionHandler;

/**
 * Modal list of the repository's models; Open opens the chosen one through the ActionHandler.
 */
public class ModelSelectorDialog implements ModelSelectorDialogInterface {
	private final Frame owner;
	private final String title;
	private final ActionHandler actionHandler;

	public ModelSelectorDialog(Frame owner, String title, ActionHandlerInterface actionHandler) {
		this.owner = owner;
		this.title = title != null ? title : "Open model";
		// Only the concrete ActionHandler works here; any other implementation makes this cast
		// throw at construction.
		this.actionHandler = (ActionHandler) actionHandler;
	}

	@Override
	public void show(Component parent) {
		List<List<Object>> rows = actionHandler.getModelRepository().populateModelsListSorted();
		JList<String> list = CompareModelsSelector.listOf(rows);
		JDialog dialog = new JDialog(owner != null ? owner : JOptionPane.getFrameForComponent(parent), title, true);
		JButton open = new JButton("Open");
		open.addActionListener(e -> {
			dialog.dispose();
			// Open with nothing selected just closes the dialog; otherwise the model loads on the
			// event thread through openModel.
			String url = CompareModelsSelector.selectedUrl(rows, list);
			if (url != null) {
				actionHandler.openModel(url);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel();
		buttons.add(open);
		buttons.add(cancel);
		dialog.add(new JScrollPane(list), BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
}
