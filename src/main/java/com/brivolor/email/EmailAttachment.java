package com.brivolor.email;

import java.io.Serializable;

/**
 * One file attached to an Email: its bytes, MIME type and file name.
 */
public class EmailAttachment implements Serializable
{
	private byte[] bytes = null;
	private String mimeType = null;
	private String name = null;

	public EmailAttachment()
	{
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes( byte[] value )
	{
		bytes = value;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType( String value )
	{
		mimeType = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String value )
	{
		name = value;
	}
}
