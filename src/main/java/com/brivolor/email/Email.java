/*
 * A plain serializable bean that carries one message to EmailEngine.sendEmail; every field starts
 * null, and each setter stores the reference it is given, without copying or checking it.
 */
package com.brivolor.email;

import java.io.Serializable;

/**
 * An e-mail message for EmailEngine.sendEmail: sender, recipients, subject, body and attachments.
 */
public class Email implements Serializable
{
	/**
	 * When null, EmailEngine falls back to the sender in its settings.
	 */
	private String sentFrom = null;
	/**
	 * Each entry is trimmed and added as a TO address; a null array adds no recipients.
	 */
	private String[] sendTo = null;
	private String subject = null;
	private String messageBody = null;
	private EmailAttachment[] attachments = null;

	public Email()
	{
	}

	public String getSentFrom()
	{
		return sentFrom;
	}

	public void setSentFrom( String value )
	{
		sentFrom = value;
	}

	public String[] getSendTo()
	{
		return sendTo;
	}

	public void setSendTo( String[] value )
	{
		sendTo = value;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject( String value )
	{
		subject = value;
	}

	public String getMessageBody()
	{
		return messageBody;
	}

	public void setMessageBody( String value )
	{
		messageBody = value;
	}

	public EmailAttachment[] getAttachments()
	{
		return attachments;
	}

	public void setAttachments( EmailAttachment[] value )
	{
		attachments = value;
	}
}
