package com.brivolor.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 sums of bytes.
 */
public final class MD5SumUtility
{
	private MD5SumUtility()
	{
	}

	/**
	 * The MD5 sum of the bytes as 32 lower-case hex digits.
	 */
	public static String getSum(byte[] bytes)
	{
		try
		{
			byte[] sum = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder b = new StringBuilder(32);
			for (int i = 0; i < sum.length; i++)
			{
				b.append(String.format("%02x", sum[i] & 0xff));
			}
			return b.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
