package com.brivolor.email;

import com.brivolor.engine.EngineInitializer;

/**
 * Settings of an EmailEngine: the SMTP server, its port and the sender used when an Email names
 * none.
 */
public class EmailEngineInitializer extends EngineInitializer
{
	private String smtpHost = "localhost";
	private int smtpPort = 25;
	private String sender = null;

	public EmailEngineInitializer()
	{
		super();
	}

	public EmailEngineInitializer( String engineName )
	{
		super( engineName );
	}

	public String getSmtpHost()
	{
		return smtpHost;
	}

	public void setSmtpHost( String value )
	{
		smtpHost = value;
	}

	public int getSmtpPort()
	{
		return smtpPort;
	}

	public void setSmtpPort( int value )
	{
		smtpPort = value;
	}

	public String getSender()
	{
		return sender;
	}

	public void setSender( String value )
	{
		sender = value;
	}
}
