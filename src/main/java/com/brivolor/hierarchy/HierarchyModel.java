/*
 * Adapts a tree of HierarchyObject nodes to Swing's TreeModel so a JTree can show it. Child
 * lookups are passed to the nodes themselves, while the owning Tree decides which nodes sit
 * directly under the root. setRoot and reload build the path from a node up to the root with
 * getPathToRoot and send it to each registered listener as a structure-changed event, so views
 * re-read that subtree. Until setRoot is called, getRoot returns null and reload sends nothing.
 */
package com.brivolor.hierarchy;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class HierarchyModel
implements TreeModel {

	protected HierarchyObject			rootObject		= null;

	protected EventListenerList			listenerList	= new EventListenerList();
	/**
	 * Owning tree; only getPathToRoot uses it, to ask whether a node is a top-level item under the
	 * root.
	 */
	protected Tree						tree			= null;

//--------------------------------------------
	HierarchyModel(Tree value)	{
		tree					= value;
	}
//--------------------------------------------
	public void addTreeModelListener(TreeModelListener l)	{
		listenerList.add(TreeModelListener.class, l);
	}
//--------------------------------------------
	public Object	getChild(Object parent, int index) {
		return ((HierarchyObject)parent).getChild(index);
	}
//--------------------------------------------
	public int	getChildCount(Object parent) {
		return	((HierarchyObject)parent).getChildCount();
	}
//--------------------------------------------
	public int	getIndexOfChild(Object parent, Object child) {
		return	((HierarchyObject)parent).getIndexOfChild((HierarchyObject)child);
	}
//--------------------------------------------
	public Object getRoot()	{
		return rootObject;
	}
//--------------------------------------------
	public boolean isLeaf(Object node)	{
		HierarchyObject		item		= (HierarchyObject)node;
		HierarchyObject[]	children	= item.getChildren();
		
		// A node is a leaf only when getChildren returns null; an empty array still counts as
		// having children.
		if (children != null)
			return false;
		
		return true;
	}
//--------------------------------------------
	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}
//--------------------------------------------
	public void valueForPathChanged(TreePath path, Object newValue) {
	}
//--------------------------------------------
	public void reload()	{
		reload(rootObject);
	}
//--------------------------------------------
	public void reload(HierarchyObject object)	{
		// A null node, as before setRoot, sends no event.
		if (object != null)
			fireTreeStructureChanged(this, getPathToRoot(object), null, null);
		
	}
//--------------------------------------------
	protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children)	{
		Object[]		listeners	= listenerList.getListenerList();
		TreeModelEvent	e			= null;
		
		// The listener list holds class and listener pairs, so the loop steps by two from the end;
		// the event is built on the first match and shared by every listener after it.
		for (int i=listeners.length-2;i >= 0; i-=2) {
			if (listeners[i] == TreeModelListener.class) {
				if (e == null)
					e = new TreeModelEvent(source, path, childIndices, children);
				
				((TreeModelListener)listeners[i+1]).treeStructureChanged(e);
			}
		}
	}
//--------------------------------------------
	public HierarchyObject[]	getPathToRoot(HierarchyObject aItem)	{
		return getPathToRoot(aItem, 0);
	}
//--------------------------------------------
	protected HierarchyObject[]	getPathToRoot(HierarchyObject obj, int depth)	{
		HierarchyObject[] retNodes	= null;
		
		if (obj == null)
			return null;
		
		// depth counts this node plus the nodes already below it on the path, so the top-level
		// branch can size the whole array at once.
		depth++;
		
		/* If we have the root node, then we are root */
		if (obj == rootObject) {
			return new HierarchyObject[] { rootObject };
		}
		/* If we are a top-level item directly below the root... */
		else if (tree.isRootItem(obj))	{
			// Example: for X whose parent P is a top-level item, depth is 2 here, the array has 3
			// slots holding root and P, and X's frame then fills index 3-1.
			retNodes	= new HierarchyObject[depth + 1];
			retNodes[0]	= rootObject;
			retNodes[1]	= obj;
			return retNodes;
		}
		
		HierarchyObject parentItem	= obj.getParent();
		
		/* Recurse up through the parent. */
		HierarchyObject[] objs	= getPathToRoot(parentItem, depth);

		if (objs == null)
			return null;
		
		// Each frame fills its own slot, counted back from the end of the array sized in the
		// top-level branch.
		objs[objs.length-depth]	= obj;
		
		return objs;
	}
//---------------------------------------------------------------
	public void setRoot(HierarchyInternalTreeRoot value)	{
		rootObject	= value;
		reload(rootObject);
	}
//---------------------------------------------------------------
}
