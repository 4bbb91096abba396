/*
 * Role type record that adds no fields of its own; it differs from its superclass only in tagging
 * its Id as type 37 in setId.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchySecurityRoleType
extends HierarchyDistributedObject
{

	public HierarchySecurityRoleType()	{
		this(null);
	}

	public HierarchySecurityRoleType(Id id)	{
		this(id, null);
	}
	
	public HierarchySecurityRoleType(Id id, String name)	{
		setId(id);
		setName(name);
	}

//---------------------------------------------------------------
	public void	setId(Id value)	{
		super.setId(value);
		
		// A null Id is stored without a type code.
		if (value != null)
			value.setType(37);
	}
//---------------------------------------------------------------
}
