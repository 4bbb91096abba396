/*
 * Role condition record naming a class and a function as two plain strings, with its Id tagged as
 * type 33 by setId. Nothing in this class resolves or calls the names it stores.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchySecurityRoleCondition
extends HierarchyDistributedObject
{
	
	/**
	 * Both name fields start out null and accept any string, null included.
	 */
	private String	className		= null;
	private String	functionName	= null;
	
	public HierarchySecurityRoleCondition()	{
		this(null);
	}
	
	public HierarchySecurityRoleCondition(Id id)	{
		this(id, null);
	}
	
	public HierarchySecurityRoleCondition(Id id, String name)	{
		setId(id);
		setName(name);
	}

//---------------------------------------------------------------

	public String getClassName() {
		return className;
	}
	
	public void setClassName(String value) {
		className = value;
	}
	
	public String getFunctionName() {
		return functionName;
	}
	
	public void setFunctionName(String value) {
		functionName = value;
	}
	
//---------------------------------------------------------------
	public void	setId(Id value)	{
		super.setId(value);
		
		// Only a non-null Id receives the type code.
		if (value != null)
			value.setType(33);
	}
//---------------------------------------------------------------
}
