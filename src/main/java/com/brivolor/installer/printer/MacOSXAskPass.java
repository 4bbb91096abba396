/*
 * Asks for a password in a modal Swing dialog with a single Ok button and writes the typed text to
 * standard output, exiting with status 1 when no password was accepted.
 */
package com.brivolor.installer.printer;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

public class MacOSXAskPass {

	public static void main(String[] args)
	{
		String askPass = null;
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JLabel label = new JLabel("Password:           ");
		panel.add("West", label);
		JPasswordField passwordField = new JPasswordField();
		passwordField.setColumns(20);
		panel.add("East", passwordField);
		JScrollPane scrollPane = new JScrollPane(panel);
		JOptionPane optionPane = new JOptionPane();
		String[] options = new String[] { "Ok"};
		optionPane.setOptions(options);
		if (options.length > 0 && options[0] != null)
		{
			optionPane.setInitialValue(options[0]);
		}
		optionPane.setMessage(scrollPane);
		JDialog dialog = optionPane.createDialog(panel, "Please Authenticate The Process");
		dialog.setModal(true);
		dialog.setVisible(true);
		// getValue holds the chosen option only when Ok was pressed; closing the window leaves
		// some other value, so the equals check below rejects it.
		Object val = optionPane.getValue();
		dialog.dispose();
		if (val != null && val.equals(options[0]))
		{
			// The typed text becomes the output as it stands; Ok with an empty field prints an
			// empty line and ends normally.
			askPass = passwordField.getText();
		}
		if (askPass == null)
		{
			System.exit(1); // closed without Ok: sudo sees a cancel, not a password
		}
		System.out.println(askPass);
	}
}
