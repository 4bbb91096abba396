package com.brivolor.gui.swing;

import javax.swing.JTextArea;

/**
 * A label for long, multi-line text such as a licence: read-only, wrapped at word boundaries and,
 * unlike a JLabel, able to take the focus so that the text can be read and selected.
 */
public class AccessibleLabel extends JTextArea
{
	private static final long serialVersionUID = 1L;

	public AccessibleLabel(String text)
	{
		super(text);
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setCaretPosition(0);
	}
}
