/*
 * Per-user profile entry holding a raw byte value with a type label and the owning user's Id
 * string, as a distributed object whose Id is tagged as type 45.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchyUserProfileData
extends HierarchyDistributedObject
{
	/**
	 * The byte array is stored and returned by reference, so edits to a returned array change this
	 * entry.
	 */
	private byte[]		value						= null;
	private String		userId						= null;
	private String		valueType					= null;

	public HierarchyUserProfileData()	{
		this(null);
	}

	public HierarchyUserProfileData(Id id)	{
		this(id, null);
	}
	
	public HierarchyUserProfileData(Id id, String name)	{
		setId(id);
		setName(name);
	}

//---------------------------------------------------------------

	public byte[] getValue() {
		return value;
	}
	
	/**
	 * The parameter has the same name as the field, so this.value is needed to assign the field.
	 */
	public void setValue(byte[] value) {
		this.value = value;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String value) {
		userId = value;
	}
	
	public String getValueType() {
		return valueType;
	}
	
	public void setValueType(String value) {
		valueType = value;
	}
	
	
//---------------------------------------------------------------
	public void	setId(Id value)	{
		super.setId(value);
		
		// A null Id is passed on without a type code.
		if (value != null)
			value.setType(45);
	}
//---------------------------------------------------------------
}
