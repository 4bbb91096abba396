package com.brivolor.engine;

import com.brivolor.exception.VetoException;

import java.awt.Window;

/**
 * A settings window of an engine (Engine.checkForGUIDisplay); implementors need a public no-argument
 * constructor.
 */
public interface EngineGUIInterface
{
	public void setInitializer(EngineInitializer initializer);

	public EngineInitializer getInitializer();

	/**
	 * @exception VetoException when the user cancels.
	 */
	public void showGUI(Window parent, boolean modal) throws VetoException;
}
