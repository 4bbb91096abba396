/*
 * Stand-in for Mac OS X's com.apple.eio.FileManager (part of Apple's Java), which the installers
 * and registrations ask for the applications folder by reflection. Only findFolder is called.
 * It answers the folder type 'apps' with the folder named by the system property
 * mac.applications, or "/Applications" as a Mac does; any other type is unknown, as on a Mac.
 *
 * Build: javac -d target/stubs stubs/com/apple/eio/FileManager.java (the Maven build does it),
 * then put target/stubs on the class path and run with -Dmac.applications=<folder>.
 */
package com.apple.eio;

import java.io.FileNotFoundException;

public class FileManager
{
	/** The OSType 'apps' of the applications folder. */
	public static final int kApplicationsFolderType = 0x61707073;

	public static String findFolder(int folderType) throws FileNotFoundException
	{
		if (folderType != kApplicationsFolderType)
		{
			throw new FileNotFoundException("Unknown folder type " + Integer.toHexString(folderType));
		}
		return System.getProperty("mac.applications", "/Applications");
	}
}
