package com.brivolor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Locale;

import org.junit.Test;

public class ValueTest
{
	/** Timestamp text is parsed with its millis and written in the given format. */
	@Test
	public void timestampParsingAndFormat()
	{
		Timestamp ts = TimestampValue.parsedTimestamp("2020-12-31 23:59:58.123");
		assertEquals(123000000, ts.getNanos());
		assertNull(TimestampValue.parsedTimestamp("not a date"));
		assertEquals("12/31/2020 23:59:58", new TimestampValue(ts, "mm/dd/yyyy hh:ii:ss").toString());
		assertEquals("2020-12-31 23:59:58", TimestampValue.formatTimestampString("12/31/2020 23:59:58", "yyyy-mm-dd hh:ii:ss"));
	}

	/** Dates in either order take the format's tokens; other text comes back unchanged. */
	@Test
	public void dateFormatting()
	{
		assertEquals("31.12.2020", DateValue.formatDateString("2020-12-31", "dd.mm.yyyy"));
		assertEquals("2020-01-05", DateValue.formatDateString("1/5/2020", "yyyy-mm-dd"));
		assertEquals("soon", DateValue.formatDateString("soon", "yyyy-mm-dd"));
		assertEquals("2020-12-31", new TimestampValue(new DateValue(Timestamp.valueOf("2020-12-31 00:00:00"), null)).toString().substring(0, 10));
	}

	/** Type codes map both ways; reference has no mapping. */
	@Test
	public void typeConstants()
	{
		assertEquals(Value.BOOLEAN, Value.BOOLEAN_VALUE.getType());
		assertEquals(Value.DATE, Value.getIntConst(Value.getStringConst(Value.DATE)));
		assertEquals(-1, Value.getIntConst("reference"));
		assertEquals(Value.REFERENCE, new ReferenceValue().getType());
		assertEquals("___-__-____", Value.SSN_VALUE.getDisplayMask());
	}

	/** Rows find their values by name whatever the case. */
	@Test
	public void valueSetLookup()
	{
		ValueSet vs = new ValueSet();
		assertNull(vs.getValue("id"));
		vs.setValues(new Value[] {new StringValue("ID", "x1"), new IntValue(7)});
		assertEquals("x1", vs.getValue("id").toString());
		assertNull(vs.getValue("other"));
	}

	/** An EmptyId without an inner id equals nothing else, instead of throwing. */
	@Test
	public void emptyIdEquality()
	{
		assertFalse(new EmptyId().equals("abc"));
		assertTrue(new EmptyId(new GUIDId("ABC")).equals("abc"));
		assertTrue(GUIDId.ID_ADMIN_FOLDERS.equals(GUIDId.ID_ADMIN_FOLDERS.toString().toUpperCase()));
		assertEquals(46, GUIDId.ID_REPORT_AUDIT_SQL.getType());
	}

	/** Masked timestamp entry: the date must parse strictly and the time fields stay in range. */
	@Test
	public void timestampValidity()
	{
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try
		{
			assertTrue(TimestampValue.isValid("12/31/2020 23:59:58"));
			assertFalse(TimestampValue.isValid("12/31/2020 24:00:00"));
			assertFalse(TimestampValue.isValid("13/01/2020 10:00:00"));
			assertFalse(TimestampValue.isValid("12/31/2020 __:00:00"));
		}
		finally
		{
			Locale.setDefault(old);
		}
	}
}
