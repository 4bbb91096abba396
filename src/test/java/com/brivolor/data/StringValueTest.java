package com.brivolor.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivolor.performance.TimerUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class StringValueTest
{
	/** main lists the system properties, then the parent folder of user.home. */
	@Test
	public void mainPrintsPropertiesAndUsersRoot() throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			StringValue.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		String text = out.toString();
		assertTrue(text.contains("java.version=" + System.getProperty("java.version")));
		String root = new File(System.getProperty("user.home")).getParentFile().getCanonicalPath();
		assertTrue(text.contains("users.root: " + root));
	}

	/** Several tags in one string. */
	@Test
	public void expandStringTags()
	{
		String s = StringValue.expandString("%user.name%%tab%%literal('a b')%%space%x%empty%%endline%");
		assertEquals(System.getProperty("user.name") + "\ta b x\n", s);
		assertEquals(36, StringValue.expandString("%guid%").length());
		assertEquals("[%nosuch%]", StringValue.expandString("[%nosuch%]", true, null, null));
		assertEquals("[]", StringValue.expandString("[%nosuch%]"));
		assertEquals(null, StringValue.expandString(null));
	}

	/** Date tags read one instant; %weekofyear% reads the week of the year. */
	@Test
	public void dateTags()
	{
		long now = System.currentTimeMillis();
		String s = StringValue.expandString("%year%-%month%-%day% %weekofyear% %date%");
		String[] p = s.split(" ");
		assertEquals(String.format("%02d", TimerUtility.getWeekOfYear(now)), p[1]);
		assertEquals(p[0], p[2]);
		assertTrue(p[2].matches("\\d{4}-\\d{2}-\\d{2}"));
		String d = StringValue.expandString("%date%", false, "dd.mm.yyyy", null);
		assertEquals(p[2].substring(8) + "." + p[2].substring(5, 7) + "." + p[2].substring(0, 4), d);
	}

	/** The delimiter goes on the last token only when the value ends with it. */
	@Test
	public void splitKeepsDelimiters()
	{
		assertArrayEquals(new String[] {"a,", "b"}, StringValue.splitIntoSubstrings("a,b", ",", true));
		assertArrayEquals(new String[] {"a,", "b,"}, StringValue.splitIntoSubstrings("a,b,", ",", true));
		assertArrayEquals(new String[] {"a", "b"}, StringValue.splitIntoSubstrings("a,,b", ",", false));
		assertArrayEquals(new String[] {"a", "b", "c"}, StringValue.splitIntoSubstrings("a,b;c", new String[] {",", ";"}));
		assertEquals("x-x-", StringValue.replaceAll("aBab", "ab", "x-"));
	}
}
