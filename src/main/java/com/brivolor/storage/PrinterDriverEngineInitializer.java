package com.brivolor.storage;

import com.brivolor.distributed.DistributedEngineInitializer;

/**
 * The settings of a PrinterDriverEngine: the directory the printed files are put into.
 */
public class PrinterDriverEngineInitializer extends DistributedEngineInitializer
{
	private static final long serialVersionUID = 1L;

	private String outputDirectory = null;

	public PrinterDriverEngineInitializer()
	{
		super();
	}

	public PrinterDriverEngineInitializer(String engineName)
	{
		super(engineName);
	}

	public String getOutputDirectory()
	{
		return outputDirectory;
	}

	public void setOutputDirectory(String value)
	{
		outputDirectory = value;
	}
}
