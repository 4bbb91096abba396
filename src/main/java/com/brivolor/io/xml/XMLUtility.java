package com.brivolor.io.xml;

import com.brivolor.exception.DataResourceException;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import org.apache.commons.text.StringEscapeUtils;

import java.io.Serializable;

/**
 * Encodes objects as XML and back with XStream (an element per field, named after the class and the
 * fields), the form of the engine settings files and of the storage server's messages.
 */
public final class XMLUtility
{
	private static final XStream xstream = createXStream();

	private XMLUtility()
	{
	}

	/**
	 * Objects are made through their no-argument constructor where they have one, so fields missing
	 * from the XML keep their defaults; only this product's classes and XStream's standard types are
	 * decoded.
	 */
	private static XStream createXStream()
	{
		XStream x = new XStream(new PureJavaReflectionProvider());
		x.allowTypesByWildcard(new String[] { "com.brivolor.**" });
		return x;
	}

	public static String encode(Object value) throws DataResourceException
	{
		try
		{
			return xstream.toXML(value);
		} catch (XStreamException xe)
		{
			throw new DataResourceException("Error encoding " + value + " as XML: " + xe.getMessage(), xe);
		}
	}

	public static Serializable decode(String xml) throws DataResourceException
	{
		if (xml == null)
		{
			throw new DataResourceException("There is no XML to decode.");
		}
		Object o;
		try
		{
			o = xstream.fromXML(xml);
		} catch (XStreamException xe)
		{
			throw new DataResourceException("Error decoding the XML: " + xe.getMessage(), xe);
		}
		if ((o != null) && !(o instanceof Serializable))
		{
			throw new DataResourceException("The XML holds a " + o.getClass().getName() + ", which is not Serializable.");
		}
		return (Serializable) o;
	}

	/**
	 * Decodes bytes in the platform encoding, the one in which the settings files are written.
	 */
	public static Serializable decode(byte[] xml) throws DataResourceException
	{
		if (xml == null)
		{
			throw new DataResourceException("There is no XML to decode.");
		}
		return decode(new String(xml));
	}

	/**
	 * Escapes text for use as XML element content or attribute value.
	 */
	public static String encodeString(String value)
	{
		return StringEscapeUtils.escapeXml10(value);
	}

	/**
	 * Undoes encodeString.
	 */
	public static String decodeString(String value)
	{
		return StringEscapeUtils.unescapeXml(value);
	}
}
