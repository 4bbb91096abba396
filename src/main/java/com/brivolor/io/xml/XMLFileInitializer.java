package com.brivolor.io.xml;

/**
 * Names the settings file of an engine.
 */
public class XMLFileInitializer
{
	private final String fileName;

	public XMLFileInitializer(String fileName)
	{
		this.fileName = fileName;
	}

	/** @return the full path of the file. */
	public String getFileName()
	{
		return fileName;
	}
}
