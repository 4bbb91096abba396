/*
 * Serializable wrapper around one HierarchyObject whose string form is the item's Id text.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

import java.io.Serializable;

public class HierarchySort
implements Serializable {

	private HierarchyObject		item	= null;

	public HierarchySort()	{
		this(null);
	}
	
	public HierarchySort(HierarchyObject item)	{
		this.item	= item;
	}
	
	public String toString()	{
		if (item != null)	{
			Id	id	= item.getId();
			
			if (id != null)
				return id.toString();
		}
		
		// Falls back to an empty string when there is no item or the item has no Id, so toString
		// never returns null.
		return "";
	}
	
	public HierarchyObject getItem()	{
		return item;
	}
}
