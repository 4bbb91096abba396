/*
 * Exercises ScreenCapture on a display, with files and streams as output. Whole-screen captures
 * are written as PNG, JPEG and BMP, and timed captures are joined into PDF, multi-page TIFF and
 * animated GIF files. Single-frame formats give numbered files, and stream captures can take an
 * area, a colour format and a JPEG quality. FileUtility's temp directory points at a per-test
 * folder, so the test can check that intermediate frames are removed. The last test drives a shell
 * script as the native capture program, then a path that cannot run and so falls back to the Robot
 * capture.
 */
package com.brivolor.gui.awt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivolor.exception.ImageException;
import com.brivolor.imaging.ImageFormat;
import com.brivolor.io.FileUtility;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Screen captures to files and streams under Xvfb.
 */
public class ScreenCaptureTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File temp;

	@Before
	public void setUp() throws Exception
	{
		temp = tmp.newFolder("temp");
		FileUtility.setTempDirectory(temp.getPath());
	}

	@After
	public void tearDown()
	{
		// Undoes the temp directory set in setUp before the temporary folder is deleted.
		FileUtility.setTempDirectory(null);
	}

	private static int frames(File f) throws Exception
	{
		try (ImageInputStream iis = ImageIO.createImageInputStream(f))
		{
			ImageReader reader = ImageIO.getImageReaders(iis).next();
			reader.setInput(iis);
			// getNumImages(true) lets the reader scan the whole stream, so it counts every frame
			// even if no header states the total.
			return reader.getNumImages(true);
		}
	}

	private static BufferedImage decode(byte[] bytes) throws Exception
	{
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	@Test
	public void writesEachFormatToFilesAndAnImageToAStream() throws Exception
	{
		String dir = tmp.getRoot().getPath();
		ScreenCapture sc = new ScreenCapture();
		// The raster bounds of one full capture give the screen size that each whole-screen file
		// is compared with.
		Rectangle screen = sc.captureScreen().getRaster().getBounds();
		for (ImageFormat f : new ImageFormat[] {ImageFormat.PNG, ImageFormat.JPEG, ImageFormat.BMP})
		{
			// With an interval of 0 each format gives exactly one file, named "shot" plus the
			// format's extension.
			String[] files = sc.captureScreenToFiles(dir, "shot", 0, f);
			assertArrayEquals(new String[] {dir + File.separator + "shot." + f.getFileExtension()}, files);
			BufferedImage img = ImageIO.read(new File(files[0]));
			assertEquals(screen.width, img.getWidth());
			assertEquals(screen.height, img.getHeight());
		}
		// Timed captures of multi-frame formats join their frames into one file.
		Rectangle area = new Rectangle(0, 0, 64, 48);
		// A non-zero interval captures repeatedly into one document. Only a 64×48 area is taken,
		// and the test asserts at least two frames rather than an exact count.
		String[] pdf = sc.captureScreenToFiles(dir, "pdf", 300, ImageFormat.PDF, area);
		try (PDDocument doc = Loader.loadPDF(new File(pdf[0])))
		{
			assertTrue(doc.getNumberOfPages() >= 2);
		}
		String[] tif = sc.captureScreenToFiles(dir, "tif", 300, ImageFormat.MULTI_PAGE_TIFF, area);
		assertEquals(dir + File.separator + "tif.tif", tif[0]);
		assertTrue(frames(new File(tif[0])) >= 2);
		String[] gif = sc.captureScreenToFiles(dir, "gif", 300, ImageFormat.ANIMATED_GIF, area);
		assertTrue(frames(new File(gif[0])) >= 2);
		assertEquals(64, ImageIO.read(new File(gif[0])).getWidth());
		// The frames were written to the temp folder and removed.
		assertEquals(0, temp.list().length);
		// Single-frame formats keep each frame, numbered; a fresh instance has no device chosen.
		String[] jpgs = new ScreenCapture().captureScreenToFiles(dir, "seq", 100, ImageFormat.JPEG);
		assertEquals(dir + File.separator + "seq-0.jpg", jpgs[0]);
		assertTrue(new File(jpgs[jpgs.length - 1]).exists());

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		sc.captureScreenToOutputStream(os, ImageFormat.PNG);
		assertEquals(screen.width, decode(os.toByteArray()).getWidth());
	}

	/** The stream capture takes the area asked for, its colour format, and JPEG compression. */
	@Test
	public void streamCaptureTakesAreaColourAndCompression() throws Exception
	{
		ScreenCapture sc = new ScreenCapture();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The area (10, 20, 30, 40) sets a 30×40 image, and "gray" makes it TYPE_BYTE_GRAY.
		sc.captureScreenToOutputStream(os, ImageFormat.PNG, new Rectangle(10, 20, 30, 40), "gray", null);
		BufferedImage img = decode(os.toByteArray());
		assertEquals(30, img.getWidth());
		assertEquals(40, img.getHeight());
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, img.getType());

		Rectangle area = new Rectangle(0, 0, 200, 200);
		ByteArrayOutputStream small = new ByteArrayOutputStream();
		ByteArrayOutputStream large = new ByteArrayOutputStream();
		// An empty colour format keeps the default colour format; over the same 200×200 area,
		// quality 0.05 must encode smaller than quality 1.
		sc.captureScreenToOutputStream(small, ImageFormat.JPEG, area, "", "0.05");
		sc.captureScreenToOutputStream(large, ImageFormat.JPEG, area, "", "1");
		assertTrue(small.size() < large.size());
		try
		{
			// An unknown colour format name makes the capture throw ImageException.
			sc.captureScreenToOutputStream(os, ImageFormat.PNG, area, "sepia", null);
			fail("an unknown colour format was taken");
		}
		catch (ImageException expected)
		{
		}
	}

	/**
	 * A native capture program gets the options, sends length-prefixed images (the length in two
	 * writes) and is asked for the next with "next"; one that cannot start falls back to the Robot.
	 */
	@Test
	public void nativeProgramRepliesAndAFailedStartFallsBack() throws Exception
	{
		File a = tmp.newFile("a.png");
		File b = tmp.newFile("b.png");
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", a);
		ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB), "png", b);
		File args = new File(tmp.getRoot(), "args");
		File prog = tmp.newFile("capture.sh");
		// The script first saves its arguments to the args file. send writes the file size as four
		// big-endian bytes, n>>24, n>>16, n>>8 and n, each masked with 255. It writes the upper
		// two, pauses 0.3 s, writes the lower two and then the PNG, so the reader must wait for
		// all four length bytes. The second image goes out only after the four characters "next"
		// are read.
		Files.write(prog.toPath(), ("#!/bin/bash\necho \"$@\" > '" + args + "'\n"
			+ "send() { n=$(stat -c %s \"$1\"); printf \"\\\\x$(printf %02x $((n>>24&255)))\\\\x$(printf %02x $((n>>16&255)))\"; sleep 0.3; printf \""
			+ "\\\\x$(printf %02x $((n>>8&255)))\\\\x$(printf %02x $((n&255)))\"; cat \"$1\"; }\n"
			+ "send '" + a + "'\nread -r -n 4 cmd && [ \"$cmd\" = next ] && send '" + b + "'\nread -r -n 4 cmd\n").getBytes());
		// Without the execute bit the program could not start and the capture would take the Robot
		// fallback.
		prog.setExecutable(true);
		ScreenCapture sc = new ScreenCapture();
		sc.setNativeApplicationPath(prog.getPath());
		try
		{
			ByteArrayOutputStream first = new ByteArrayOutputStream();
			sc.captureScreenToOutputStream(first, ImageFormat.PNG, "gray", "0.5");
			assertEquals(3, decode(first.toByteArray()).getWidth());
			ByteArrayOutputStream second = new ByteArrayOutputStream();
			// The second call talks to the same running program by sending "next", so it gets the
			// 5-pixel-wide image. The args file holds the options from the single start.
			sc.captureScreenToOutputStream(second, ImageFormat.PNG, "gray", "0.5");
			assertEquals(5, decode(second.toByteArray()).getWidth());
			assertEquals("-imageFormat PNG -colorFormat gray -compressionLevel 0.5",
				new String(Files.readAllBytes(args.toPath())).trim());
		}
		finally
		{
			// Stops the script even when an assertion fails, so no child process is left waiting
			// on "next".
			sc.stopNativeApplication();
		}

		// This path cannot be run, so the capture falls back to the Robot and the native path is
		// cleared, as the null check shows.
		sc.setNativeApplicationPath(new File(tmp.getRoot(), "missing").getPath());
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		sc.captureScreenToOutputStream(os, ImageFormat.PNG);
		assertTrue(decode(os.toByteArray()).getWidth() > 0);
		assertNull(sc.getNativeApplicationPath());
	}
}
