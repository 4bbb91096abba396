package com.brivolor.io;

import java.util.UUID;

public final class GUIDUtility
{
	private GUIDUtility()
	{
	}

	/**
	 * A new random GUID of 36 characters (hex digits and dashes), safe in file names.
	 */
	public static String generateGUIDString()
	{
		return UUID.randomUUID().toString();
	}
}
