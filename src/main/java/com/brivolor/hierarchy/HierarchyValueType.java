/*
 * Value type record that links a static folder and an ordered array of folder indexes, with its Id
 * tagged as type 6 through setId. The constructors chain down to the two-argument form, which sets
 * the Id first and then the name.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchyValueType
extends HierarchyDistributedObject {

	private HierarchyFolder				staticFolder		= null;
	/**
	 * The array is kept and returned as the same reference, so changes to it are visible through
	 * this object.
	 */
	private HierarchyFolderIndex[]		hierarchy			= null;
	
//---------------------------------------------------------------
	public HierarchyValueType()	{
		this(null);
	}

//---------------------------------------------------------------
	public HierarchyValueType(Id id)	{
		this(id, null);
	}

//---------------------------------------------------------------
	public HierarchyValueType(Id id, String name)	{
		setId(id);
		setName(name);
	}

//---------------------------------------------------------------
	public HierarchyFolderIndex[] getHierarchy() {
		return hierarchy;
	}

//---------------------------------------------------------------
	public void setHierarchy(HierarchyFolderIndex[] value) {
		hierarchy	= value;
	}

//---------------------------------------------------------------
	public void	setId(Id value)	{
		super.setId(value);
		
		// Tagging runs after the superclass stores the Id, and only when the Id is non-null.
		if (value != null)
			value.setType(6);
	}

//---------------------------------------------------------------
	public HierarchyFolder getStaticFolder() {
		return staticFolder;
	}

//---------------------------------------------------------------
	public void setStaticFolder(HierarchyFolder value) {
		// Accepts null; nothing here links the folder to the hierarchy array.
		staticFolder	= value;
	}
	
//---------------------------------------------------------------
}
