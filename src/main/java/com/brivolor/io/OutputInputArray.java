package com.brivolor.io;

import com.brivolor.data.StringValue;
import com.brivolor.email.Base64Utility;

import java.io.IOException;
import java.io.Serializable;

/**
 * One node of the expected output to input tree of ConsoleProcessEngine: when the program's
 * output ends with the output, the input is written to it and the children become the next
 * level. With base64Encoded both output and input hold Base64 text.
 */
public class OutputInputArray implements Serializable
{
	private static final long serialVersionUID = 1L;

	String output = null;
	String input = null;
	boolean base64Encoded = false;
	OutputInputArray[] children = null;

	public OutputInputArray()
	{
	}

	public String getOutput()
	{
		return output;
	}

	public void setOutput(String value)
	{
		output = value;
	}

	public String getInput()
	{
		return input;
	}

	public void setInput(String value)
	{
		input = value;
	}

	public boolean isBase64Encoded()
	{
		return base64Encoded;
	}

	public void setBase64Encoded(boolean value)
	{
		base64Encoded = value;
	}

	public OutputInputArray[] getChildren()
	{
		return children;
	}

	public void setChildren(OutputInputArray[] value)
	{
		children = value;
	}

	/**
	 * True when this entry's output, decoded when it is Base64, equals the given text.
	 */
	public boolean containsOutputValue(String value)
	{
		String out = output;
		if (out != null && base64Encoded)
		{
			try
			{
				out = new String(Base64Utility.decode(out));
			} catch (IOException ioe)
			{
				return false;
			}
		}
		return out != null && out.equals(value);
	}

	/**
	 * Returns copies of the entries with the %tags% of plain outputs and inputs expanded. The
	 * children are kept as they are; they are expanded when their level is reached.
	 */
	public static OutputInputArray[] expandStrings(OutputInputArray[] values)
	{
		if (values == null)
		{
			return null;
		}
		OutputInputArray[] result = new OutputInputArray[values.length];
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] != null)
			{
				OutputInputArray oia = new OutputInputArray();
				oia.base64Encoded = values[i].base64Encoded;
				oia.children = values[i].children;
				oia.output = values[i].output;
				oia.input = values[i].input;
				if (!oia.base64Encoded)
				{
					oia.output = StringValue.expandString(oia.output);
					oia.input = StringValue.expandString(oia.input);
				}
				result[i] = oia;
			}
		}
		return result;
	}
}
