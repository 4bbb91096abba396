/*
 * Defines a fixed set of dispatch operation kinds as shared constant instances, each carrying a
 * label string. Two instances count as equal when their labels match, so an instance rebuilt by
 * deserialization still equals the constant with the same label.
 */
package com.brivolor.distributed;

import java.io.Serializable;

public final class DispatchType implements Serializable {

	public final static transient DispatchType GET = new DispatchType("GET");
	public final static transient DispatchType MULTIPLE_GET = new DispatchType("MULTIPLE_GET");
	public final static transient DispatchType SAVE = new DispatchType("SAVE");
	/**
	 * The label uses a space, not the underscore in the field name; equality and toString go by
	 * this label.
	 */
	public final static transient DispatchType LOCAL_GET = new DispatchType("LOCAL GET");
	public final static transient DispatchType LOCAL_SAVE = new DispatchType("LOCAL SAVE");
	public final static transient DispatchType DELETE = new DispatchType("DELETE");
	public final static transient DispatchType LOCAL_DELETE = new DispatchType("LOCAL DELETE");
	public final static transient DispatchType EXECUTE = new DispatchType("EXECUTE");
	static final long serialVersionUID = -8774924308278669655L;
	
	private String stringRep = null;

	protected DispatchType(String value) { stringRep = value; }
	

	public String toString() { return stringRep; }

	/**
	 * Equal when the argument is this object, or is a DispatchType whose label is non-null and
	 * matches this one's; a null label never equals anything but itself.
	 */
	public boolean equals(Object o)
	{
		if(o == this) return true;
		if(o instanceof DispatchType) {
			String s1 = toString();
			String s2 = o.toString();
			if(s1 != null && s2 != null && s1.equals(s2)) return true;
		}
		return false;
	}
}
