/*
 * Stand-in for the ES File Sync program (es_file_sync.jar, which the File Sync installer unpacks
 * and its upgrade replaces; the program itself is not part of this code base). It copies each
 * file of a folder into another one when the copy is missing or older, then ends.
 * Usage: java -jar es_file_sync.jar [source folder] [target folder]
 * (defaults: <home>/Documents and <home>/ES File Sync).
 *
 * Built into es_file_sync.jar by stubs/make-mac-resources.sh.
 */

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileSync
{
	public static void main(String[] args) throws Exception
	{
		String home = System.getProperty("user.home");
		File source = new File(args.length > 0 ? args[0] : home + "/Documents");
		File target = new File(args.length > 1 ? args[1] : home + "/ES File Sync");
		System.out.println("Synchronized " + sync(source, target) + " files into " + target);
	}

	static int sync(File source, File target) throws Exception
	{
		int count = 0;
		File[] files = source.listFiles();
		if (files == null)
		{
			return 0;
		}
		target.mkdirs();
		for (File f : files)
		{
			File t = new File(target, f.getName());
			if (f.isDirectory())
			{
				count += sync(f, t);
			}
			else if (!t.exists() || t.lastModified() < f.lastModified())
			{
				Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				count++;
			}
		}
		return count;
	}
}
