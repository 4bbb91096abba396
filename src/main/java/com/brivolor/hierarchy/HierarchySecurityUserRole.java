/*
 * Links one role to an optional condition for a user assignment, as a distributed object whose Id
 * is tagged as type 31.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchySecurityUserRole
extends HierarchyDistributedObject
{
	/**
	 * These two fields have package access, so code in this package can set them without going
	 * through setRole or setCondition.
	 */
	HierarchySecurityRole			role		= null;
	HierarchySecurityRoleCondition	condition	= null;
	
	public HierarchySecurityUserRole()	{
		this(null);
	}

	public HierarchySecurityUserRole(Id id)	{
		this(id, null);
	}
	
	public HierarchySecurityUserRole(Id id, String name)	{
		setId(id);
		setName(name);
	}
	
	public HierarchySecurityRole getRole() {
		return role;
	}
	
	public void setRole(HierarchySecurityRole value) {
		role = value;
	}
	
	public HierarchySecurityRoleCondition getCondition() {
		return condition;
	}
	
	public void setCondition(HierarchySecurityRoleCondition value) {
		condition = value;
	}

//---------------------------------------------------------------
	public void	setId(Id value)	{
		super.setId(value);
		
		// Only a non-null Id gets the type code.
		if (value != null)
			value.setType(31);
	}
//---------------------------------------------------------------
}
