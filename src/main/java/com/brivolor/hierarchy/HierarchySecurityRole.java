/*
 * Security role record holding its permission list and role type, with its Id tagged as type 26 by
 * setId, which the constructors call.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchySecurityRole
extends HierarchyDistributedObject
{

	/**
	 * Returned and replaced as the same array reference, so changes a caller makes to the array
	 * also change this role.
	 */
	private HierarchySecurityPermission[]	permissions		= null;
	private HierarchySecurityRoleType		roleType		= null;
	
	public HierarchySecurityRole()	{
		this(null);
	}

	public HierarchySecurityRole(Id id)	{
		this(id, null);
	}
	
	public HierarchySecurityRole(Id id, String name)	{
		setId(id);
		setName(name);
	}
	
	public HierarchySecurityPermission[] getPermissions() {
		return permissions;
	}
	
	public void setPermissions(HierarchySecurityPermission[] values) {
		permissions = values;
	}
	
	public HierarchySecurityRoleType getRoleType() {
		return roleType;
	}
	
	public void setRoleType(HierarchySecurityRoleType value) {
		roleType = value;
	}
//---------------------------------------------------------------
	public void	setId(Id value)	{
		super.setId(value);
		
		// Tagging runs after the superclass has received the Id; a null Id skips it.
		if (value != null)
			value.setType(26);
	}
//---------------------------------------------------------------
}
