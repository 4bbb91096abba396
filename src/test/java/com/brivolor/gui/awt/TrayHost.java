package com.brivolor.gui.awt;

import java.awt.SystemTray;
import java.io.File;

/**
 * Starts Debian's trayer as the system tray of the test display, for the tests that try the
 * tray. Returns null when the program is missing (.ci/run installs it).
 */
public final class TrayHost
{
	private TrayHost()
	{
	}

	public static Process start() throws Exception
	{
		if (!new File("/usr/bin/trayer").canExecute())
		{
			return null;
		}
		Process p = new ProcessBuilder("/usr/bin/trayer").redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100 && !SystemTray.isSupported(); i++)
		{
			Thread.sleep(50);
		}
		return p;
	}
}
