package com.brivolor.data;

/**
 * A text value that refers to the object with the reference id, and keeps the real value it
 * stands for.
 */
public class ReferenceValue extends StringValue
{
	static final long serialVersionUID = 1L;

	private String referenceId = null;
	private Value realValue = null;

	public ReferenceValue()
	{
		setType(Value.REFERENCE);
	}

	public String getReferenceId()
	{
		return referenceId;
	}

	public void setReferenceId(String value)
	{
		referenceId = value;
	}

	public Value getRealValue()
	{
		return realValue;
	}

	public void setRealValue(Value value)
	{
		realValue = value;
	}
}
