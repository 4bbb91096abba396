/*
 * Installs a bundled application on macOS and, when a system folder cannot be written, relaunches
 * itself under sudo to finish the job. main copies a bundled home page and license into the
 * install folder and a launch-agent plist into /Library/LaunchAgents. It then extracts the
 * application zip and the user manual there and makes the tree executable. The chmod overloads run
 * any console program through ConsoleProcessExecutor and poll the text captured by its
 * ConsoleProcessPanel. When that text shows a "password:" prompt, they ask for the password in a
 * modal dialog and write it to the process's stdin. getFolderPath finds system folders through
 * reflection, so no platform class is needed at compile time.
 */
package com.brivolor.installer.storage;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.CompressionUtility;
import com.brivolor.io.ConsoleProcessExecutor;
import com.brivolor.io.ConsoleProcessPanel;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

public final class MacOSXFileSyncInstaller {
	
	/**
	 * Any Throwable from the steps below reaches the outer handler, which logs it, shows an error
	 * dialog and exits with status 0. Only the plist write, the sudo -v checks, the cleanup block
	 * and the final chmod have handlers of their own.
	 */
	public static void main( String[] args ) {
		
		try
		{
			String appName = null;
			String appFolder = null;
			byte[] bytesValue = null;
			String installDir = null;
			String launchAgentsDir = null;
			// Set when -ranAsSudo is present, which marks the relaunched run. It suppresses the
			// opening dialog and makes a failed plist write fatal instead of relaunching again.
			boolean ranAsSudo = false;
			String parms = "";

			if ( args != null && args.length > 0 )
			{
				for ( int i = 0; i < args.length; i++ )
				{
					if ( i > 0 )
					{
						parms += " ";
					}
					parms += args[ i ];

					// The flag is removed so that args[0] below is the optional zip path; stepping
					// i back rechecks the element that shifted into slot i. For example,
					// {"-ranAsSudo", "/tmp/a.zip"} leaves {"/tmp/a.zip"}.
					if ( args[ i ].equalsIgnoreCase( "-ranAsSudo" ) )
					{
						ranAsSudo = true;
						args = ( String[] ) ArrayUtility.removeFromArray( args, i );
						i--;
					}
				}
			}
			
			ResourceReader reader = null;

			// A first argument left after the flag is removed replaces the bundled zip resource as
			// the application archive.
			if ( args != null && args.length > 0 )
			{
				reader = new ResourceReader( args[0] );
			}
			else
			{
				reader = new ResourceReader( "/native/macosx/filesync/es_file_sync.zip" );
			}
			
			ResourceReader manualReader = new ResourceReader( "/native/macosx/filesync/user_manual.zip" );
			ResourceReader htmlReader = new ResourceReader( "/native/macosx/filesync/brivolor_software_homepage.html" );
			ResourceReader licReader = new ResourceReader( "/native/macosx/filesync/license.txt" );
			ResourceReader propReader = new ResourceReader( "/native/macosx/filesync/com.brivolor.storage.FileSystemStorageSyncEngine.plist" );

			if ( ! ranAsSudo )
			{
				GUIEngine.showMessageDialog( "ES File Sync will now install." , "ES File Sync Installer" , null , 300 , 100 , true );
			}

			// Check the system here first.

			appName = "ES File Sync.app";

			appFolder = getApplicationFolderPath();
			
			// Any folder other than /Applications (compared case-insensitively) is still used,
			// with only a warning. A null lookup falls back to /Applications, and the warning is
			// shown in that case too.
			if ( appFolder == null || ! appFolder.equalsIgnoreCase( "/Applications" ) )
			{
				if ( appFolder == null )
				{
					appFolder = "/Applications";
				}
				GUIEngine.showMessageDialog( "Warning: The application path for the installer requires '/Applications'.  Create a symbolic link to the '" + appFolder + "' path to assure" +
							" the product will work correctly." , "ES File Sync Installer" , 300 , 100 );
			}

			// For example, "/Applications" plus the fixed folder name; the html, license,
			// application and manual all end up under this folder.
			installDir = appFolder + File.separator + "ES File Sync";

			// Fixes where the zip and manual copies below are written, each to a fresh file (the
			// folder is shared), e.g. "/private/tmp/es_file_sync123.zip".
			FileUtility.setTempDirectory( "/private/tmp" );

			// The html and license writes have no handler of their own, so a permission failure
			// here goes to the outer handler and does not trigger the sudo relaunch used for the
			// plist.
			String fname1 = installDir + File.separator + "brivolor_software_homepage.html";
			bytesValue = htmlReader.getBytes();
			FileUtility.write( fname1 , bytesValue );
			bytesValue = null;
			
			String fname2 = installDir + File.separator + "license.txt";
			bytesValue = licReader.getBytes();
			FileUtility.write( fname2 , bytesValue );
			bytesValue = null;
			
			launchAgentsDir = "/Library/LaunchAgents";
			String fname3 = launchAgentsDir + File.separator + "com.brivolor.storage.FileSystemStorageSyncEngine.plist";
			bytesValue = propReader.getBytes();
			try
			{
				// This is the only write whose failure leads to the relaunch under sudo.
				FileUtility.write( fname3 , bytesValue );
			}
			catch ( Exception e )
			{
				if ( ! ranAsSudo )
				{
					// Without write access, restart the installer through sudo, with its arguments.
					runWithJavaAsSudo( args , true );
					// The relaunched process performs the install, so this run ends here without
					// the completion dialog.
					return;
				}
				else
				{
					// Already running under sudo, a second failure is not retried and goes to the
					// outer handler.
					throw e;
				}
			}
			bytesValue = null;

			// sudo -v refreshes sudo's cached credentials and may prompt for a password, which the
			// two-argument chmod answers through a dialog. Any failure is only logged and the
			// install continues.
			String[] validateParms = {
									"-v"
									};

			try
			{
				chmod(
						"sudo",
						validateParms
						);
			}
			catch ( Throwable t )
			{
				Engine.log( t );
			}

			// All html, lic and props file writing is complete.  Write the zip file.

			String strZipFilePath = null;

			// Each createTempFile call creates a new, uniquely named file in the temp folder set
			// above, so the two archives never overwrite each other.
			strZipFilePath = File.createTempFile( "es_file_sync" , ".zip" , new File( FileUtility.getTempDirectory() ) ).getPath();
			bytesValue = reader.getBytes();
			FileUtility.write( strZipFilePath , bytesValue );
			bytesValue = null;

			String manualPath = null;

			manualPath = File.createTempFile( "user_manual" , ".zip" , new File( FileUtility.getTempDirectory() ) ).getPath();
			bytesValue = manualReader.getBytes();
			FileUtility.write( manualPath , bytesValue );
			bytesValue = null;

			// Unzip the ES zip here.

			try
			{
				// Only an IOException from extraction is wrapped with the archive path. It is
				// fatal, and the temp zip then stays on disk because the delete below is never
				// reached.
				CompressionUtility.unzipFile( strZipFilePath , installDir );
			}
			catch ( IOException ioe )
			{
				throw new DataResourceException( "An error occurred while trying to unzip '" + strZipFilePath + "': " + ioe.getMessage() , ioe );
			}

			// The same non-fatal credential refresh is repeated after each long step, and each
			// call stands alone.
			try
			{
				chmod(
						"sudo",
						validateParms
						);
			}
			catch ( Throwable t )
			{
				Engine.log( t );
			}

			try
			{
				// Deleting the temp zip, expanding the manual and deleting the manual's temp copy
				// share one handler, so an exception in one step skips the later steps and is only
				// logged.
				File zipTemp = new File( strZipFilePath );
				zipTemp.delete();
				// The user manual is expanded beside the app, then removed too.
				CompressionUtility.unzipFile( manualPath , installDir );
				new File( manualPath ).delete();
			}
			catch ( Throwable t )
			{
				Engine.log( t );
			}

			try
			{
				chmod(
						"sudo",
						validateParms
						);
			}
			catch ( Throwable t )
			{
				Engine.log( t );
			}

			String[] chmodParms = null;
			byte[] programBytes = null;

			try
			{
				chmod(
						"sudo",
						validateParms
						);
			}
			catch ( Throwable t )
			{
				Engine.log( t );
			}

			// chmod -v -R -L 755 works verbosely and recursively, follows symbolic links, and
			// gives the owner read/write/execute and everyone else read/execute, so the extracted
			// files become executable.
			chmodParms = new String[ 5 ];

			chmodParms[ 0 ] = "-v";
			chmodParms[ 1 ] = "-R";
			chmodParms[ 2 ] = "-L";
			chmodParms[ 3 ] = "755";
			// With the trailing separator, the target reads like "/Applications/<folder>/".
			chmodParms[ 4 ] = installDir + File.separator;

			try
			{
				// This chmod runs without sudo, with the rights of this JVM, which in the
				// relaunched run is the one started by sudo.
				ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(

						"chmod" ,        // Name of console program to execute.
						chmodParms           // Array of params to pass to console program.
						);

				cpe.setWriteToStandardStream( true );

				// Render any console program output to our console process panel.

				ConsoleProcessPanel cpp = new ConsoleProcessPanel( cpe );

				cpe.addConsoleProcessListener( cpp );

				// Start the execution process.

				cpe.start();

				// Polls every 100 ms until the panel reports that the chmod process has finished.
				while ( ! cpp.isFinished() )
				{
					Thread.sleep( 100 );
				}
			}
			catch ( Throwable t )
			{
				Engine.log( t );
			}

			GUIEngine.showMessageDialog( "Installation is complete!" , "ES File Sync Installer" , null , 300 , 100 , true );
			// System.exit ends the JVM, which the Swing dialogs shown earlier could otherwise keep
			// running.
			System.exit( 0 );
		}
		catch ( Throwable t )
		{
			Engine.log( t );
			GUIEngine.showFriendlyErrorDialog( t , "ES File Sync Installer" );
			System.exit( 0 );
		}
	}

	/**
	 * Relaunches this class under sudo. It looks for either jar name first relative to the current
	 * directory, then in the working directory. If none exists, the last candidate path is used
	 * anyway. sudo -S reads the password from stdin, which chmod supplies. apple.awt.UIElement
	 * keeps the relaunched JVM out of the Dock, and -ranAsSudo marks the second run, which gets
	 * addParms after it.
	 */
	private static void runWithJavaAsSudo(
											String[] addParms ,
											boolean restart

											) throws IOException, DataResourceException {
		String jarPath = "es_macosx_filesync.jar";
		if ( ! FileUtility.exists( jarPath ) )
		{
			jarPath = "es_macosx_filesync_background.jar";
		}
		if ( ! FileUtility.exists( jarPath ) )
		{
			String wDir = FileUtility.getWorkingDirectory();
			if ( wDir != null && wDir.length() > 0 )
			{
				jarPath = wDir + File.separator + "es_macosx_filesync.jar";
				if ( ! FileUtility.exists( jarPath ) )
				{
					jarPath = wDir + File.separator + "es_macosx_filesync_background.jar";
					if ( ! FileUtility.exists( jarPath ) )
					{
					}
				}
			}
		}

		// The relaunched command reads like: sudo -S java -cp <jar> -Dapple.awt.UIElement=true
		// <this class> -ranAsSudo /tmp/a.zip.
		String[] sudoParms = {
				"-S" ,
				"java" ,
				"-cp" ,
				jarPath,
				"-Dapple.awt.UIElement=true" ,
				"com.brivolor.installer.storage.MacOSXFileSyncInstaller" ,
				"-ranAsSudo"
				};
		sudoParms = ( String[] ) ArrayUtility.appendToArray( sudoParms , addParms );

		// The joined command line is only printed for diagnosis; the array is what actually gets
		// executed.
		String parms = "";

		for ( int i = 0; i < sudoParms.length; i++ )
		{
			if ( i > 0 )
			{
				parms += " ";
			}
			parms += sudoParms[ i ];
		}

		System.out.println( "Executing with Java as Sudo: " + parms );

		// sudoCheck is true, so password prompts, a missing tty and an unknown user are handled
		// while the relaunched installer runs. This call returns when that run ends or when a
		// missing tty is reported.
		chmod(
				"sudo",
				sudoParms,
				true , 
				true ,
				true,
				restart
				);
	}

	/**
	 * Starts the program, then loops. When sudoCheck is set, it scans the captured output for
	 * known sudo messages and the password prompt, and it returns once the panel reports that the
	 * process has finished. A null parameters array does nothing, a null program throws
	 * DataResourceException, and any other failure is wrapped in one.
	 */
	public static void chmod(
								String program ,
								final String[] parameters ,
								boolean sudoCheck ,
								final boolean runningAsSudo ,
								boolean runningWithJava ,
								boolean restart
		) throws DataResourceException {
		try
		{
			if ( parameters != null )
			{
				if ( program != null )
				{
					String console = null;
					String pwd = null;

					// Populate the parameters needed to create a console process executor.

					ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(

							program ,     // Name of console program to execute.
							parameters    // Array of params to pass to console program.
							
							);

					cpe.setWriteToStandardStream( true );

					// Render any console program output to our console process panel.

					ConsoleProcessPanel cpp = new ConsoleProcessPanel( cpe );

					cpe.addConsoleProcessListener( cpp );

					// Start the execution process.

					cpe.start();

					while ( true )
					{
						if ( sudoCheck )
						{
							String strPass = "password:";

							do
							{
								// The whole accumulated panel text is checked on each 10 ms poll,
								// so earlier output keeps matching until setText clears it.
								console = cpp.getText();

								if ( console != null && console.length() > 0 )
								{
									if ( console.toLowerCase().indexOf( "no tty present" ) >= 0 )
									{
										final String msg = "Please install a JDK and make sure the JAR file is opened with that version of Java.";

										GUIEngine.showErrorDialog( msg );

										return;
									}
									else if ( console.toLowerCase().indexOf( "unknown uid" ) >= 0 )
									{
										String msg = "There is a problem with the current user logged in.  Please try rebooting and then launching" +
														" the installer again.";

										GUIEngine.showErrorDialog( msg );

										// Exit status 2 ends the whole installer here, not just
										// this call.
										System.exit( 2 );
									}
									else if ( console.toLowerCase().indexOf( strPass ) >= 0 )
									{
										JPanel panel = new JPanel();
										panel.setLayout( new BorderLayout() );
										JLabel label = new JLabel( "Password:           " );
										panel.add( BorderLayout.WEST , label );
										JPasswordField pwdField = new JPasswordField();
										pwdField.setColumns( 20 );
										panel.add( BorderLayout.EAST , pwdField );
										JScrollPane scrollPane = new JScrollPane( panel );
										JOptionPane pane = new JOptionPane();
										String[] options = {
															"Ok"
											};
										pane.setOptions( options );
										if ( options.length > 0 && options[ 0 ] != null )
										{
											pane.setInitialValue( options[ 0 ] );
										}
										pane.setMessage( scrollPane );
										String title = "Please Authenticate To Continue Install";
										JDialog dlg = pane.createDialog( panel , title );
										dlg.setModal( true );
										dlg.setVisible( true );
										// The modal dialog blocks until it is closed.
										Object val = pane.getValue();
										dlg.dispose();
										// pwd is set only when Ok was chosen. If the dialog is
										// closed instead, pwd stays null and the prompt text
										// remains, so the next pass shows the dialog again.
										if ( val != null && val.equals( options[ 0 ] ) )
										{
											pwd = pwdField.getText();
										}

										// Leaves the polling loop so the password can be written
										// while the process is still waiting for it.
										break;
									}
								}

								Thread.sleep( 10 );
							}
							while ( ! cpp.isFinished() );

							if ( pwd != null )
							{
								Process p = cpp.getProcess();
								if ( p != null )
								{
									OutputStream os = p.getOutputStream();
									// sudo -S reads the password as one line from stdin, so the
									// line separator completes the entry.
									pwd += ResourceReader.getLineSeparator();
									os.write( pwd.getBytes() );
									os.flush();
									// Clearing the panel keeps the answered prompt from matching
									// on the next pass; a new prompt, such as after a wrong
									// password, shows the dialog again.
									cpp.setText( "" );
								}
							}
						}

						if ( cpp.isFinished() )
						{
							console = cpp.getText();

							if ( console != null )
							{
								// The full captured output is echoed to standard out before
								// returning.
								System.out.println( program + " result: " + console );
							}

							return;
						}

						Thread.sleep( 100 );
					}
				}
				else
				{
					throw new DataResourceException( "Please supply a valid console program to execute." );
				}
			}
		}
		catch ( DataResourceException t )
		{
			throw t;
		}
		catch ( Throwable t )
		{
			throw new DataResourceException( t.getMessage() , t );
		}
	}

	/**
	 * Uses the same polling as the longer overload, with the prompt check always on. Here a "no
	 * tty present" message returns silently, "unknown uid" is not checked, and the output is not
	 * echoed at the end.
	 */
	public static void chmod(
								String program ,
								final String[] parameters
		) throws DataResourceException {
		try
		{
			if ( parameters != null )
			{
				if ( program != null )
				{
					String console = null;
					String pwd = null;

					// Populate the parameters needed to create a console process executor.

					ConsoleProcessExecutor cpe = new ConsoleProcessExecutor(

							program ,     // Name of console program to execute.
							parameters    // Array of params to pass to console program.
							
							);

					cpe.setWriteToStandardStream( true );

					// Render any console program output to our console process panel.

					ConsoleProcessPanel cpp = new ConsoleProcessPanel( cpe );

					cpe.addConsoleProcessListener( cpp );

					// Start the execution process.

					cpe.start();

					while ( true )
					{
						String strPass = "password:";

						do
						{
							console = cpp.getText();

							if ( console != null && console.length() > 0 )
							{
								if ( console.toLowerCase().indexOf( "no tty present" ) >= 0 )
								{
									return;
								}
								else if ( console.toLowerCase().indexOf( strPass ) >= 0 )
								{
									JPanel panel = new JPanel();
									panel.setLayout( new BorderLayout() );
									JLabel label = new JLabel( "Password:           " );
									panel.add( BorderLayout.WEST , label );
									JPasswordField pwdField = new JPasswordField();
									pwdField.setColumns( 20 );
									panel.add( BorderLayout.EAST , pwdField );
									JScrollPane scrollPane = new JScrollPane( panel );
									JOptionPane pane = new JOptionPane();
									String[] options = {
														"Ok"
										};
									pane.setOptions( options );
									if ( options.length > 0 && options[ 0 ] != null )
									{
										pane.setInitialValue( options[ 0 ] );
									}
									pane.setMessage( scrollPane );
									String title = "Please Authenticate To Continue Install";
									JDialog dlg = pane.createDialog( panel , title );
									dlg.setModal( true );
									dlg.setVisible( true );
									// The modal dialog blocks until it is closed.
									Object val = pane.getValue();
									dlg.dispose();
									if ( val != null && val.equals( options[ 0 ] ) )
									{
										pwd = pwdField.getText();
									}

									break;
								}
							}

							Thread.sleep( 10 );
						}
						while ( ! cpp.isFinished() );

						if ( pwd != null )
						{
							Process p = cpp.getProcess();
							if ( p != null )
							{
								OutputStream os = p.getOutputStream();
								pwd += ResourceReader.getLineSeparator();
								os.write( pwd.getBytes() );
								os.flush();
								cpp.setText( "" );
							}
						}

						if ( cpp.isFinished() )
						{
							return;
						}

						Thread.sleep( 100 );
					}
				}
				else
				{
					throw new DataResourceException( "Please supply a valid console program to execute." );
				}
			}
		}
		catch ( DataResourceException t )
		{
			throw t;
		}
		catch ( Throwable t )
		{
			throw new DataResourceException( t.getMessage() , t );
		}
	}

	/**
	 * Returns the path of the system folder of the given kind, or null when neither lookup works.
	 * Every Throwable is swallowed, including a missing class, a result of the wrong type or a
	 * null File.
	 */
	public static String getFolderPath( int folderKind )
	{
		try
		{
			// Try the call using reflection first.

			Class fmClass = Class.forName( "com.apple.eio.FileManager" );

			Method aMethod1 = fmClass.getMethod(
											"findFolder"
											, new Class[] { int.class }
											);

			// The platform FileManager returns the path directly as a String.
			Object result = aMethod1.invoke( null , new Object[] { new Integer( folderKind ) } );
			return ( (String) result );
		}
		catch ( Throwable t )
		{
			// Fall back to the older MRJ file utilities.

			try
			{
				// The older API takes the kind wrapped in an MRJOSType and returns a File, whose
				// canonical path is returned.
				Class fmClass = Class.forName( "com.apple.mrj.MRJFileUtils" );
				Class typeClass = Class.forName( "com.apple.mrj.MRJOSType" );
				Object folderK = null;
				Constructor c = typeClass.getConstructor( new Class[] { int.class } );
				folderK = c.newInstance( new Object[] { new Integer( folderKind ) } );

				Method aMethod2 = fmClass.getMethod(
												"findFolder"
												, new Class[] { typeClass }
												);

				Object result = aMethod2.invoke( null , new Object[] { folderK } );
				// Expect a File instance.
				File file = (File) result;
				return ( file.getCanonicalPath() );
			}
			catch ( Throwable t2 )
			{
				// Neither API is available.
			}
		}

		return ( null );
	}

	/**
	 * The folder-type constant is passed unchanged to getFolderPath; a null result means neither
	 * lookup was available.
	 */
	public static String getApplicationFolderPath()
	{
		// This should supply something like:  /Applications
		int kApplicationFolder = 0x61707073;
		return ( getFolderPath( kApplicationFolder ) );
	}

}
