package com.brivolor.imaging;

import com.brivolor.exception.ImageException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Reads image files through javax.imageio.
 */
public final class JAIDecoderUtility
{
	private JAIDecoderUtility()
	{
	}

	/**
	 * Reads the image file into a BufferedImage. A missing file or one that no reader
	 * understands gives ImageException.
	 */
	public static BufferedImage decodeAsBuffered(String fileName) throws ImageException
	{
		try
		{
			BufferedImage img = ImageIO.read(new File(fileName));
			if (img == null)
			{
				throw new ImageException("'" + fileName + "' is not an image of a known format.");
			}
			return img;
		}
		catch (IOException ioe)
		{
			throw new ImageException("'" + fileName + "' could not be read: " + ioe.getMessage(), ioe);
		}
	}
}
