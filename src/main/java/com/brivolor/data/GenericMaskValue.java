package com.brivolor.data;

/**
 * A text value entered through an input mask: '#' takes a digit and '~' marks a literal
 * separator; the display mask shows the empty field (for example "___-__-____").
 */
public class GenericMaskValue extends StringValue
{
	static final long serialVersionUID = 1L;

	private String mask;
	private String displayMask;
	private int maskLength;

	public GenericMaskValue(String mask, String displayMask, int maskLength)
	{
		this.mask = mask;
		this.displayMask = displayMask;
		this.maskLength = maskLength;
	}

	public String getMask()
	{
		return mask;
	}

	public String getDisplayMask()
	{
		return displayMask;
	}
}
