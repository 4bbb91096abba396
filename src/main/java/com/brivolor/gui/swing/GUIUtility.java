package com.brivolor.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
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
	 * The first button in the dialog whose text is the given one, or null.
	 */
	public static JButton findButtonWithText(JDialog dialog, String text)
	{
		return findButtonWithText(dialog.getContentPane(), text);
	}

	private static JButton findButtonWithText(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
			{
				return (JButton) child;
			}
			if (child instanceof Container)
			{
				JButton b = findButtonWithText((Container) child, text);
				if (b != null)
				{
					return b;
				}
			}
		}
		return null;
	}

	public static void setAlwaysOnTop(JDialog dialog, boolean value)
	{
		dialog.setAlwaysOnTop(value);
	}

	/**
	 * Centres the dialog on the screen.
	 */
	public static void center(JDialog dialog)
	{
		dialog.setLocationRelativeTo(null);
	}
}
