package com.brivolor.splash;

import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;

/**
 * The program's splash screen (the JVM's -splash image or the jar's SplashScreen-Image).
 */
public class Splash
{
	/**
	 * Closes the splash screen when one shows.
	 */
	public static void hide()
	{
		if (GraphicsEnvironment.isHeadless())
		{
			return;
		}
		SplashScreen s = SplashScreen.getSplashScreen();
		if (s != null && s.isVisible())
		{
			s.close();
		}
	}
}
