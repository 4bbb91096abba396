package com.brivolor.distributed;

import com.brivolor.engine.XMLEngine;

import java.io.File;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.AccessLogValve;

/**
 * Short example: deploys src/main/webapp (LogServlet with its web.xml init parameters) in an embedded
 * Tomcat 9 whose base directory has a logs folder and an access log valve, as a stand-alone Tomcat has.
 * Arguments: [port (8080)] [base directory (target/tomcat)], which is also the XML directory of the
 * Email Engine's settings.
 */
public class LogServletContainer
{
	public static Tomcat start( String baseDir, int port ) throws LifecycleException
	{
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir( new File( baseDir ).getAbsolutePath() );
		tomcat.setPort( port );
		tomcat.getConnector();
		AccessLogValve valve = new AccessLogValve();
		valve.setPrefix( "localhost_access_log" );
		valve.setSuffix( ".txt" );
		valve.setPattern( "common" );
		tomcat.getHost().getPipeline().addValve( valve );
		tomcat.setAddDefaultWebXmlToWebapp( false );
		tomcat.addWebapp( "", new File( "src/main/webapp" ).getAbsolutePath() );
		tomcat.start();
		return tomcat;
	}

	public static void main( String[] args ) throws Exception
	{
		String baseDir = new File( args.length > 1 ? args[1] : "target/tomcat" ).getAbsolutePath();
		XMLEngine.setXMLDirectory( baseDir );
		Tomcat tomcat = start( baseDir, args.length > 0 ? Integer.parseInt( args[0] ) : 8080 );
		tomcat.getServer().await();
	}
}
