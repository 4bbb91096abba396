/*
 * Runs a background job that emails a log directory's access-log files and then archives them,
 * plus helpers that write a Serializable result back as an HTTP response body. init copies the
 * servlet's init parameters into Properties, resolves directories, a poll interval and an
 * EmailEngine, and starts the polling thread only when an engine was resolved. Each pass reads
 * every matching file, sends them all as attachments of one email, moves the sent files to the
 * archive directory and then sleeps. destroy interrupts that thread, which ends at its next sleep.
 * processRequest turns a Throwable, String or byte array into response bytes through
 * createDataStream.
 */
package com.brivolor.distributed;

import com.brivolor.data.StringValue;
import com.brivolor.email.Email;
import com.brivolor.email.EmailAttachment;
import com.brivolor.email.EmailEngine;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineRegistry;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.SerialUtility;
import com.brivolor.storage.StorageEngine;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class LogServlet extends HttpServlet
{
    /**
     * Static, so init runs one at a time across every instance of this servlet in the same class
     * loader.
     */
    private static final Object criticalSection = new Object();
    private StorageEngine se = null;
    /**
     * Polling thread created by init; destroy uses it to stop the job. It stays unstarted when no
     * email engine is configured.
     */
    private Thread td = null;
    
    static
    {
        Engine.log("Initializing LogServlet static block...");
    }

    public void init( ServletConfig config ) throws ServletException
    {
        synchronized(criticalSection)
        {
            try
            {
                // Called first so the container's config is stored before any parameter is read or
                // any failure is thrown.
                super.init(config);
                
                // Get all parameters from web.xml
                Properties props = new Properties();
                Enumeration keys = config.getInitParameterNames();
                String key = null;
                // Later duplicates cannot occur because init parameter names are unique. Missing
                // keys read back as null below, which selects the defaults.
                while(keys.hasMoreElements())
                {
                    key = (String)keys.nextElement();
                    props.setProperty(key,config.getInitParameter(key));
                }

                String eeName = props.getProperty( "Email Engine" );
                String emailTo = props.getProperty( "Email To" );
                final String finalDir;
				String dir = props.getProperty( "Log Directory" );
				if ( dir == null ) 
				{
					dir = "c:\\tomcat\\logs";
				}
				finalDir = dir;
				
				final String finalArchiveDir;
				String archiveDir = props.getProperty( "Log Archive Directory" );
				if ( archiveDir == null ) 
				{
					archiveDir = "c:\\tomcat\\logs\\archive";
				}
				finalArchiveDir = archiveDir;

                // Milliseconds, as passed to Thread.sleep. For example, "60000" polls every
                // minute, while "0", "-5" or "abc" keep the one-hour default.
                long pollTime = 3600000;      // 1 hour default
                String pt = props.getProperty( "Poll Time" );
                if ( pt != null && pt.length() > 0 ) 
                {
                	try
                	{
                		pollTime = (new Long(pt)).longValue();
                		// A parsed value that is zero or negative is replaced so that the sleep
                		// below always receives a positive interval.
                		if ( pollTime <= 0 ) 
                		{
                			pollTime = 3600000;
                		}
                	}
                	catch ( Throwable t) {}
                }


                EmailEngine ee = null;
                
                // A registered engine of this name is reused; otherwise a new one is built from
                // the name. A missing or empty name leaves ee null, so the thread is never
                // started.
                if( eeName != null && eeName.length() > 0 )
                {
                	ee = (EmailEngine)EngineRegistry.getEngine( eeName );
                	if( ee == null )
                	{
                    	ee = new EmailEngine( eeName );
                	}
                }
                
                // Copied into final locals because the anonymous Thread subclass can only capture
                // effectively final values.
                final EmailEngine finalEe = ee;
                final long finalPollTime = pollTime;

                Engine.log( "Log Servlet set to poll '" + finalDir + "' and using Email Engine '" + eeName + "'" );
                td = new Thread() 
                {
                	public void run()
                	{
                		// Each exception inside a pass is logged and the loop continues, so one
                		// bad pass does not stop later polls.
                		while ( true )
                		{
		                	try
		                	{
				                // A null result, for example from a missing directory, skips the
				                // pass and the loop goes straight to sleep.
				                File[] fs = FileUtility.getFiles( finalDir );
				                if ( fs != null ) 
				                {
									ArrayList files = new ArrayList();
									ArrayList fileNames = new ArrayList();
					                boolean send = false;
				                	for ( int i = 0; i < fs.length; i++ ) 
				                	{
										if ( fs[i] != null )
										{
											String fn = fs[i].getName();
											// Case-insensitive substring match, so
											// "Localhost_Access_Log.2.txt" qualifies. Other files
											// in the directory are left untouched.
											if ( fn != null && fn.toLowerCase().indexOf( "localhost_access_log" ) >= 0 ) 
											{
												Engine.log( "Log Servlet processing " + fn + "." );
								              	try
								               	{
                                                    EmailAttachment ea = new EmailAttachment();
                                                    byte[] bs = FileUtility.read( fs[i] );
                                                    // Empty or unreadable files are skipped and are not
                                                    // moved, so they are checked again on the next pass.
                                                    if ( bs != null && bs.length > 0 )
                                                    {
                                                        ea.setBytes( bs );
                                                    	ea.setMimeType( "text/plain" );
                                                    	ea.setName( fs[i].getName() );
                                                    	files.add( ea );
	                                                    // The File is kept alongside its attachment so that
	                                                    // only files that were actually attached are
	                                                    // archived after the send.
	                                                    fileNames.add( fs[i] );
	                                                    send = true;
                                                    }
                                               	}
                                               	catch ( Throwable t ) {}
											}
										}
									}
									if ( send ) 
									{
										Email email = new Email();
										email.setSentFrom( "logs@sender.example" );
										String[] et = null;
										// Recipients are a comma-separated list. With no "Email
										// To" parameter, et stays null and null is passed to
										// setSendTo.
										if ( emailTo != null && emailTo.length() > 0 ) 
										{
											et = StringValue.splitIntoSubstrings( emailTo, "," );
										}
										if ( et != null ) 
										{
											for ( int j = 0; j < et.length; j++ ) 
											{
												Engine.log( "Sending email to " + et[j] + "..." );
											}
										}
										email.setSendTo( et );
										email.setSubject( "Northwind Access Logs" );
										email.setMessageBody( "Northwind access logs have been archived and the logs have been attached to this email." );
										EmailAttachment[] eas = (EmailAttachment[])files.toArray(new EmailAttachment[0]);
										email.setAttachments( eas );
										// Runs before any file is moved. If sending throws, the
										// outer catch logs the error and the files stay in place
										// for the next poll.
										finalEe.sendEmail( email );
										Engine.log( "Email to " + Arrays.toString( et ) + "." );
										for ( int i = 0; i < fileNames.size(); i++ ) 
										{
                                            File f = (File)fileNames.get(i);
		                                	try
		                                	{
												// The archive path keeps the original file name.
												// Each move has its own try, so one failed move does
												// not stop the rest.
												String destFile = finalArchiveDir + File.separator + f.getName();
		                                		FileUtility.move( f, destFile );
												Engine.log( f.getCanonicalPath() + " was moved to " + destFile + "." );
		                                	}
		                                	catch ( Throwable tt ) 
		                                	{
		                                		Engine.log( tt );
		                                	}
										}
									}
				                }
                            }
                            catch ( Throwable t )
                            {
                                Engine.log( t );
                            }
							try
							{
								// When destroy interrupts the thread, sleep throws, either at once
								// if the flag was set during a pass or mid-wait. The catch then
								// returns and the thread ends.
								Thread.sleep( finalPollTime );
							}
							catch ( Throwable t ) 
							{
								return;
							}
                		}
                	}
                };
                
                // The thread calls sendEmail on finalEe, so it runs only when an engine exists.
                if ( finalEe != null ) 
                {
                	td.start();
                }
            }
            catch (Throwable ex)
            {
                Engine.log(ex);
                // Wrapping the failure lets the servlet container see that init failed instead of
                // continuing with a half-configured servlet.
                throw new ServletException( ex.getMessage(), ex );
            }
        }
    }

   	/**
   	 * Requests only produce the two log lines; nothing is written to the response, so the
   	 * container's default empty response is sent.
   	 */
   	public void doGet( HttpServletRequest req, HttpServletResponse res) throws ServletException
   	{
        Engine.log("Processing LogServlet Get...");
        Engine.log("Finished processing LogServlet Get...");
	}

   	public void doPost( HttpServletRequest req, HttpServletResponse res) throws ServletException
   	{
        Engine.log("Processing LogServlet Post...");
        Engine.log("Finished processing LogServlet Post...");
	}

    /**
     * Logs the names and values of all request headers, for debugging.
     */
    private void logRequestHeaders( HttpServletRequest req )
    {
        Enumeration namesEnum = req.getHeaderNames();

        StringBuffer sb = new StringBuffer();
        sb.append( "Headers Found:\n" );

        while( namesEnum.hasMoreElements() )
        {
            // Each header becomes one line, with all of its values quoted, for example
            // "HeaderName: 'Accept' Values: - 'text/html' ".
            String name = (String)namesEnum.nextElement();
            Enumeration headerEnum = req.getHeaders( name );
            sb.append( "HeaderName: '" );
            sb.append( name );
            sb.append( "' Values: " );
            while( headerEnum.hasMoreElements() )
            {
                sb.append( "- '" );
                sb.append( (String)headerEnum.nextElement() );
                sb.append( "' ");
            }
            sb.append( "\n" );
        }
        Engine.log( sb.toString() );
    }

    private void processRequest( HttpServletRequest req, HttpServletResponse res) throws ServletException
    {
        ServletOutputStream sos = null;
        BufferedOutputStream bos = null;
        byte[] bytes = null;
        Serializable response = null;
        // Decides the output format in the finally block: serialized Java bytes when true, or text
        // and raw bytes through createDataStream when false.
        boolean javaRequest = true;
        Serializable[] parameters = null;

        try
        {
            try
            {
				String[] names = null;
                String queryString = req.getQueryString();

                Engine.log( "RegisterServlet query String: '" + queryString + "'" );

                // Both branches set javaRequest to false and collect the parameter names, so the
                // request body is not read and the response goes through the non-Java path.
                if( queryString != null )
                {
                    javaRequest = false;

					names = getParameterNames( req );
				}
                else
                {
                    javaRequest = false;

                    names = getParameterNames( req );
                }
                    
                if( javaRequest )
                {
                    bytes = ArrayUtility.inputStreamToByteArray( req.getInputStream() );

                    Object obj = null;
                    try
                    {
                        obj = SerialUtility.deserialize( bytes );
                    }
                    catch( Throwable t )
                    {
                        // A failed deserialization becomes the reply text sent back to the caller
                        // instead of an exception.
                        response = "RegisterServlet requires serialized Java objects for communication.";
                    }
                }
            }
            catch( Throwable ex )
            {
                Engine.log( ex );
                // The exception itself becomes the response, so the caller receives its stack
                // trace rather than an error status.
                response = ex;
            }
        }
        finally
        {
            // The finally block runs even after the inner catches, so a reply with status 200 is
            // attempted for every request.
            if( javaRequest )
            {
                res.setStatus( HttpServletResponse.SC_OK );

                try
                {
                    sos = res.getOutputStream();
                    bos = new BufferedOutputStream( sos );

                    bytes = SerialUtility.serialize( response );

                    if( bytes != null )
                    {
                        bos.write( bytes, 0, bytes.length );
                        bos.flush();
                    }
                }
                catch( Throwable t )
                {
                    Engine.log( t );
                    throw new ServletException( t.getMessage(), t );
                }

                try
                {
                    // Each stream is closed in its own try so that a failing close of the buffer
                    // still lets the underlying stream close.
                    if( bos != null )
                    {
                        bos.close();
                    }
                }
                catch( Throwable t ) { }

                try
                {
                    if( sos != null )
                    {
                        sos.close();
                    }
                }
                catch( Throwable t ) { }
            }
            else
            {
                res.setStatus( HttpServletResponse.SC_OK );
                try
                {
                    if( response != null )
                    {
                        // Content type and length headers are set inside createDataStream before
                        // the output stream is opened. A null response writes an empty body.
                        bytes = createDataStream( res, response );
                    }
                    sos = res.getOutputStream();
                    bos = new BufferedOutputStream( sos );

                    if( bytes != null )
                    {
                        bos.write( bytes, 0, bytes.length );
                        bos.flush();
                    }
                }
                catch( Throwable t )
                {
                    Engine.log( "Error when attempting to send results back to caller:" );
                    Engine.log( t );
                    throw new ServletException( t.getMessage(), t );
                }

                try
                {
                    if( bos != null )
                    {
                        bos.close();
                    }
                }
                catch( Throwable t ) { }

                try
                {
                    if( sos != null )
                    {
                        sos.close();
                    }
                }
                catch( Throwable t ) { }
            }
        }
    }

    private byte[] throwableDataStream( HttpServletResponse res, Throwable value )
    {
        byte[] bytes = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream( bos );
        // The stack trace is rendered through a PrintStream into memory using the platform's
        // default charset. The byte count becomes the Content-Length.
        value.printStackTrace( ps );
        bytes = bos.toByteArray();
        res.setContentType( "text/plain" );
        if( bytes != null )
        {
            res.setContentLength( bytes.length );
        }
        return bytes;
    }

    private byte[] getByteDataStream( HttpServletResponse res, byte[] value )
    {
        // Passes a null MIME type, so the bytes are returned with no content headers set.
        return getByteDataStream( res, value, null );
    }

    private byte[] getByteDataStream( HttpServletResponse res, byte[] value, String mimeType )
    {
        byte[] bytes = null;
        bytes = value;
        try
        {
            // Headers are set only when a MIME type is given. Errors from the response while
            // setting them are ignored and the bytes are still returned.
            if( mimeType != null )
            {
                res.setContentType( mimeType );
                if( bytes != null )
                {
                    res.setContentLength( bytes.length );
                }
            }
        }
        catch( Throwable ie ) { }

        return bytes;
    }

    private byte[] createDataStream( HttpServletResponse res, Serializable result ) throws DataResourceException
    {
        byte[] bytes = null;

        // Any other Serializable type falls through and returns null, so processRequest writes no
        // body for it.
        if( result instanceof Throwable )
        {
            bytes = throwableDataStream( res, (Throwable)result );
        }
        else if( result instanceof String )
        {
            // String.getBytes uses the platform default charset, so the Content-Length counts
            // encoded bytes rather than characters.
            bytes = getByteDataStream( res, ((String)result).getBytes(), "text/plain" );
        }
        else if( result instanceof byte[] )
        {
            bytes = getByteDataStream( res, (byte[])result );
        }
        return bytes;
    }

    private String[] getParameterNames( HttpServletRequest req )
    {
        Enumeration en = req.getParameterNames();
		// Starts with an empty array, so a request with no parameters, or a null enumeration,
		// yields length zero rather than null.
		String[] result = new String[0];

		if ( en != null )
		{
			while ( en.hasMoreElements() )
			{
				// The array is resized before each element and the name is stored in its last
				// slot. A null element leaves that slot unset.
				result = (String[])ArrayUtility.incrementArraySize( result );
				Object obj = en.nextElement();
				if ( obj != null )
				{
					result[result.length - 1] = obj.toString();
				}
			}
		}
		return result;
    }

    private String[] getParameterValues( HttpServletRequest req, String parameterName )
    {
        // Delegates straight to the request, which returns null for a missing parameter name.
        return req.getParameterValues( parameterName );
    }

    private String getParameterValue( HttpServletRequest req, String parameterName )
    {
        return req.getParameter( parameterName );
    }

	public void destroy()
	{
		super.destroy();
		// A null td means init failed before creating the thread; interrupting an unstarted thread
		// has no effect.
		if ( td != null )
		{
			td.interrupt();
		}
	}

}
