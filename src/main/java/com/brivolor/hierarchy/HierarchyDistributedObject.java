package com.brivolor.hierarchy;

/**
 * The base of the hierarchy beans that are exchanged with the remote server and kept in the
 * engine cache. It adds nothing to HierarchyObject: each subclass overrides setId to stamp its
 * id's type, and setId, getText, setText and toString stay open for them.
 */
public class HierarchyDistributedObject extends HierarchyObject
{
	static final long serialVersionUID = 4517802395618735402L;

	public HierarchyDistributedObject()
	{
		super();
	}
}
