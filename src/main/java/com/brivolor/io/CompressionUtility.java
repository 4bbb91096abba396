package com.brivolor.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class CompressionUtility
{
	private CompressionUtility()
	{
	}

	/**
	 * Gunzips the bytes and deserializes the object they hold.
	 */
	public static Object decompressAsObject(byte[] bytes) throws IOException
	{
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
		try
		{
			return SerialUtility.deserialize(ArrayUtility.inputStreamToByteArray(in));
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Extracts every entry of the zip file into the folder, creating folders and overwriting files.
	 */
	public static void unzipFile(String zipFileName, String destDir) throws IOException
	{
		File dest = new File(destDir);
		ZipFile zip = new ZipFile(zipFileName);
		try
		{
			java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				File target = new File(dest, entry.getName());
				if (entry.isDirectory())
				{
					FileUtility.createDirectory(target.getPath());
					continue;
				}
				FileUtility.createParentDirectories(target.getPath());
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try
				{
					in.transferTo(out);
				}
				finally
				{
					out.close();
					in.close();
				}
			}
		}
		finally
		{
			zip.close();
		}
	}
}
