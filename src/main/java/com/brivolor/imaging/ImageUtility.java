package com.brivolor.imaging;

import com.brivolor.exception.ImageException;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Image conversions.
 */
public final class ImageUtility
{
	private static final String[] COLOR_FORMATS = {"rgb", "argb", "gray", "bw"};

	private static final int[] IMAGE_TYPES = {BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB,
		BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_BYTE_BINARY};

	private ImageUtility()
	{
	}

	/**
	 * Converts the image to a colour format: "rgb", "argb", "gray" (8-bit grey) or "bw" (1 bit),
	 * ignoring case. An image already in that format is returned as it is; another name gives
	 * ImageException.
	 */
	public static BufferedImage convertColor(BufferedImage image, String colorFormat) throws ImageException
	{
		for (int i = 0; i < COLOR_FORMATS.length; i++)
		{
			if (COLOR_FORMATS[i].equalsIgnoreCase(colorFormat))
			{
				if (image.getType() == IMAGE_TYPES[i])
				{
					return image;
				}
				BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), IMAGE_TYPES[i]);
				Graphics2D g = result.createGraphics();
				try
				{
					g.drawImage(image, 0, 0, null);
				}
				finally
				{
					g.dispose();
				}
				return result;
			}
		}
		throw new ImageException("Unknown colour format '" + colorFormat + "'; use rgb, argb, gray or bw.");
	}
}
