package com.brivolor.data;

/**
 * Internal value holder class representing a default Id value.
 */
public final class EmptyId extends Id {
    
    /** Serialization Key */
    static final long serialVersionUID = -936048265526857597L;
    
    /** Internal EmptyId lone value */
    private Id internalId = null;
    
    /**
     * Default constructor.
     */
    public EmptyId() {
        // Holds no inner Id, so toString gives "null" until setValue is called.
        this(null);
    }

    /**
     * Constructor.
     * 
     * @param value   value to set the id with
     */
    public EmptyId(Id value) {
        setValue(value);
    }
    
    public String toString() {
        return String.valueOf(internalId);
    }
    
    /**
     * Retrieves the sole contained value.
     * 
     * @return value of this Id.
     */
    public Id getEmptyValue() {
        return internalId;
    }

    /**
     * Sets the value of this class to represent.
     * 
     * @param value   value to set the id with
     */
    public void setValue(Id value) {
        internalId = value;
    }
    
    /**
     * Compares the held Id against the other object's text, not against the other object itself.
     */
    public boolean equals(Object value) {
        if (value == this) return true;
        
        if (value != null) return internalId != null && internalId.equals(value.toString());
        
        return false;
    }
}
