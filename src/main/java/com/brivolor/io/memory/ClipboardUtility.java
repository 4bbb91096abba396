package com.brivolor.io.memory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The system clipboard through java.awt.datatransfer: files, HTML, text and images. An image put
 * back by replaceCompatibleImageClipboardData carries a marker flavour, so that
 * isCompatibleImageClipboardData recognises it (in this program and in others reading it).
 */
public final class ClipboardUtility
{
	/**
	 * Marks clipboard content as an image this program put back.
	 */
	private static final DataFlavor COMPATIBLE_IMAGE_FLAVOR =
		new DataFlavor("application/x-brivolor-compatible-image; class=java.lang.String", "Compatible image");

	private ClipboardUtility()
	{
	}

	private static Clipboard getClipboard()
	{
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	/**
	 * False also when the clipboard cannot be read at the moment.
	 */
	private static boolean contains(DataFlavor flavor)
	{
		try
		{
			return getClipboard().isDataFlavorAvailable(flavor);
		}
		catch (IllegalStateException ise)
		{
			return false;
		}
	}

	public static boolean containsImage()
	{
		return contains(DataFlavor.imageFlavor);
	}

	public static boolean containsText()
	{
		return contains(DataFlavor.stringFlavor);
	}

	public static boolean containsHTML()
	{
		return getHtmlFlavor() != null;
	}

	public static boolean containsFileList()
	{
		return contains(DataFlavor.javaFileListFlavor);
	}

	/**
	 * A text/html flavour of the clipboard that reads as a String, or null.
	 */
	private static DataFlavor getHtmlFlavor()
	{
		try
		{
			DataFlavor[] flavors = getClipboard().getAvailableDataFlavors();
			for (int i = 0; i < flavors.length; i++)
			{
				if (flavors[i].isMimeTypeEqual("text/html") && flavors[i].getRepresentationClass() == String.class)
				{
					return flavors[i];
				}
			}
		}
		catch (IllegalStateException ise)
		{
		}
		return null;
	}

	public static File[] getFileList() throws IOException, UnsupportedFlavorException
	{
		List<?> files = (List<?>) getClipboard().getData(DataFlavor.javaFileListFlavor);
		return files.toArray(new File[0]);
	}

	public static String getHtml() throws IOException, UnsupportedFlavorException
	{
		DataFlavor flavor = getHtmlFlavor();
		if (flavor == null)
		{
			throw new UnsupportedFlavorException(DataFlavor.allHtmlFlavor);
		}
		return (String) getClipboard().getData(flavor);
	}

	public static String getText() throws IOException, UnsupportedFlavorException
	{
		return (String) getClipboard().getData(DataFlavor.stringFlavor);
	}

	/**
	 * The clipboard's image as a BufferedImage, or null when it holds none.
	 */
	public static Object getRawClipboardData() throws IOException, UnsupportedFlavorException
	{
		if (!containsImage())
		{
			return null;
		}
		Image image = (Image) getClipboard().getData(DataFlavor.imageFlavor);
		if (image instanceof BufferedImage)
		{
			return image;
		}
		BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = buffered.createGraphics();
		try
		{
			g.drawImage(image, 0, 0, null);
		}
		finally
		{
			g.dispose();
		}
		return buffered;
	}

	/**
	 * Leaves the clipboard empty.
	 */
	public static void clearClipboard()
	{
		getClipboard().setContents(new ImageTransferable(null), null);
	}

	/**
	 * Puts the image back on the clipboard, marked as this program's own.
	 */
	public static void replaceCompatibleImageClipboardData(Image image, ClipboardOwner owner)
	{
		getClipboard().setContents(new ImageTransferable(image), owner);
	}

	public static boolean isCompatibleImageClipboardData()
	{
		return contains(COMPATIBLE_IMAGE_FLAVOR);
	}

	/**
	 * An image with the marker flavour; without an image it offers nothing.
	 */
	private static final class ImageTransferable implements Transferable
	{
		private final Image image;

		ImageTransferable(Image image)
		{
			this.image = image;
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return image == null ? new DataFlavor[0] : new DataFlavor[] {DataFlavor.imageFlavor, COMPATIBLE_IMAGE_FLAVOR};
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return image != null && (DataFlavor.imageFlavor.equals(flavor) || COMPATIBLE_IMAGE_FLAVOR.equals(flavor));
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
		{
			if (!isDataFlavorSupported(flavor))
			{
				throw new UnsupportedFlavorException(flavor);
			}
			return DataFlavor.imageFlavor.equals(flavor) ? image : "";
		}
	}
}
