package com.brivolor.io;

import com.brivolor.exception.DataResourceException;
import com.brivolor.security.Env;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Reads a named resource: a classpath resource first (a leading '/' is optional), then a file of
 * that name.
 */
public class ResourceReader
{
	private final String name;

	public ResourceReader(String name)
	{
		this.name = name;
	}

	/**
	 * The resource's URL, or null when neither a classpath resource nor a file has this name.
	 */
	public URL getURL()
	{
		if (name == null)
		{
			return null;
		}
		String path = name.startsWith("/") ? name.substring(1) : name;
		URL url = ResourceReader.class.getClassLoader().getResource(path);
		if (url != null)
		{
			return url;
		}
		File file = new File(name);
		if (file.isFile())
		{
			try
			{
				return file.toURI().toURL();
			}
			catch (MalformedURLException e)
			{
				return null;
			}
		}
		return null;
	}

	public boolean exists()
	{
		return getURL() != null;
	}

	/**
	 * All bytes of the resource.
	 *
	 * @throws FileNotFoundException when neither a classpath resource nor a file has this name.
	 */
	public byte[] getBytes() throws IOException
	{
		URL url = getURL();
		if (url == null)
		{
			throw new FileNotFoundException("Resource not found: " + name);
		}
		InputStream in = url.openStream();
		try
		{
			return ArrayUtility.inputStreamToByteArray(in);
		}
		finally
		{
			in.close();
		}
	}

	public static String getLineSeparator()
	{
		return System.getProperty("line.separator");
	}

	/**
	 * The system properties as name/value entries, sorted by name.
	 */
	public static Env[] getSystemProperties()
	{
		Properties props = System.getProperties();
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (String key : props.stringPropertyNames())
		{
			sorted.put(key, props.getProperty(key));
		}
		Env[] result = new Env[sorted.size()];
		int i = 0;
		for (Map.Entry<String, String> e : sorted.entrySet())
		{
			result[i++] = new Env(e.getKey(), e.getValue());
		}
		return result;
	}

	/**
	 * The system property of that name, or null when it is not set.
	 */
	public static String getSystemProperty(String name) throws DataResourceException
	{
		try
		{
			return System.getProperty(name);
		}
		catch (RuntimeException e)
		{
			throw new DataResourceException("The system property '" + name + "' could not be read.", e);
		}
	}
}
