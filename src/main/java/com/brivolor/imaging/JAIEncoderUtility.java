package com.brivolor.imaging;

import com.brivolor.exception.ImageException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Writes images through javax.imageio: JPEG, PNG and BMP, multi-page TIFF and animated GIF
 * through the sequence writers, and PDF (one page per image) through Apache PDFBox.
 */
public final class JAIEncoderUtility
{
	/**
	 * The JPEG quality of javax.imageio (0 smallest file, 1 best image) for every later JPEG;
	 * below 0 the writer's default.
	 */
	private static float jpegCompression = -1f;

	/**
	 * Hundredths of a second between the frames of an animated GIF.
	 */
	private static final int GIF_FRAME_DELAY = 10;

	private JAIEncoderUtility()
	{
	}

	/**
	 * Sets the JPEG quality for later encodings, from 0 to 1; other values throw
	 * IllegalArgumentException.
	 */
	public static void setJPEGCompression(float value)
	{
		if (!(value >= 0f && value <= 1f))
		{
			throw new IllegalArgumentException("The JPEG compression must be from 0 to 1, not " + value + ".");
		}
		jpegCompression = value;
	}

	public static byte[] encode(BufferedImage image, ImageFormat format) throws ImageException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		write(new BufferedImage[] {image}, format, baos);
		return baos.toByteArray();
	}

	public static void encodeToFile(BufferedImage image, ImageFormat format, String fileName) throws ImageException
	{
		writeFile(new BufferedImage[] {image}, format, fileName);
	}

	/**
	 * Joins the image files (PNG or any readable format) into one multi-page TIFF.
	 */
	public static void encodeMultiPageTiffToFile(String[] imageFiles, String fileName) throws ImageException
	{
		writeFile(read(imageFiles), ImageFormat.MULTI_PAGE_TIFF, fileName);
	}

	/**
	 * Joins the image files into one PDF with a page of each image's size per image.
	 */
	public static void encodePDFToFile(String[] imageFiles, String fileName) throws ImageException
	{
		writeFile(read(imageFiles), ImageFormat.PDF, fileName);
	}

	/**
	 * Joins the image files into one looping animated GIF.
	 */
	public static void encodeAnimatedGifToFile(String[] imageFiles, String fileName) throws ImageException
	{
		writeFile(read(imageFiles), ImageFormat.ANIMATED_GIF, fileName);
	}

	private static BufferedImage[] read(String[] imageFiles) throws ImageException
	{
		if (imageFiles == null || imageFiles.length == 0)
		{
			throw new ImageException("There are no images to join.");
		}
		BufferedImage[] images = new BufferedImage[imageFiles.length];
		for (int i = 0; i < imageFiles.length; i++)
		{
			images[i] = JAIDecoderUtility.decodeAsBuffered(imageFiles[i]);
		}
		return images;
	}

	private static void writeFile(BufferedImage[] images, ImageFormat format, String fileName) throws ImageException
	{
		try (OutputStream os = new FileOutputStream(fileName))
		{
			write(images, format, os);
		}
		catch (IOException ioe)
		{
			throw new ImageException("'" + fileName + "' could not be written: " + ioe.getMessage(), ioe);
		}
	}

	private static void write(BufferedImage[] images, ImageFormat format, OutputStream os) throws ImageException
	{
		try
		{
			if (format == ImageFormat.PDF)
			{
				writePDF(images, os);
			}
			else if (format == ImageFormat.MULTI_PAGE_TIFF || format == ImageFormat.ANIMATED_GIF)
			{
				writeSequence(images, format, os);
			}
			else
			{
				writeSingle(images[0], format, os);
			}
		}
		catch (IOException | RuntimeException e)
		{
			throw new ImageException("The image could not be encoded as " + format + ": " + e.getMessage(), e);
		}
	}

	private static void writeSingle(BufferedImage image, ImageFormat format, OutputStream os) throws IOException, ImageException
	{
		String name = format == ImageFormat.JPEG ? "jpeg" : format.getFileExtension();
		if (format != ImageFormat.PNG)
		{
			// JPEG and BMP take no alpha channel or palette image.
			int type = image.getType();
			if (type != BufferedImage.TYPE_INT_RGB && type != BufferedImage.TYPE_3BYTE_BGR && type != BufferedImage.TYPE_BYTE_GRAY)
			{
				image = ImageUtility.convertColor(image, "rgb");
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName(name).next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (format == ImageFormat.JPEG && jpegCompression >= 0f)
		{
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(jpegCompression);
		}
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(os))
		{
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
		}
		finally
		{
			writer.dispose();
		}
	}

	private static void writeSequence(BufferedImage[] images, ImageFormat format, OutputStream os) throws IOException
	{
		boolean gif = format == ImageFormat.ANIMATED_GIF;
		ImageWriter writer = ImageIO.getImageWritersByFormatName(gif ? "gif" : "tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (!gif)
		{
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType("LZW");
		}
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(os))
		{
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < images.length; i++)
			{
				IIOMetadata metadata = null;
				if (gif)
				{
					metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(images[i]), param);
					setGifFrameMetadata(metadata, i == 0);
				}
				writer.writeToSequence(new IIOImage(images[i], null, metadata), param);
			}
			writer.endWriteSequence();
		}
		finally
		{
			writer.dispose();
		}
	}

	/**
	 * Gives a GIF frame its delay and, on the first frame, the loop-forever extension.
	 */
	private static void setGifFrameMetadata(IIOMetadata metadata, boolean first) throws IOException
	{
		String formatName = metadata.getNativeMetadataFormatName();
		IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(formatName);
		IIOMetadataNode gce = child(root, "GraphicControlExtension");
		gce.setAttribute("disposalMethod", "none");
		gce.setAttribute("userInputFlag", "FALSE");
		gce.setAttribute("transparentColorFlag", "FALSE");
		gce.setAttribute("delayTime", Integer.toString(GIF_FRAME_DELAY));
		gce.setAttribute("transparentColorIndex", "0");
		if (first)
		{
			IIOMetadataNode ext = new IIOMetadataNode("ApplicationExtension");
			ext.setAttribute("applicationID", "NETSCAPE");
			ext.setAttribute("authenticationCode", "2.0");
			ext.setUserObject(new byte[] {1, 0, 0});
			child(root, "ApplicationExtensions").appendChild(ext);
		}
		metadata.setFromTree(formatName, root);
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name)
	{
		for (int i = 0; i < root.getLength(); i++)
		{
			if (root.item(i).getNodeName().equals(name))
			{
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}

	private static void writePDF(BufferedImage[] images, OutputStream os) throws IOException
	{
		try (PDDocument document = new PDDocument())
		{
			for (int i = 0; i < images.length; i++)
			{
				int w = images[i].getWidth();
				int h = images[i].getHeight();
				PDPage page = new PDPage(new PDRectangle(w, h));
				document.addPage(page);
				PDImageXObject image = LosslessFactory.createFromImage(document, images[i]);
				try (PDPageContentStream content = new PDPageContentStream(document, page))
				{
					content.drawImage(image, 0, 0, w, h);
				}
			}
			document.save(os);
		}
	}
}
