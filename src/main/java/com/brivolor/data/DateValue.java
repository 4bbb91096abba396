package com.brivolor.data;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a date (kept as a Timestamp) and the format its text is shown in.
 */
public class DateValue extends Value
{
	static final long serialVersionUID = 1L;

	private static final Pattern ISO_DATE = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})");
	private static final Pattern US_DATE = Pattern.compile("^(\\d{1,2})/(\\d{1,2})/(\\d{4})");

	private Timestamp value = null;
	/** Tokens yyyy, mm and dd (any case); null shows yyyy-mm-dd. */
	private String dateFormat = null;

	public DateValue()
	{
		this(null, null);
	}

	public DateValue(Timestamp value, String dateFormat)
	{
		setType(Value.DATE);
		this.value = value;
		this.dateFormat = dateFormat;
	}

	public Timestamp getValue()
	{
		return value;
	}

	public String getDateFormat()
	{
		return dateFormat;
	}

	public String toString()
	{
		if (value == null)
		{
			return "null";
		}
		String text = new SimpleDateFormat("yyyy-MM-dd").format(value);
		return dateFormat == null ? text : formatDateString(text, dateFormat);
	}

	/**
	 * Rewrites the date at the start of the value (yyyy-mm-dd or mm/dd/yyyy) into the format, whose
	 * tokens yyyy, mm and dd (any case) take the year, month and day. The value comes back
	 * unchanged when the format is null or no date starts it.
	 */
	public static String formatDateString(String value, String format)
	{
		if (value == null || format == null)
		{
			return value;
		}
		String year;
		String month;
		String day;
		Matcher m = ISO_DATE.matcher(value);
		if (m.find())
		{
			year = m.group(1);
			month = m.group(2);
			day = m.group(3);
		}
		else
		{
			m = US_DATE.matcher(value);
			if (!m.find())
			{
				return value;
			}
			month = m.group(1);
			day = m.group(2);
			year = m.group(3);
		}
		if (month.length() == 1)
		{
			month = "0" + month;
		}
		if (day.length() == 1)
		{
			day = "0" + day;
		}
		String result = format.replaceAll("(?i)yyyy", year);
		result = result.replaceAll("(?i)mm", month);
		return result.replaceAll("(?i)dd", day);
	}
}
