/*
 * User record holding its login details, e-mail address, and the roles, permissions and groups
 * assigned to it, with its Id tagged as type 27. The constructors go through setId and setName, so
 * an Id passed at construction is tagged too.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchySecurityUser
extends HierarchyDistributedObject
{

	/**
	 * The three array fields are stored and returned as the same references, so a caller that
	 * edits a returned array changes this user's assignments.
	 */
	private HierarchySecurityUserRole[]		roles				= null;
	private HierarchySecurityPermission[]	permissions			= null;
	private HierarchySecurityGroup[]		groups				= null;
	private String							loginId				= null;
	/**
	 * Stored and returned exactly as given; this class does nothing else with the value.
	 */
	private String							password			= null;
	private String							emailAddress		= null;
	
	public HierarchySecurityUser()	{
		this(null);
	}

	public HierarchySecurityUser(Id id)	{
		this(id, null);
	}
	
	public HierarchySecurityUser(Id id, String name)	{
		setId(id);
		setName(name);
	}
	
	public HierarchySecurityUserRole[] getRoles() {
		return roles;
	}
	
	public void setRoles(HierarchySecurityUserRole[] values) {
		roles = values;
	}
	
	public HierarchySecurityGroup[] getGroups() {
		return groups;
	}
	
	public void setGroups(HierarchySecurityGroup[] values) {
		groups = values;
	}
	
	public HierarchySecurityPermission[] getPermissions() {
		return permissions;
	}
	
	public void setPermissions(HierarchySecurityPermission[] values) {
		permissions = values;
	}
	
	public String getLoginId() {
		return loginId;
	}
	
	public void setLoginId(String value) {
		loginId = value;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String value) {
		password = value;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}
	
	public void setEmailAddress(String value) {
		emailAddress = value;
	}
	
//---------------------------------------------------------------
	public void	setId(Id value)	{
		super.setId(value);
		
		// Tagging happens after the superclass has received the Id, and only for a non-null Id.
		if (value != null)
			value.setType(27);
	}
//---------------------------------------------------------------
}
