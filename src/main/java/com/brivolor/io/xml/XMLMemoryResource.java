/*
 * Only holds the XMLMemoryInitializer it was given and returns that same instance; it reads or
 * decodes nothing itself.
 */
package com.brivolor.io.xml;

/**
 * The in-memory counterpart of XMLFileResource.
 */
public class XMLMemoryResource
{
	private final XMLMemoryInitializer xmlMemoryInitializer;

	public XMLMemoryResource(XMLMemoryInitializer xmlMemoryInitializer)
	{
		this.xmlMemoryInitializer = xmlMemoryInitializer;
	}

	public XMLMemoryInitializer getXmlMemoryInitializer()
	{
		return xmlMemoryInitializer;
	}
}
