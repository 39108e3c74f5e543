/*
 * Shows two side-by-side lists of the same catalogue rows in a modal dialog and reports the row
 * chosen in each. The caller builds it with the rows and calls show, which blocks until the dialog
 * closes. It then checks isCanceled before reading selectedA and selectedB. Each row's last
 * element must be an ObvanixAnalysis; the other columns are only displayed, and list positions map
 * straight to row positions.
 */
package obvanix.gui.javauis.forms;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import obvanix.analyzerapi.interfaces.CompareModelSelectorInterface;
import obvanix.analyzerbase.repository.ObvanixAnalysis;

/**
 * Modal selector of two models, A and B, from rows of ModelRepository.populateModelsListSorted
 * (project, target, commit time, size, analysis).
 */
public class CompareModelsSelector implements CompareModelSelectorInterface {
	private final List<List<Object>> rows;
	private final JList<String> listA;
	private final JList<String> listB;
	/**
	 * Stays true unless Compare is pressed with a row selected in both lists; Cancel or closing
	 * the window leaves it unchanged.
	 */
	private boolean canceled = true;

	public CompareModelsSelector(List<List<Object>> rows) {
		this.rows = rows;
		listA = listOf(rows);
		listB = listOf(rows);
	}

	/** One line a row: every column but the last (the analysis itself). */
	static JList<String> listOf(List<List<Object>> rows) {
		String[] lines = new String[rows.size()];
		for (int i = 0; i < lines.length; i++) {
			List<Object> row = rows.get(i);
			StringBuilder b = new StringBuilder();
			// Drops the last column, so a row with no columns makes subList(0, -1) throw. For a
			// row demo, master, t, 1234, analysis the line reads "demo   master   t   1234", with
			// trim removing the trailing separator.
			for (Object column : row.subList(0, row.size() - 1)) {
				b.append(column).append("   ");
			}
			lines[i] = b.toString().trim();
		}
		return new JList<>(lines);
	}

	/** The model file URL of the row selected in list, or null. */
	static String selectedUrl(List<List<Object>> rows, JList<String> list) {
		if (list.getSelectedIndex() < 0) {
			return null;
		}
		List<Object> row = rows.get(list.getSelectedIndex());
		return ((ObvanixAnalysis) row.get(row.size() - 1)).getModelfileUrl();
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void show(Component parent) {
		JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(parent), "Compare models", true);
		JPanel lists = new JPanel(new GridLayout(1, 2));
		for (JList<String> list : List.of(listA, listB)) {
			JScrollPane pane = new JScrollPane(list);
			pane.setBorder(BorderFactory.createTitledBorder(list == listA ? "Model A" : "Model B"));
			lists.add(pane);
		}
		JButton compare = new JButton("Compare");
		compare.addActionListener(e -> {
			canceled = listA.getSelectedIndex() < 0 || listB.getSelectedIndex() < 0;
			dialog.dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel();
		buttons.add(compare);
		buttons.add(cancel);
		dialog.add(lists, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	@Override
	public String selectedA() {
		return selectedUrl(rows, listA);
	}

	@Override
	public String selectedB() {
		return selectedUrl(rows, listB);
	}
}
