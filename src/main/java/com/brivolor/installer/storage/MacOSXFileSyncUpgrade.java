/*
 * Upgrades an installed application by overwriting its jar with a copy bundled inside this
 * program. main first tries the expected path under the application folder. If no jar is there, it
 * searches the whole filesystem from the root with findFileSyncJarFolder, and when neither route
 * finds a jar it reports the problem and exits. The bundled bytes are then written over the jar it
 * found. getFolderPath and getApplicationFolderPath locate the application folder through
 * reflection.
 */
package com.brivolor.installer.storage;

import com.brivolor.engine.Engine;
import com.brivolor.exception.DataResourceException;
import com.brivolor.gui.swing.GUIEngine;
import com.brivolor.io.FileUtility;
import com.brivolor.io.ResourceReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;

public final class MacOSXFileSyncUpgrade {
	
	public static void main( String[] args ) {
		try
		{
			ResourceReader jarReader = new ResourceReader( "/es_file_sync.jar" );

			String jarPath = null;
			byte[] programBytes = null;

			// Pass 0 checks the default location and pass 1 runs the full search. If the search
			// finds nothing, pass 1 checks the default path once more, now rooted at
			// /Applications, and a miss there ends the program.
			for ( int i = 0; i < 2; i++ )
			{
				jarPath = null;

				boolean priorVersionFound = false;

				if ( i >= 1 )
				{
					// /Applications/ES File Sync/ES File Sync.app/Contents/Resources/Java/es_file_sync.jar

					jarPath = findFileSyncJarFolder( "/" );
					if ( jarPath != null )
					{
						priorVersionFound = true;
					}
				}
				else
				{
					jarPath = getApplicationFolderPath();
				}

				if ( ! priorVersionFound )
				{
					if ( jarPath == null || ! jarPath.equalsIgnoreCase( "/Applications" ) )
					{
						if ( jarPath == null )
						{
							jarPath = "/Applications";
						}
					}
					
					// For example, "/Applications" becomes
					// "/Applications//<folder>/<bundle>/Contents/Resources/Java", and the next
					// line adds "/es_file_sync.jar".
					jarPath += File.separator + File.separator + "ES File Sync/ES File Sync.app/Contents/Resources/Java";
				}

				// A search hit gives the jar's parent folder, so both routes arrive at the full
				// jar path here.
				jarPath += File.separator + "es_file_sync.jar";
				File jarFile = new File( jarPath );

				if ( ! jarFile.exists() )
				{
					if ( i >= 1 )
					{
						String msg = "The ES File Sync binaries could not be found to upgrade.";

						GUIEngine.showMessageDialog( msg , "Problem with Upgrade" , null , 300 , 100 , true );

						System.exit( 0 );
					}
					else
					{
						continue;
					}
				}

				// Missing write permission only triggers a warning; the write below is still
				// attempted, and a failure goes to the outer handler.
				if ( ! jarFile.canWrite() )
				{
					String msg = "WARNING: May not have write permission to upgrade the binaries.  If upgrade fails, execute the installer as" +
									" the system administrator.";

					GUIEngine.showMessageDialog( msg , "Problem with Upgrade" , null , 300 , 100 , true );
				}

				break;
			}

			try
			{
				// The jar is read from this program's own resources. A missing resource ends the
				// run with a message, and nothing is written.
				programBytes = jarReader.getBytes();
			}
			catch ( FileNotFoundException fnfe )
			{
				String msg = "No ES File Sync binaries could be found inside the installer.  Please contact 'support@vendor.example'.";

				GUIEngine.showMessageDialog( msg , "Problem with Upgrade" , null , 300 , 100 , true );

				System.exit( 0 );
			}

			FileUtility.write( jarPath, programBytes );

			GUIEngine.showMessageDialog( "Upgrade is complete!" , "ES File Sync Upgrade" , null , 300 , 100 , true );

			System.exit( 0 );
		}
		catch ( Throwable t )
		{
			Engine.log( t );
			GUIEngine.showFriendlyErrorDialog( t , "the Mac OS X ES File Sync Upgrade" );
			// The exit status is 0 on both success and failure.
			System.exit( 0 );
		}
	}




	/**
	 * Depth-first search that returns the parent of the first file named es_file_sync.jar and
	 * announces it in a dialog. Directories that fail canonicalization, whose names make no
	 * valid path or that yield no match are skipped, and so are links to directories (one may lead back to an ancestor, as the boot
	 * volume's link under /Volumes does; a linked directory is reached by its own path).
	 * Unlistable directories return null.
	 */
	private static String findFileSyncJarFolder( String dir ) throws DataResourceException {
		File file = new File( dir );
		File[] files = file.listFiles();
		if ( files != null )
		{
			String res = null;

			for ( int i = 0; i < files.length; i++ )
			{
				if ( files[ i ] != null )
				{
					if ( ! files[ i ].isFile() )
					{
						try
						{
							if ( Files.isSymbolicLink( files[ i ].toPath() ) )
							{
								continue;
							}
							// The search recurses on the canonical path, and the first non-null
							// result ends the whole search. listFiles returns entries in no fixed
							// order, so when several copies exist, which one wins is not fixed.
							res = findFileSyncJarFolder( files[ i ].getCanonicalPath() );
							if ( res == null )
							{
								continue;
							}
						}
						catch ( IOException | InvalidPathException ioe )
						{
							continue;
						}

						return ( res );
					}
					else
					{
						String name = files[ i ].getName();
						if ( name != null && name.equals( "es_file_sync.jar" ) )
						{
							String parent = files[ i ].getParent();

							String msg = "Found ES File Sync binaries at '" + parent + "'";

							// Shown only once, at the match that ends the search.
							GUIEngine.showMessageDialog( msg , "Success" , 300 , 100 );

							return ( parent );
						}
					}
				}
			}
		}

		return ( null );
	}


	/**
	 * Tries the platform FileManager first and the older MRJ API second. If both fail, any
	 * Throwable is swallowed and null is returned.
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

			Object result = aMethod1.invoke( null , new Object[] { new Integer( folderKind ) } );
			return ( (String) result );
		}
		catch ( Throwable t )
		{
			// Fall back to the older MRJ file utilities.

			try
			{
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
	 * The folder-type constant is passed unchanged; null means neither reflective lookup worked,
	 * and main then falls back to /Applications.
	 */
	public static String getApplicationFolderPath()
	{
		// This should supply something like:  /Applications
		int kApplicationFolder = 0x61707073;
		return ( getFolderPath( kApplicationFolder ) );
	}

}
