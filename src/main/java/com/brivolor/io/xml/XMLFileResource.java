package com.brivolor.io.xml;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * An object kept XMLUtility-encoded in a file; remembers the file's time at its last read or write.
 */
public class XMLFileResource
{
	private final XMLFileInitializer xmlFileInitializer;
	private long lastModified = 0;

	public XMLFileResource(XMLFileInitializer xmlFileInitializer)
	{
		this.xmlFileInitializer = xmlFileInitializer;
	}

	/**
	 * @return the decoded object, or null when the file does not exist.
	 */
	public Serializable read() throws DataResourceException
	{
		String fileName = xmlFileInitializer.getFileName();
		File f = new File(fileName);
		if (!f.exists())
		{
			lastModified = 0;
			return null;
		}
		try
		{
			lastModified = f.lastModified();
			return XMLUtility.decode(FileUtility.read(fileName));
		} catch (IOException ioe)
		{
			throw new DataResourceException("Error reading '" + fileName + "': " + ioe.getMessage(), ioe);
		}
	}

	public void write(Object value) throws DataResourceException
	{
		String fileName = xmlFileInitializer.getFileName();
		try
		{
			FileUtility.write(fileName, XMLUtility.encode(value).getBytes());
			lastModified = new File(fileName).lastModified();
		} catch (IOException ioe)
		{
			throw new DataResourceException("Error writing '" + fileName + "': " + ioe.getMessage(), ioe);
		}
	}

	/** @return the file's time at the last read or write, or 0 when it did not exist. */
	public long getLastModified()
	{
		return lastModified;
	}
}
