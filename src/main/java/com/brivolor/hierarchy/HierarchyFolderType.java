package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * The type of a folder (HierarchyFolder.getFolderType), also read from the remote server.
 */
public class HierarchyFolderType extends HierarchyDistributedObject
{
	static final long serialVersionUID = -2305114986227407381L;

	public HierarchyFolderType()
	{
		this(null);
	}

	public HierarchyFolderType(Id id)
	{
		this(id, null);
	}

	public HierarchyFolderType(Id id, String name)
	{
		setId(id);
		setName(name);
	}
}
