package com.brivolor.gui.swing;

import javax.swing.UIManager;

/**
 * Sets the Swing look and feel of the programs.
 */
public class SkinLookAndFeelObject
{
	/**
	 * Sets the system look and feel; when that cannot be had, Swing's default stays.
	 */
	public static void init()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e)
		{
		}
	}
}
