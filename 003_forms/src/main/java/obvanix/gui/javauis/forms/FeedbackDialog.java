/*
 * Collects a feedback text, a rating word and a star count in a modal dialog. It sends them, with
 * the current auth token and the version text, through ObvanixProject.sendFeedback. Send reports
 * success or the caught error to onFinished, Cancel calls onCancelled.completed, and closing the
 * window reports nothing.
 */
package obvanix.gui.javauis.forms;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import obvanix.analyzerapi.interfaces.ActionHandlerInterface;
import obvanix.analyzerapi.interfaces.CompletedListener;
import obvanix.analyzerapi.interfaces.FeedbackDialogInterface;
import obvanix.analyzerbase.connectivity.AppCredentials;
import obvanix.analyzerbase.repository.ObvanixProject;
import obvanix.analyzerbase.util.RestAPIForbidden;

/**
 * Modal feedback form: message, rating and stars go to ObvanixProject.sendFeedback.
 */
public class FeedbackDialog implements FeedbackDialogInterface {
	private final boolean doNotUseSystemProxy;
	private final CompletedListener onFinished;
	private final CompletedListener onCancelled;
	private final String versionInfo;

	public FeedbackDialog(boolean doNotUseSystemProxy, CompletedListener onFinished, CompletedListener onCancelled,
			String versionInfo, ActionHandlerInterface actionHandler) {
		this.doNotUseSystemProxy = doNotUseSystemProxy;
		this.onFinished = onFinished;
		this.onCancelled = onCancelled;
		this.versionInfo = versionInfo;
	}

	@Override
	public void show(Component parent) {
		JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(parent), "Send feedback", true);
		JTextArea message = new JTextArea(8, 40);
		JComboBox<String> rating = new JComboBox<>(new String[] {"Great", "Good", "OK", "Poor"});
		JComboBox<Integer> stars = new JComboBox<>(new Integer[] {5, 4, 3, 2, 1});
		JButton send = new JButton("Send");
		send.addActionListener(e -> {
			// Disposing first ends the modal wait once this listener finishes; the send itself
			// still runs here on the event thread, so the window stays unresponsive until it
			// returns.
			dialog.dispose();
			try {
				ObvanixProject.Companion.sendFeedback(message.getText(), (String) rating.getSelectedItem(),
						(Integer) stars.getSelectedItem(), AppCredentials.INSTANCE.getAuthToken(), versionInfo,
						doNotUseSystemProxy);
				onFinished.completed();
			} catch (Exception ex) {
				onFinished.completedWithError(ex);
			} catch (RestAPIForbidden ex) {
				onFinished.completedWithError(new Exception(ex.getMessage(), ex));
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> {
			dialog.dispose();
			onCancelled.completed();
		});
		JPanel controls = new JPanel();
		controls.add(new JLabel("Rating"));
		controls.add(rating);
		controls.add(new JLabel("Stars"));
		controls.add(stars);
		controls.add(send);
		controls.add(cancel);
		dialog.add(new JScrollPane(message), BorderLayout.CENTER);
		dialog.add(controls, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
}
