package com.brivolor.io.xml;

/**
 * XML held in memory, with the time it was taken.
 */
public class XMLMemoryInitializer
{
	private final String xml;
	private final long lastModified;

	public XMLMemoryInitializer(String xml)
	{
		this.xml = xml;
		this.lastModified = System.currentTimeMillis();
	}

	public long getLastModified()
	{
		return lastModified;
	}
}
