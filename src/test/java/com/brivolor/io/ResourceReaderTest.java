/*
 * Checks that ResourceReader finds a classpath resource by its absolute resource name, reads a
 * plain file by its path, and reports a path that is neither.
 */
package com.brivolor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceReaderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A classpath resource first, then a file; getBytes throws FileNotFoundException when neither exists. */
	@Test
	public void classpathThenFileThenMissing() throws Exception
	{
		// The reader's own class file is used as a resource that must be on the classpath.
		assertTrue(new ResourceReader("/com/brivolor/io/ResourceReader.class").exists());
		File f = tmp.newFile("r.txt");
		FileUtility.write(f.getPath(), "abc".getBytes());
		assertArrayEquals("abc".getBytes(), new ResourceReader(f.getPath()).getBytes());
		// This path is neither a resource nor a file, so exists is false and getBytes throws.
		ResourceReader missing = new ResourceReader(new File(tmp.getRoot(), "none.txt").getPath());
		assertFalse(missing.exists());
		try
		{
			missing.getBytes();
			fail();
		}
		catch (FileNotFoundException e)
		{
		}
	}
}
