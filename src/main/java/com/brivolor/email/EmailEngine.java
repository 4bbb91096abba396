/*
 * Sends Email beans by SMTP using EmailEngineInitializer settings, which
 * getDefaultEngineInitializer supplies under the engine's name. Each sendEmail call reads the
 * current settings, builds a multipart message with the body first and the attachments after it,
 * sends it, and turns mail errors into DataResourceException.
 */
package com.brivolor.email;

import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends Email messages with their attachments through the SMTP server named in its settings.
 */
public class EmailEngine extends Engine
{
	public EmailEngine( String name ) throws InitializeException
	{
		super( name );
	}

	protected void initializeCallback() throws InitializeException
	{
	}

	protected EngineInitializer getDefaultEngineInitializer( String name ) throws InitializeException
	{
		return new EmailEngineInitializer( name );
	}

	/**
	 * Sends one message: the body as its first part, then each attachment under its own name and
	 * MIME type. The From address is the Email's sender, else the sender in the settings.
	 */
	public void sendEmail( Email email ) throws DataResourceException
	{
		// The settings must be an EmailEngineInitializer, as the default ones are; any other type
		// throws ClassCastException here.
		EmailEngineInitializer ei = (EmailEngineInitializer) getProperties();
		// A fresh Session is built from host and port on every call, so changed settings apply to
		// the next send.
		Properties props = new Properties();
		props.setProperty( "mail.smtp.host", ei.getSmtpHost() );
		props.setProperty( "mail.smtp.port", String.valueOf( ei.getSmtpPort() ) );
		try
		{
			MimeMessage message = new MimeMessage( Session.getInstance( props ) );
			String from = email.getSentFrom();
			if( from == null )
			{
				from = ei.getSender();
			}
			// With no sender in either place, From is left unset.
			if( from != null )
			{
				message.setFrom( new InternetAddress( from ) );
			}
			String[] to = email.getSendTo();
			for( int i = 0; to != null && i < to.length; i++ )
			{
				message.addRecipient( Message.RecipientType.TO, new InternetAddress( to[i].trim() ) );
			}
			message.setSubject( email.getSubject() );
			MimeMultipart parts = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			// A null body becomes empty text, so the body is always the first part.
			body.setText( email.getMessageBody() == null ? "" : email.getMessageBody() );
			parts.addBodyPart( body );
			EmailAttachment[] eas = email.getAttachments();
			for( int i = 0; eas != null && i < eas.length; i++ )
			{
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler( new DataHandler( new ByteArrayDataSource( eas[i].getBytes(), eas[i].getMimeType() ) ) );
				part.setFileName( eas[i].getName() );
				parts.addBodyPart( part );
			}
			message.setContent( parts );
			Transport.send( message );
		}
		catch( MessagingException me )
		{
			// Every mail failure surfaces as one DataResourceException naming the server and port,
			// with the original exception as its cause.
			throw new DataResourceException( "Unable to send the email through " + ei.getSmtpHost() + ":" + ei.getSmtpPort() + ": " + me.getMessage(), me );
		}
	}
}
