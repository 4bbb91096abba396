/*
 * Exercises the static copy and move helpers on files in a per-test temporary folder and reads the
 * results back through FileUtility. One test copies into nested folders that do not exist yet and
 * then moves the copy on, checking the content and which files remain. The other covers a missing
 * source and a move blocked by a destination that already exists.
 */
package com.brivolor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCopierTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Copy into a folder that does not exist yet, then move the copy on. */
	@Test
	public void copyThenMove() throws Exception
	{
		File src = tmp.newFile("a.txt");
		FileUtility.write(src.getPath(), "hello".getBytes());
		// Neither x nor y exists yet, so the copy has to create both parent folders.
		File copy = new File(tmp.getRoot(), "x/y/b.txt");
		assertEquals(0, FileCopier.copy(src.getPath(), copy.getPath()));
		assertArrayEquals("hello".getBytes(), FileUtility.read(copy));
		File moved = new File(tmp.getRoot(), "z/c.txt");
		// For this five-byte file the test expects move to return 5, while copy above returned 0;
		// the move also has to create folder z.
		assertEquals(5, FileCopier.move(copy.getPath(), moved.getPath()));
		assertFalse(copy.exists());
		assertTrue(src.exists());
		assertArrayEquals("hello".getBytes(), FileUtility.read(moved));
	}

	/** A missing source is reported; an existing destination stops a move unless it is overwritten. */
	@Test
	public void errorPaths() throws Exception
	{
		File missing = new File(tmp.getRoot(), "none.txt");
		File dest = new File(tmp.getRoot(), "d/dest.txt");
		try
		{
			FileCopier.copy(missing, dest);
			fail();
		}
		catch (FileNotFoundException e)
		{
			assertTrue(e.getMessage().startsWith("Source file does not exist"));
		}
		// A copy that fails on its source must not leave the destination's parent folder behind.
		assertFalse(dest.getParentFile().exists());
		File src = tmp.newFile("s.txt");
		// Writing inside.txt under dest turns dest itself into a folder, so something already
		// exists at dest when the move runs.
		FileUtility.write(new File(dest, "inside.txt").getPath(), "old".getBytes());
		try
		{
			FileCopier.move(src, dest);
			fail();
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage().contains("destination file already exists"));
		}
		// The refused move leaves the source where it was.
		assertTrue(src.exists());
	}
}
