/*
 * System-wide settings record holding the default allowed permission names and five audit
 * switches, with its Id tagged as type 44. Each flag is a separate boolean field with a getter and
 * setter that only store and return it; nothing in this class acts on them.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchySystemSettings
extends HierarchyDistributedObject
{
	/**
	 * The array is kept and handed back by reference, so editing a returned array changes the
	 * stored setting.
	 */
	private String[]	defaultSecurityAllowPermissions	= null;
	/**
	 * The audit flags all start as false until a setter turns them on.
	 */
	private boolean		auditSQL						= false;
	private boolean		auditMethods					= false;
	private boolean		auditViews						= false;
	private boolean		auditSaves						= false;
	private boolean		auditDeletes					= false;
	
	public HierarchySystemSettings()	{
		this(null);
	}

	public HierarchySystemSettings(Id id)	{
		this(id, null);
	}
	
	public HierarchySystemSettings(Id id, String name)	{
		setId(id);
		setName(name);
	}

//---------------------------------------------------------------
	public String[] getDefaultSecurityAllowPermissions() {
		return defaultSecurityAllowPermissions;
	}
	
	public void setDefaultSecurityAllowPermissions(String[] value) {
		defaultSecurityAllowPermissions = value;
	}

	public boolean getAuditSQL() {
		return auditSQL;
	}

	public void setAuditSQL(boolean value) {
		auditSQL = value;
	}
	
	public boolean getAuditMethods() {
		return auditMethods;
	}

	public void setAuditMethods(boolean value) {
		auditMethods = value;
	}
	
	public boolean getAuditViews() {
		return auditViews;
	}

	public void setAuditViews(boolean value) {
		auditViews = value;
	}
	
	public boolean getAuditSaves() {
		return auditSaves;
	}

	public void setAuditSaves(boolean value) {
		auditSaves = value;
	}
	
	public boolean getAuditDeletes() {
		return auditDeletes;
	}

	public void setAuditDeletes(boolean value) {
		auditDeletes = value;
	}
	
//---------------------------------------------------------------
	public void	setId(Id value)	{
		super.setId(value);
		
		// Only a non-null Id receives the type code.
		if (value != null)
			value.setType(44);
	}
//---------------------------------------------------------------
}
