package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.exception.VetoException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.ConsoleProcessExecutor;
import com.brivolor.io.FileUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A printer driver launcher engine hands the files it is given to the console program of its
 * settings, as that program's last arguments. It is started from "<xml dir>/<name>.xml".
 */
public class PrinterDriverLauncherEngine extends DistributedEngine
{
	public PrinterDriverLauncherEngine(String key) throws InitializeException
	{
		super(key);
	}

	protected EngineInitializer getDefaultEngineInitializer(String key) throws InitializeException
	{
		PrinterDriverLauncherEngineInitializer initializer = new PrinterDriverLauncherEngineInitializer(key);
		initializer.setGUIClassName(null);
		return initializer;
	}

	protected void initializeCallback() throws InitializeException
	{
	}

	/**
	 * Launches the program with image files, each under the extension of its image format.
	 */
	public byte[] launch(String[] files) throws DataResourceException
	{
		return launch(files, null, false, PrinterDriverEngine.getImageType(files), true);
	}

	/**
	 * Runs the program with the settings' parameters and then the files (null entries skipped),
	 * waits for it and returns its standard output. A file to be delivered under another name
	 * (names[i], or the fileType extension with useFileType) is handed over as a copy of that
	 * name in a new temp folder, which is removed afterwards. An exit code other than 0 is an
	 * error.
	 * @param deleteFiles Deletes the given files after the program ran.
	 */
	public byte[] launch(String[] files, String[] names, boolean deleteFiles, String fileType, boolean useFileType) throws DataResourceException
	{
		PrinterDriverLauncherEngineInitializer initializer = (PrinterDriverLauncherEngineInitializer) getProperties();
		String program = initializer.getConsoleProgramToExecute();
		if (program == null || program.length() == 0)
		{
			throw new DataResourceException("There is no console program set for '" + getName() + "'.");
		}
		String[] arguments = initializer.getParameters() == null ? new String[0] : initializer.getParameters();
		File copies = null;
		try
		{
			for (int i = 0; i < files.length; i++)
			{
				if (files[i] == null)
				{
					continue;
				}
				String argument = files[i];
				String name = PrinterDriverEngine.getDeliveredName(files[i], names, i, fileType, useFileType);
				if (!name.equals(new File(files[i]).getName()))
				{
					if (copies == null)
					{
						copies = Files.createTempDirectory(Paths.get(FileUtility.getTempDirectory()), "launch").toFile();
					}
					argument = copies.getPath() + File.separator + name;
					FileUtility.copy(files[i], argument);
				}
				arguments = (String[]) ArrayUtility.appendToArray(arguments, new String[] {argument});
			}
			ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(program, arguments);
			byte[] output = cpe.start(true);
			int exit = cpe.getProcess().waitFor();
			if (exit != 0)
			{
				throw new DataResourceException("'" + program + "' ended with exit code " + exit + ".");
			}
			for (int i = 0; deleteFiles && i < files.length; i++)
			{
				if (files[i] != null)
				{
					FileUtility.delete(files[i], false);
				}
			}
			return output;
		}
		catch (IOException | InterruptedException e)
		{
			throw new DataResourceException("'" + program + "' could not be launched: " + e.getMessage(), e);
		}
		finally
		{
			if (copies != null)
			{
				try
				{
					FileUtility.delete(copies);
				}
				catch (IOException ioe)
				{
					log(ioe);
				}
			}
		}
	}

	/**
	 * Shows the settings dialog; OK saves the program and its parameters (separated by spaces),
	 * Cancel throws VetoException.
	 */
	public void showSettings() throws VetoException, DataResourceException
	{
		PrinterDriverLauncherEngineInitializer initializer = (PrinterDriverLauncherEngineInitializer) getProperties();
		String[] parameters = initializer.getParameters();
		String[] values = PrinterDriverEngine.showSettingsDialog("ES Printer Driver Launcher Settings",
			new String[] {"Console program:", "Parameters before the files:"},
			new String[] {initializer.getConsoleProgramToExecute(), parameters == null ? "" : String.join(" ", parameters)});
		if (values == null)
		{
			throw new VetoException("The settings of '" + getName() + "' were cancelled.");
		}
		initializer.setConsoleProgramToExecute(values[0]);
		initializer.setParameters(values[1].length() == 0 ? null : values[1].split("\\s+"));
		saveProperties();
	}
}
