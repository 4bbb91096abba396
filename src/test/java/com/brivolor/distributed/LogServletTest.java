/*
 * Runs LogServlet in two ways: deployed in an embedded Tomcat, and created directly with a
 * hand-made ServletConfig. A GreenMail SMTP server on a free port receives the mails. Each test
 * starts with an empty engine registry and a fresh XML directory, where writeEmailEngineSettings
 * stores the SMTP host and port that a named Email Engine reads. The servlet's work runs in the
 * background, so waitFor and waitForMails poll for up to 10 and 15 seconds before the assertions.
 * The tests cover mailing and archiving the access logs, keeping them after a failed send, and
 * refusing init when the Email Engine has no licence.
 */
package com.brivolor.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.email.EmailEngine;
import com.brivolor.email.EmailEngineInitializer;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.engine.XMLEngine;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.security.LicenseEngine;
import com.brivolor.security.LicenseEngineInitializer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LogServlet in an embedded Tomcat, mailing access logs to GreenMail.
 */
public class LogServletTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail smtp;

	@Before
	public void setUp() throws Exception
	{
		// Clearing the registry first means an engine left from an earlier test cannot be found by
		// name here.
		EngineRegistry.destroyAll();
		smtp = new GreenMail( ServerSetupTest.SMTP.dynamicPort() );
		smtp.start();
		// The Email Engine and its License Engine (a fresh demo) keep their settings here.
		XMLEngine.setXMLDirectory( tmp.newFolder( "xml" ).getAbsolutePath() );
	}

	@After
	public void tearDown()
	{
		// Stops every engine the test started, including those the servlet created by name, before
		// the mail server goes away.
		EngineRegistry.destroyAll();
		smtp.stop();
	}

	private void writeEmailEngineSettings( String name, int port ) throws Exception
	{
		// The settings are stored under the engine's name, so any Email Engine later created with
		// that name, by the servlet or by the test, reads this host and port.
		EmailEngineInitializer ei = new EmailEngineInitializer( name );
		ei.setSmtpHost( "127.0.0.1" );
		ei.setSmtpPort( port );
		XMLEngine.writeEngineInitializer( name, ei );
	}

	private static File write( File dir, String name, String text ) throws Exception
	{
		File f = new File( dir, name );
		FileUtility.write( f.getPath(), text.getBytes() );
		return f;
	}

	private static void waitFor( File f, boolean exists ) throws Exception
	{
		// Polls up to 200 times at 50 ms, about 10 seconds, until the file reaches the wanted
		// state; if it never does, the assertion names the path.
		for( int i = 0; i < 200 && f.exists() != exists; i++ )
		{
			Thread.sleep( 50 );
		}
		assertEquals( f.getPath(), exists, f.exists() );
	}

	/**
	 * This ServletConfig is backed by a Properties object, so LogServlet.init can be called
	 * without a container. Only the init parameters are available, because getServletContext
	 * returns null.
	 */
	private static ServletConfig config( final Properties params )
	{
		return new ServletConfig()
		{
			public String getServletName()
			{
				return "LogServlet";
			}

			public ServletContext getServletContext()
			{
				return null;
			}

			public String getInitParameter( String name )
			{
				return params.getProperty( name );
			}

			@SuppressWarnings( { "unchecked", "rawtypes" } )
			public Enumeration<String> getInitParameterNames()
			{
				// Properties keys are Objects, and the raw cast turns them into an Enumeration of
				// String; this holds because every key put here is a String.
				return (Enumeration) params.keys();
			}
		};
	}

	private MimeMessage[] waitForMails( int count ) throws Exception
	{
		// Polls up to 300 times at 50 ms, about 15 seconds, until at least count messages have
		// arrived. It returns whatever has arrived, so callers check the length themselves.
		for( int i = 0; i < 300 && smtp.getReceivedMessages().length < count; i++ )
		{
			Thread.sleep( 50 );
		}
		return smtp.getReceivedMessages();
	}

	/**
	 * Sends a GET, or a POST with the three-byte body a=b, and asserts that the reply body is
	 * empty. getInputStream throws for an error status, so reaching the return already implies a
	 * success code.
	 */
	private static int request( String url, String method ) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection) new URL( url ).openConnection();
		con.setRequestMethod( method );
		if( method.equals( "POST" ) )
		{
			con.setDoOutput( true );
			OutputStream os = con.getOutputStream();
			os.write( "a=b".getBytes() );
			os.close();
		}
		assertEquals( 0, ArrayUtility.inputStreamToByteArray( con.getInputStream() ).length );
		return con.getResponseCode();
	}

	@Test
	public void mailsAndArchivesTheAccessLogsInTomcatAndAnswersGetAndPost() throws Exception
	{
		writeEmailEngineSettings( "Email Engine", smtp.getSmtp().getPort() );
		File base = tmp.newFolder( "tomcat" );
		File logs = new File( base, "logs" );
		// The second name differs from the first only in letter case, the third file is empty and
		// the fourth has another prefix. The assertions below show that prefix matching ignores
		// case and that empty or other files are skipped.
		File first = write( logs, "localhost_access_log.2026-12-15.txt", "127.0.0.1 - - GET /a 200\n" );
		File second = write( logs, "LOCALHOST_ACCESS_LOG.2026-12-16.txt", "127.0.0.1 - - GET /b 404\n" );
		File empty = write( logs, "localhost_access_log.2026-12-14.txt", "" );
		File other = write( logs, "catalina.2026-12-16.log", "not an access log\n" );

		// web.xml: Email Engine, Email To logs@localhost, the logs under ${catalina.base}.
		Tomcat tomcat = LogServletContainer.start( base.getPath(), 0 );

		// Both logs travel in one mail: part 0 is the message text, and parts 1 and 2 are the
		// attachments.
		MimeMessage[] mails = waitForMails( 1 );
		assertEquals( 1, mails.length );
		MimeMessage m = mails[0];
		assertEquals( "Northwind Access Logs", m.getSubject() );
		assertEquals( "logs@sender.example", m.getFrom()[0].toString() );
		assertEquals( "logs@localhost", m.getAllRecipients()[0].toString() );
		MimeMultipart parts = (MimeMultipart) m.getContent();
		// Three parts: the text plus the two non-empty access logs.
		assertEquals( 3, parts.getCount() );
		assertTrue( ( (String) parts.getBodyPart( 0 ).getContent() ).startsWith( "Northwind access logs have been archived" ) );
		Properties attached = new Properties();
		for( int i = 1; i < 3; i++ )
		{
			BodyPart p = parts.getBodyPart( i );
			assertTrue( p.getContentType().startsWith( "text/plain" ) );
			// Attachments are keyed by file name, so the test does not depend on their order.
			attached.setProperty( p.getFileName(), (String) p.getContent() );
		}
		// Line endings can come back as CRLF after MIME transfer, so carriage returns are removed
		// before comparing.
		assertEquals( "127.0.0.1 - - GET /a 200\n", attached.getProperty( first.getName() ).replace( "\r", "" ) );
		assertEquals( "127.0.0.1 - - GET /b 404\n", attached.getProperty( second.getName() ).replace( "\r", "" ) );

		File archive = new File( logs, "archive" );
		// The moves into logs/archive can finish after the mail arrives, so they are polled for
		// instead of checked at once.
		waitFor( new File( archive, second.getName() ), true );
		waitFor( new File( archive, first.getName() ), true );
		assertFalse( first.exists() || second.exists() );
		// An empty log and other files are neither sent nor moved.
		assertTrue( empty.exists() && other.exists() );

		// The connector was started with port 0, so getLocalPort gives the port it actually bound.
		String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/log";
		assertEquals( 200, request( url, "GET" ) );
		assertEquals( 200, request( url, "POST" ) );
	}

	@Test
	public void aFailedSendKeepsTheLogsForTheNextPass() throws Exception
	{
		int closed;
		// Opening and then closing a socket on port 0 gives a port with nothing listening, so the
		// first sends fail to connect.
		ServerSocket s = new ServerSocket( 0 );
		closed = s.getLocalPort();
		s.close();
		// An engine already registered under the name is used; at first its SMTP port is closed.
		writeEmailEngineSettings( "Mail Out", closed );
		// This engine is created before the servlet, so the servlet finds it in the registry by
		// name; the test keeps a reference to change its SMTP port later.
		EmailEngine ee = new EmailEngine( "Mail Out" );
		File logs = tmp.newFolder( "logs" );
		File archive = new File( tmp.getRoot(), "archive" );
		File log = write( logs, "localhost_access_log.txt", "GET /c\n" );

		final Properties params = new Properties();
		params.setProperty( "Email Engine", "Mail Out" );
		params.setProperty( "Email To", "one@localhost,two@localhost" );
		params.setProperty( "Log Directory", logs.getPath() );
		params.setProperty( "Log Archive Directory", archive.getPath() );
		params.setProperty( "Poll Time", "300" );
		LogServlet servlet = new LogServlet();
		servlet.init( config( params ) );

		// While the SMTP port is closed every send fails, so the log stays where it is and no
		// archive folder is created.
		Thread.sleep( 700 );
		assertTrue( log.exists() );
		assertFalse( archive.exists() );

		( (EmailEngineInitializer) ee.getProperties() ).setSmtpPort( smtp.getSmtp().getPort() );
		// One message, delivered to each address of the comma list.
		assertEquals( 2, waitForMails( 2 ).length );
		// After the port change a send succeeds, and only after that is the log moved into the
		// archive.
		waitFor( new File( archive, log.getName() ), true );
		assertFalse( log.exists() );

		// Destroyed, the servlet stops polling and the JVM goes on: a later log stays where it is.
		servlet.destroy();
		// This file is written after destroy, so no pass runs to send or move it.
		File later = write( logs, "localhost_access_log.2.txt", "GET /d\n" );
		Thread.sleep( 700 );
		assertTrue( later.exists() );
	}

	@Test
	public void anEmailEngineWithoutALicenceKeepsTheServletOutOfService() throws Exception
	{
		// This licence record already shows DEMO_LICENSE_USES uses, which leaves no demo uses. The
		// Email Engine the servlet starts therefore has no valid licence, and init throws
		// ServletException.
		LicenseEngineInitializer lei = new LicenseEngineInitializer( "License Engine" );
		lei.setDemoLicenseUses( LicenseEngine.DEMO_LICENSE_USES );
		XMLEngine.writeEngineInitializer( "License Engine", lei );
		Properties params = new Properties();
		params.setProperty( "Email Engine", "Email Engine" );
		try
		{
			new LogServlet().init( config( params ) );
			fail( "the servlet started with an unlicensed Email Engine" );
		}
		catch( ServletException expected )
		{
			assertTrue( expected.getMessage().contains( "does not have a valid license" ) );
		}
	}
}
