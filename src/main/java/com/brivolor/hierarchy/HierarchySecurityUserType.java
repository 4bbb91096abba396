/*
 * User type record holding the class name and function name used for authentication as plain
 * strings, with its Id tagged as type 36. Nothing here loads or calls the named class.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchySecurityUserType
extends HierarchyDistributedObject
{
	/**
	 * Both strings start as null and are stored as given, null included.
	 */
	private String	authenticationClassName		= null;
	private String	authenticationFunctionName	= null;
	
	public HierarchySecurityUserType()	{
		this(null);
	}

	public HierarchySecurityUserType(Id id)	{
		this(id, null);
	}
	
	public HierarchySecurityUserType(Id id, String name)	{
		setId(id);
		setName(name);
	}

//---------------------------------------------------------------

	public String getAuthenticationClassName() {
		return authenticationClassName;
	}
	
	public void setAuthenticationClassName(String value) {
		authenticationClassName = value;
	}
	
	public String getAuthenticationFunctionName() {
		return authenticationFunctionName;
	}
	
	public void setAuthenticationFunctionName(String value) {
		authenticationFunctionName = value;
	}
	
//---------------------------------------------------------------
	public void	setId(Id value)	{
		super.setId(value);
		
		// A null Id is handed to the superclass without a type code.
		if (value != null)
			value.setType(36);
	}
//---------------------------------------------------------------
}
