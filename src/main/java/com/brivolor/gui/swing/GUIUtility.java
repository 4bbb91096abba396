package com.brivolor.gui.swing;

import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;

/**
 * Helpers for Swing windows.
 */
public final class GUIUtility
{
	private GUIUtility()
	{
	}

	/**
	 * @return true when there is no display, keyboard or mouse to show windows on.
	 */
	public static boolean isHeadless()
	{
		return GraphicsEnvironment.isHeadless();
	}

	/**
	 * Keeps the dialog above other windows (where the platform allows it).
	 */
	public static void setAlwaysOnTop(JDialog dialog, boolean value)
	{
		dialog.setAlwaysOnTop(value);
	}
}
