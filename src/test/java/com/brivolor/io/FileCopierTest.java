package com.brivolor.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCopierTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** J8: copy into a folder that does not exist yet, then move the copy on. */
	@Test
	public void copyThenMove() throws Exception
	{
		File src = tmp.newFile("a.txt");
		FileUtility.write(src.getPath(), "hello".getBytes());
		File copy = new File(tmp.getRoot(), "x/y/b.txt");
		assertEquals(0, FileCopier.copy(src.getPath(), copy.getPath()));
		assertArrayEquals("hello".getBytes(), FileUtility.read(copy));
		File moved = new File(tmp.getRoot(), "z/c.txt");
		assertEquals(5, FileCopier.move(copy.getPath(), moved.getPath()));
		assertFalse(copy.exists());
		assertTrue(src.exists());
		assertArrayEquals("hello".getBytes(), FileUtility.read(moved));
	}
}
