package com.brivolor.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Static file helpers.
 */
public class FileUtility
{
	private static final SecureRandom RANDOM = new SecureRandom();

	protected FileUtility()
	{
	}

	/** Without a trailing separator; null means java.io.tmpdir. */
	private static String tempDirectory = null;

	public static String getWorkingDirectory()
	{
		return System.getProperty("user.dir");
	}

	public static String getTempDirectory()
	{
		if (tempDirectory == null)
		{
			String dir = System.getProperty("java.io.tmpdir");
			if (dir.length() > 1 && dir.endsWith(File.separator))
			{
				dir = dir.substring(0, dir.length() - 1);
			}
			return dir;
		}
		return tempDirectory;
	}

	public static void setTempDirectory(String value)
	{
		tempDirectory = value;
	}

	/**
	 * A new unique file name in the temp directory; the file is not created.
	 */
	public static String getTempFileName()
	{
		return getTempDirectory() + File.separator + GUIDUtility.generateGUIDString() + ".tmp";
	}

	/**
	 * The folder part of the path without a trailing separator, or null for a bare name.
	 */
	public static String getFilePath(String path)
	{
		return new File(path).getParent();
	}

	/**
	 * The name without folder and extension.
	 */
	public static String getFileName(String path)
	{
		return getFileName(path, false);
	}

	/**
	 * The name without its folder, with or without the extension.
	 */
	public static String getFileName(String path, boolean withExtension)
	{
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		if (!withExtension && dot > 0)
		{
			name = name.substring(0, dot);
		}
		return name;
	}

	/**
	 * The whole path before the extension's dot (the path itself when the name has none).
	 */
	public static String getPrefix(String path)
	{
		int dot = extensionDot(path);
		return dot < 0 ? path : path.substring(0, dot);
	}

	/**
	 * The extension without the dot, or "" when the name has none.
	 */
	public static String getSuffix(String path)
	{
		int dot = extensionDot(path);
		return dot < 0 ? "" : path.substring(dot + 1);
	}

	private static int extensionDot(String path)
	{
		int dot = path.lastIndexOf('.');
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		return dot > sep + 1 ? dot : -1;
	}

	public static boolean exists(String path)
	{
		return new File(path).exists();
	}

	/**
	 * The absolute form of the file.
	 */
	public static File getSafeFile(File file)
	{
		return file.getAbsoluteFile();
	}

	public static File[] getRoots()
	{
		return File.listRoots();
	}

	/**
	 * The direct entries of the folder, or null when it is missing or empty.
	 */
	public static File[] getFiles(String dir)
	{
		File[] files = new File(dir).listFiles();
		return files == null || files.length == 0 ? null : files;
	}

	/**
	 * The entries of the folder: type 0 gives files only, 1 folders only, any other value both;
	 * recursive also walks the subfolders. Null when nothing is found.
	 */
	public static File[] getFiles(File dir, byte type, boolean recursive)
	{
		ArrayList<File> found = new ArrayList<File>();
		collectFiles(dir, type, recursive, found);
		return found.isEmpty() ? null : found.toArray(new File[found.size()]);
	}

	private static void collectFiles(File dir, byte type, boolean recursive, ArrayList<File> found)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File f : files)
		{
			boolean isDir = f.isDirectory();
			if ((type == 0 && !isDir) || (type == 1 && isDir) || (type != 0 && type != 1))
			{
				found.add(f);
			}
			if (isDir && recursive)
			{
				collectFiles(f, type, recursive, found);
			}
		}
	}

	/**
	 * Creates the folder and any missing parents.
	 */
	public static void createDirectory(String path) throws IOException
	{
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("The directory '" + path + "' could not be created.");
		}
	}

	/**
	 * Creates the folders that the file will go into.
	 */
	public static void createDirectory(File file) throws IOException
	{
		createParentDirectories(file.getPath());
	}

	public static void createParentDirectories(String fileName) throws IOException
	{
		File parent = new File(fileName).getAbsoluteFile().getParentFile();
		if (parent != null)
		{
			createDirectory(parent.getPath());
		}
	}

	public static byte[] read(String fileName) throws IOException
	{
		return read(new File(fileName));
	}

	public static byte[] read(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			return ArrayUtility.inputStreamToByteArray(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Writes the bytes to the file, replacing it, and creates missing parent folders.
	 */
	public static void write(String fileName, byte[] bytes) throws IOException
	{
		createParentDirectories(fileName);
		OutputStream out = new FileOutputStream(fileName);
		try
		{
			out.write(bytes);
		}
		finally
		{
			out.close();
		}
	}

	public static void safeWrite(File dest, byte[] bytes) throws IOException
	{
		safeWrite(dest, ArrayUtility.byteArrayToInputStream(bytes), true);
	}

	/**
	 * Writes the stream to a temporary file beside the destination, then renames it to the
	 * destination, so the destination is never left half written.
	 *
	 * @throws IOException when the destination exists and overwrite is false, or the write fails.
	 */
	public static void safeWrite(File dest, InputStream in, boolean overwrite) throws IOException
	{
		dest = dest.getAbsoluteFile();
		if (dest.exists() && !overwrite)
		{
			throw new IOException("The file '" + dest.getPath() + "' already exists.");
		}
		File temp = new File(dest.getParentFile(), dest.getName() + "." + GUIDUtility.generateGUIDString() + ".tmp");
		OutputStream out = new FileOutputStream(temp);
		try
		{
			in.transferTo(out);
		}
		catch (IOException e)
		{
			out.close();
			temp.delete();
			throw e;
		}
		out.close();
		if (dest.exists() && !dest.delete())
		{
			temp.delete();
			throw new IOException("The file '" + dest.getPath() + "' could not be replaced.");
		}
		if (!temp.renameTo(dest))
		{
			temp.delete();
			throw new IOException("The file '" + dest.getPath() + "' could not be written.");
		}
	}

	public static void copy(String source, String dest) throws IOException
	{
		FileCopier.copy(source, dest);
	}

	public static void copy(File source, File dest) throws IOException
	{
		FileCopier.copy(source, dest);
	}

	public static void move(File source, String dest) throws IOException
	{
		FileCopier.move(source, dest);
	}

	/**
	 * Deletes the file or the folder with everything in it.
	 */
	public static void delete(String fileName) throws IOException
	{
		delete(new File(fileName), true, false);
	}

	public static void delete(File file) throws IOException
	{
		delete(file, true, false);
	}

	public static void delete(String fileName, boolean recursive) throws IOException
	{
		delete(new File(fileName), recursive, false);
	}

	public static void delete(String fileName, boolean recursive, boolean onExit) throws IOException
	{
		delete(new File(fileName), recursive, onExit);
	}

	/**
	 * Deletes the file; recursive deletes a folder's contents first. With onExit the deletion is
	 * left to the end of the program.
	 *
	 * @throws FileNotFoundException "File not found: ..." when the file does not exist.
	 * @throws IOException when it could not be deleted.
	 */
	public static void delete(File file, boolean recursive, boolean onExit) throws IOException
	{
		if (!file.exists())
		{
			throw new FileNotFoundException("File not found: " + file.getPath());
		}
		File[] children = recursive && file.isDirectory() ? file.listFiles() : null;
		if (onExit)
		{
			file.deleteOnExit();
		}
		if (children != null)
		{
			for (File child : children)
			{
				delete(child, true, onExit);
			}
		}
		if (!onExit && !file.delete())
		{
			throw new IOException("The file '" + file.getPath() + "' could not be deleted.");
		}
	}

	/**
	 * Shreds the file with one pass of random bytes, then deletes it.
	 */
	public static int shred(File file) throws IOException
	{
		return shred(file, 1, true, null);
	}

	/**
	 * Overwrites the file passes times with random bytes, then deletes it; a folder has its files
	 * shredded (its subfolders too when recursive) and is deleted once empty. Waits while the
	 * listener is paused and ends early when it is stopped.
	 *
	 * @return the number of files shredded.
	 */
	public static int shred(File file, int passes, boolean recursive, FileUtilityListenerInterface listener) throws IOException
	{
		if (!file.exists())
		{
			throw new FileNotFoundException("File not found: " + file.getPath());
		}
		int count = 0;
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			for (int i = 0; children != null && i < children.length && !isStopped(listener); i++)
			{
				if (children[i].isFile() || recursive)
				{
					count += shred(children[i], passes, recursive, listener);
				}
			}
			String[] left = file.list();
			if (left != null && left.length == 0)
			{
				file.delete();
			}
			return count;
		}
		byte[] block = new byte[65536];
		long length = file.length();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try
		{
			for (int p = 0; p < passes; p++)
			{
				raf.seek(0);
				for (long done = 0; done < length; done += block.length)
				{
					if (isStopped(listener))
					{
						return count;
					}
					RANDOM.nextBytes(block);
					raf.write(block, 0, (int) Math.min(block.length, length - done));
				}
				raf.getFD().sync();
			}
			raf.setLength(0);
		}
		finally
		{
			raf.close();
		}
		file.delete();
		if (listener != null)
		{
			listener.updateSystemTrayToolTip("Shredded " + file.getName());
		}
		return count + 1;
	}

	/**
	 * Fills the free space of the folder's file system with a file of random bytes called
	 * esclean.tmp, then deletes it. Waits while the listener is paused; its progress is the bytes
	 * written.
	 *
	 * @return the number of bytes written.
	 * @throws IOException "Cleaning of free space aborted." when the listener is stopped.
	 */
	public static long cleanFreeSpace(File folder, FileUtilityListenerInterface listener) throws IOException
	{
		File temp = new File(folder, "esclean.tmp");
		byte[] block = new byte[1 << 20];
		RANDOM.nextBytes(block);
		long written = 0;
		boolean aborted = false;
		OutputStream out = new FileOutputStream(temp);
		try
		{
			for (int size = block.length; size >= 512 && !aborted; )
			{
				if (isStopped(listener))
				{
					aborted = true;
					break;
				}
				try
				{
					out.write(block, 0, size);
					written += size;
				}
				catch (IOException full)
				{
					size = size / 2;
					continue;
				}
				if (listener != null)
				{
					listener.setProgress(written);
					listener.updateSystemTrayToolTip((written >> 20) + " MB written");
				}
			}
		}
		finally
		{
			try
			{
				out.close();
			}
			catch (IOException full)
			{
			}
			temp.delete();
		}
		if (aborted)
		{
			throw new IOException("Cleaning of free space aborted.");
		}
		return written;
	}

	/**
	 * Waits while the listener is paused; true when it is stopped (never without a listener).
	 */
	public static boolean isStopped(FileUtilityListenerInterface listener)
	{
		while (listener != null && listener.isPaused() && !listener.isStopped())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return true;
			}
		}
		return listener != null && listener.isStopped();
	}
}
