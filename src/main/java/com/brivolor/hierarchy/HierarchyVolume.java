/*
 * Storage volume record holding a space limit, the space in use and an engine identifier string,
 * as a distributed object whose Id is tagged as type 49. The constructors chain down to the
 * two-argument form, which sets the Id and then the name.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchyVolume
extends HierarchyDistributedObject
{
	/**
	 * Both space counters start at zero, and their setters store any long, negative ones included;
	 * nothing here ties usedSpace to maxSpace.
	 */
	private long		maxSpace			= 0;
	private long		usedSpace			= 0;
	private String		volumeEngineId		= null;
	
//---------------------------------------------------------------
	public HierarchyVolume()	{
		this(null);
	}

//---------------------------------------------------------------
	public HierarchyVolume(Id id)	{
		this(id, null);
	}

//---------------------------------------------------------------
	public HierarchyVolume(Id id, String name)	{
		setId(id);
		setName(name);
	}

//---------------------------------------------------------------
	public void	setId(Id value)	{
		super.setId(value);
		
		// Only a non-null Id receives the type code.
		if (value != null)
			value.setType(49);
	}
//---------------------------------------------------------------
	public String getVolumeEngineId() {
		return volumeEngineId;
	}
//---------------------------------------------------------------
	public void setVolumeEngineId(String value) {
		// Stored as given, null included.
		volumeEngineId = value;
	}

//---------------------------------------------------------------
	public long getMaxSpace() {
		return maxSpace;
	}
//---------------------------------------------------------------
	public void setMaxSpace(long value) {
		maxSpace = value;
	}
//---------------------------------------------------------------
	public long getUsedSpace() {
		return usedSpace;
	}
//---------------------------------------------------------------
	public void setUsedSpace(long value) {
		usedSpace = value;
	}
//---------------------------------------------------------------
}
