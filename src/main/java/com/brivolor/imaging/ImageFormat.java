package com.brivolor.imaging;

/**
 * The image formats the encoder writes. The constants are compared by identity and their
 * names are passed on as the -imageFormat argument of a native capture program.
 */
public enum ImageFormat
{
	JPEG("jpg"),
	PNG("png"),
	BMP("bmp"),
	PDF("pdf"),
	MULTI_PAGE_TIFF("tif"),
	ANIMATED_GIF("gif");

	private final String fileExtension;

	ImageFormat(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	/**
	 * Returns the file extension without the dot, for example "jpg".
	 */
	public String getFileExtension()
	{
		return fileExtension;
	}
}
