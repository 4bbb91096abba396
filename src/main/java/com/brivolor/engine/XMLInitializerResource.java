package com.brivolor.engine;

import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.FileUtility;
import com.brivolor.io.xml.XMLFileInitializer;
import com.brivolor.io.xml.XMLFileResource;
import com.brivolor.io.xml.XMLMemoryInitializer;
import com.brivolor.io.xml.XMLMemoryResource;
import com.brivolor.io.xml.XMLUtility;

import java.io.File;
import java.io.IOException;

/**
 * An engine's initializer read from "<dir>/<Name>.xml" ("dir" defaults to the XML directory), or
 * decoded from an XML string that is kept in memory only.
 */
public class XMLInitializerResource extends InitializerResource
{
	private XMLFileResource xmlFileResource = null;
	private XMLMemoryResource xmlMemoryResource = null;

	/**
	 * @param nameOrXml "Name" or "dir/Name" of the settings file, or the XML itself.
	 * @param isXmlString true when nameOrXml is the XML.
	 * @exception InitializeException if the XML cannot be read or is not an EngineInitializer.
	 */
	public XMLInitializerResource(String nameOrXml, boolean isXmlString) throws InitializeException
	{
		try
		{
			Object o = null;
			if (isXmlString)
			{
				xmlMemoryResource = new XMLMemoryResource(new XMLMemoryInitializer(nameOrXml));
				o = XMLUtility.decode(nameOrXml);
			}
			else
			{
				xmlFileResource = new XMLFileResource(getEngineXMLFileInitializerForEngineName(nameOrXml, false));
				o = xmlFileResource.read();
			}
			if ((o != null) && !(o instanceof EngineInitializer))
			{
				throw new InitializeException("The XML for '" + (isXmlString ? "the supplied string" : nameOrXml) + "' is not valid Engine XML.");
			}
			super.setInitializer((EngineInitializer) o, false);
		} catch (DataResourceException dre)
		{
			throw new InitializeException(dre.getMessage(), dre);
		}
	}

	/**
	 * With save set, a file resource writes the initializer to its file.
	 */
	public void setInitializer(EngineInitializer value, boolean save) throws DataResourceException
	{
		super.setInitializer(value, save);
		if (save && (value != null) && (xmlFileResource != null))
		{
			xmlFileResource.write(value);
		}
	}

	public XMLFileResource getXMLFileResource()
	{
		return xmlFileResource;
	}

	public XMLMemoryResource getXMLMemoryResource()
	{
		return xmlMemoryResource;
	}

	public static boolean getEngineXMLExists(String engineName)
	{
		try
		{
			return getEngineXMLFileInitializerForEngineName(engineName, true) != null;
		} catch (InitializeException ie)
		{
			return false;
		}
	}

	/**
	 * XML strings are held by their own resource and not registered by engine name, so there is
	 * never a memory initializer to find by name.
	 */
	public static XMLMemoryInitializer getEngineXMLMemoryInitializerForEngineName(String engineName)
	{
		return null;
	}

	/**
	 * @param mustExist when set, null is returned if the file does not exist.
	 */
	public static XMLFileInitializer getEngineXMLFileInitializerForEngineName(String engineName, boolean mustExist) throws InitializeException
	{
		try
		{
			String dir = FileUtility.getFilePath(engineName);
			if ((dir == null) || (dir.length() == 0))
			{
				dir = XMLEngine.getXMLDirectory();
			}
			String fileName = dir + File.separator + FileUtility.getFileName(engineName) + ".xml";
			if (mustExist && !new File(fileName).exists())
			{
				return null;
			}
			return new XMLFileInitializer(fileName);
		} catch (IOException ioe)
		{
			throw new InitializeException(ioe.getMessage(), ioe);
		}
	}
}
