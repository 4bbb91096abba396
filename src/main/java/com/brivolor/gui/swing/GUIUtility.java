package com.brivolor.gui.swing;

import java.awt.GraphicsEnvironment;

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
}
