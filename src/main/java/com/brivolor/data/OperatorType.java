package com.brivolor.data;

import java.io.Serializable;
import java.util.Locale;

/**
 * Type-Safe implementation of an Enumeration pattern for a common
 * set of Operator Types.
 */
public final class OperatorType implements Serializable {

    /**
     * Operator type for an equal operator.
     */
    public final static transient OperatorType EQUAL = new OperatorType("=");

    /**
     * Operator type for a not equal operator.
     */
    public final static transient OperatorType NOT_EQUAL = new OperatorType("!=");

    /**
     * Operator type for a like operator.
     */
    public final static transient OperatorType LIKE = new OperatorType("LIKE");

    /**
     * Operator type for a not like operator.
     */
    public final static transient OperatorType NOT_LIKE = new OperatorType("NOT LIKE");
    
    /**
     * Operator type for a greater than operator.
     */
    public final static transient OperatorType GREATER_THAN = new OperatorType(">");
    
    /**
     * Operator type for a less than operator.
     */
    public final static transient OperatorType LESS_THAN = new OperatorType("<");
    
    /** Serialization Key */
    static final long serialVersionUID = -6556399314293844778L;
    
    /** String representation of the constant. */
    private String stringRep = null;

    /**
     * Default constructor.
     */
    public OperatorType() {
    }
    
    /**
     * Protected Single parameter constructor.
     * 
     * @param value   value to set the OperatorType with
     */
    protected OperatorType(String value) {
        // The text is the operator itself, such as "!=" or "NOT LIKE", and toString returns it
        // unchanged.
        stringRep = value;
    }

    public String toString() {
        return stringRep;
    }
    
    /**
     * Equal by text ignoring case, so a deserialized copy or one built as "like" matches LIKE.
     * Objects that are not OperatorTypes never match.
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;
        
        if (obj instanceof OperatorType && toString() != null) 
            if (toString().equalsIgnoreCase(obj.toString())) return true;
        
        return false;
    }

    /**
     * Matches equals: equal texts, ignoring case, give the same hash.
     */
    public int hashCode() {
        return (stringRep == null) ? 0 : stringRep.toUpperCase(Locale.ROOT).hashCode();
    }

}
