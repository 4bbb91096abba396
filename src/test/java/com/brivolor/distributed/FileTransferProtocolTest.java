package com.brivolor.distributed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.engine.XMLEngine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileTransferProtocol against an Apache FtpServer on loopback, and the encrypted password of
 * FileTransferProtocolEngineInitializer.
 */
public class FileTransferProtocolTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer server;
	private File home;
	private String base;

	@Before
	public void startServer() throws Exception
	{
		home = tmp.newFolder( "ftp" );
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setFile( tmp.newFile( "users.properties" ) );
		UserManager um = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName( "tester" );
		user.setPassword( "secret" );
		user.setHomeDirectory( home.getAbsolutePath() );
		user.setAuthorities( Collections.singletonList( new WritePermission() ) );
		um.save( user );
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress( "127.0.0.1" );
		lf.setPort( 0 );
		FtpServerFactory sf = new FtpServerFactory();
		sf.addListener( "default", lf.createListener() );
		sf.setUserManager( um );
		server = sf.createServer();
		server.start();
		base = "ftp://tester:secret@127.0.0.1:" + sf.getListener( "default" ).getPort() + "/";
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	@Test
	public void sendsAndReceivesAFileAndAnObjectThroughAnFtpUrl() throws Exception
	{
		// More than two 32767-byte chunks each way.
		byte[] data = new byte[70000];
		for( int i = 0; i < data.length; i++ )
		{
			data[i] = (byte) ( i * 31 );
		}
		FileTransferProtocol file = new FileTransferProtocol( "logs", base + "data.bin" );
		file.sendFile( data );
		// The file is stored as its raw bytes, not Java-serialized.
		assertArrayEquals( data, FileUtility.read( new File( home, "data.bin" ) ) );
		assertArrayEquals( data, file.receiveFile() );

		ArrayList<String> list = new ArrayList<String>( Arrays.asList( "one", "two" ) );
		FileTransferProtocol object = new FileTransferProtocol( "logs", base + "object.ser" );
		object.sendObject( list );
		assertEquals( list, object.receiveObject() );

		new FileTransferProtocol( "logs", base + "text.txt" ).sendFile( "plain text" );
		assertEquals( "plain text", new String( FileUtility.read( new File( home, "text.txt" ) ) ) );
	}

	@Test
	public void missingAndEmptyRemoteFiles() throws Exception
	{
		FileTransferProtocol missing = new FileTransferProtocol( "logs", base + "missing.bin" );
		assertEquals( -1, missing.getAvailableSize() );
		try
		{
			missing.receiveFile();
			fail( "a missing file was received" );
		}
		catch( DataResourceException expected )
		{
		}
		// An empty remote file holds no bytes, so receiveFile refuses it.
		assertTrue( new File( home, "empty.bin" ).createNewFile() );
		try
		{
			new FileTransferProtocol( "logs", base + "empty.bin" ).receiveFile();
			fail( "an empty file was received" );
		}
		catch( DataResourceException expected )
		{
			assertEquals( "The received data is not a byte array.", expected.getMessage() );
		}
		// Bytes that are not a serialized object are received as null.
		FileUtility.write( new File( home, "raw.bin" ).getPath(), "raw".getBytes() );
		assertNull( new FileTransferProtocol( "logs", base + "raw.bin" ).receiveObject() );
	}

	@Test
	public void initializerKeepsItsPasswordEncryptedInItsXml() throws Exception
	{
		XMLEngine.setXMLDirectory( tmp.newFolder( "xml" ).getAbsolutePath() );
		FileTransferProtocolEngineInitializer fi = new FileTransferProtocolEngineInitializer( "FTP Engine" );
		// A new password is stored encrypted from its first setting on.
		fi.setPassword( "ftp-pass-1" );
		assertEquals( "ftp-pass-1", fi.getPassword() );
		XMLEngine.writeEngineInitializer( "FTP Engine", fi );
		String xml = new String( FileUtility.read( XMLEngine.getXMLDirectory() + File.separator + "FTP Engine.xml" ) );
		assertFalse( xml.contains( "ftp-pass-1" ) );
		FileTransferProtocolEngineInitializer back = (FileTransferProtocolEngineInitializer) XMLEngine.getEngineInitializerFromXML( "FTP Engine" );
		assertEquals( "ftp-pass-1", back.getPassword() );
		// A value that is not a Base64 object is given back unchanged.
		assertEquals( "not base64!", FileTransferProtocolEngineInitializer.getDecryptedPassword( "not base64!" ) );
	}
}
