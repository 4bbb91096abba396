package com.brivolor.gui.swing;

import javax.swing.JFrame;

/**
 * An invisible frame that parents dialogs shown when the program has no window of its own; its
 * title names the program's dialogs.
 */
public class WindowlessWindow extends JFrame
{
	private static final long serialVersionUID = 1L;

	public WindowlessWindow(String title)
	{
		super(title);
		setUndecorated(true);
		setSize(0, 0);
		setLocationRelativeTo(null);
	}
}
