package com.brivolor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import org.junit.Test;

public class ModelValuesTest
{
	@Test
	public void timestampParsesSecondsOrDateOnly()
	{
		assertEquals(Timestamp.valueOf("2020-01-02 03:04:05"), TimestampValue.parsedTimestamp("2020-01-02 03:04:05"));
		assertEquals(Timestamp.valueOf("2020-01-02 00:00:00"), TimestampValue.parsedTimestamp("2020-01-02"));
		assertNull(TimestampValue.parsedTimestamp("02/01/2020"));
		assertNull(TimestampValue.parsedTimestamp(null));
	}

	@Test
	public void timestampFormatsIntoTheGivenTokenOrder()
	{
		assertEquals("12/31/2020 23:59:58", TimestampValue.formatTimestampString("2020-12-31 23:59:58", "mm/dd/yyyy hh:ii:ss"));
		assertEquals("31.12.2020 58-59-23", TimestampValue.formatTimestampString("2020-12-31 23:59:58", "dd.mm.yyyy ss-ii-hh"));
		// Month-first input is read as well; the default format, upper-case tokens and other lengths are left alone.
		assertEquals("2020/12/31 23:59:58", TimestampValue.formatTimestampString("12/31/2020 23:59:58", "yyyy/mm/dd hh:ii:ss"));
		assertEquals("2020-12-31 23:59:58", TimestampValue.formatTimestampString("2020-12-31 23:59:58", "YYYY-MM-DD HH:II:SS"));
		assertEquals("2020-12-31 23:59", TimestampValue.formatTimestampString("2020-12-31 23:59", "mm/dd/yyyy hh:ii:ss"));
		assertEquals("2020-12-31 23:59:58", TimestampValue.formatTimestampString("2020-12-31 23:59:58"));

		Timestamp ts = Timestamp.valueOf("2021-02-03 04:05:06.7");
		assertEquals("2021-02-03 04:05:06", new TimestampValue(ts).toString());
		assertEquals("null", new TimestampValue().toString());
		// Equality is by the same Timestamp object only.
		assertEquals(new TimestampValue(ts), new TimestampValue("other", ts));
		assertNotEquals(new TimestampValue(ts), new TimestampValue(new Timestamp(ts.getTime())));
	}

	@Test
	public void timestampValidatesTextAndKeystrokesAgainstItsMask()
	{
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try
		{
			TimestampValue tv = new TimestampValue();
			assertEquals("##~##~####~##~##~##", tv.getMask());
			assertEquals("__/__/____ __:__:__", tv.getDisplayMask());
			assertTrue(tv.isContextSensitiveMaskEnabled());

			assertTrue(TimestampValue.isValid("12-31-2020 00:00:00"));
			assertFalse(TimestampValue.isValid("12/31/2020 23:60:00"));
			assertFalse(TimestampValue.isValid("12/31/2020"));

			// Keystrokes into empty slots are checked against a filled-in copy of the text.
			assertTrue(tv.isContextSensitiveValid("__/__/____ __:__:__", '1', 0));
			assertTrue(tv.isContextSensitiveValid("02/__/____ __:__:__", '2', 3));
			assertTrue(tv.isContextSensitiveValid("02/29/____ __:__:__", '2', 6));
			assertFalse(tv.isContextSensitiveValid("02/3_/____ __:__:__", '1', 4));
			assertFalse(tv.isContextSensitiveValid("12/31/2020 __:__:__", '3', 11));
			assertTrue(tv.isContextSensitiveValid("12/31/2020 2_:__:__", '3', 12));
			assertFalse(tv.isContextSensitiveValid("12/31/2020 23:__:__", '7', 14));
			// A filled slot is never typed over.
			assertFalse(tv.isContextSensitiveValid("12/31/2020 23:59:58", '1', 0));
			assertFalse(tv.isContextSensitiveValid(null, '1', 0));
		}
		finally
		{
			Locale.setDefault(saved);
		}
	}

	@Test
	public void searchCriteriaKnowsTheEventAndTagObjectTypes()
	{
		SearchCriteria sc = new SearchCriteria();
		assertEquals(ObjectType.FILE, sc.getObjectType());
		ObjectType[] added = {SearchCriteria.OBJECT_ACTION_EVENT, SearchCriteria.OBJECT_ACTION_EVENT_TRANSACTION,
			SearchCriteria.OBJECT_DYNAMIC_TAG, SearchCriteria.OBJECT_EVENT, SearchCriteria.OBJECT_SCHEDULE_EVENT,
			SearchCriteria.OBJECT_SCHEDULE_EVENT_TRANSACTION};
		String[] texts = {"ACTION EVENT", "ACTION EVENT TRANSACTION", "DYNAMIC TAG", "EVENT", "SCHEDULE EVENT",
			"SCHEDULE EVENT TRANSACTION"};
		for (int i = 0; i < added.length; i++)
		{
			assertEquals(texts[i], added[i].toString());
			for (int j = 0; j < added.length; j++)
				assertEquals(i == j, added[i].equals(added[j]));
		}
		sc.setObjectType(SearchCriteria.OBJECT_SCHEDULE_EVENT);
		assertFalse(sc.getObjectType().equals(ObjectType.EVENT));
		// A field type made from text is found in a hash set by its constant.
		assertTrue(new HashSet<FieldType>(Arrays.asList(FieldType.KEYWORD_TYPE_DATE_VALUE)).contains(FieldType.getFieldType("datevalue")));
	}
}
