/*
 * Permission type record: a distributed hierarchy object whose Id gets type code 30 each time
 * setId receives a non-null Id, the constructors included.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchySecurityPermissionType
extends HierarchyDistributedObject
{

	public HierarchySecurityPermissionType()	{
		this(null);
	}

	public HierarchySecurityPermissionType(Id id)	{
		this(id, null);
	}
	
	public HierarchySecurityPermissionType(Id id, String name)	{
		setId(id);
		setName(name);
	}

//---------------------------------------------------------------
	public void	setId(Id value)	{
		super.setId(value);
		
		// A null Id is passed to the superclass but gets no type code.
		if (value != null)
			value.setType(30);
	}
//---------------------------------------------------------------
}
