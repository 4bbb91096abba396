package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * The settings of a PrinterDriverLauncherEngine: the console program to run and the parameters
 * that come before the file names.
 */
public class PrinterDriverLauncherEngineInitializer extends DistributedEngineInitializer
{
	private static final long serialVersionUID = 1L;

	private String consoleProgramToExecute = null;
	private String[] parameters = null;

	public PrinterDriverLauncherEngineInitializer()
	{
		super();
	}

	public PrinterDriverLauncherEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public String getConsoleProgramToExecute()
	{
		return consoleProgramToExecute;
	}

	public void setConsoleProgramToExecute(String value)
	{
		consoleProgramToExecute = value;
	}

	public String[] getParameters()
	{
		return parameters;
	}

	public void setParameters(String[] value)
	{
		parameters = value;
	}
}
