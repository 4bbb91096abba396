package com.brivolor.data;

import java.io.Serializable;

/**
 * This Value class is the abstract class for all the
 * various supported datatypes.
 */ 
public abstract class Value implements Serializable {
    // Static Types
    public final static transient String STRING_CONST = "string";
    public final static transient String BYTE_CONST = "byte";
    public final static transient String SHORT_CONST = "short";
    public final static transient String INT_CONST = "int";
    public final static transient String LONG_CONST = "long";
    public final static transient String BOOLEAN_CONST = "boolean";
    public final static transient String BYTE_ARRAY_CONST = "bytearray";
    public final static transient String TIMESTAMP_CONST = "timestamp";
    public final static transient String DATE_CONST = "date";
    public final static transient String FLOAT_CONST = "float";
    public final static transient String DOUBLE_CONST = "double";
    public final static transient String REFERENCE_CONST = "reference";

    /**
     * getStringConst and getIntConst map codes 0 to 10 both ways. REFERENCE has a string constant
     * but neither method maps it: getStringConst(REFERENCE) is null and getIntConst("reference")
     * is -1.
     */
    public final static transient int STRING = 0;
    public final static transient int BYTE = 1;
    public final static transient int SHORT = 2;
    public final static transient int INT = 3;
    public final static transient int LONG = 4;
    public final static transient int BOOLEAN = 5;
    public final static transient int BYTE_ARRAY = 6;
    public final static transient int TIMESTAMP = 7;
    public final static transient int DATE = 8;
    public final static transient int FLOAT = 9;
    public final static transient int DOUBLE = 10;
    public final static transient int REFERENCE = 11;
    
    // Masked input types
    public final static transient int SSN = 12;
    public final static transient int PHONE_NUMBER = 13;
    
    /**
     * These instances are created while Value itself is still being initialized. Subclass
     * constructors may use only compile-time constants of Value, since these fields can still be
     * null at that point.
     */
    public final static transient StringValue STRING_VALUE = new StringValue();
    public final static transient ByteArrayValue BYTE_ARRAY_VALUE = new ByteArrayValue();
    public final static transient BooleanValue BOOLEAN_VALUE = new BooleanValue();
    public final static transient IntValue INT_VALUE = new IntValue();
    public final static transient ByteValue BYTE_VALUE = new ByteValue();
    public final static transient ShortValue SHORT_VALUE = new ShortValue();
    public final static transient LongValue LONG_VALUE = new LongValue();
    public final static transient FloatValue FLOAT_VALUE = new FloatValue();
    public final static transient DoubleValue DOUBLE_VALUE = new DoubleValue();
    public final static transient TimestampValue TIMESTAMP_VALUE = new TimestampValue();
    public final static transient DateValue DATE_VALUE = new DateValue();
    
    public final static transient GenericMaskValue SSN_VALUE = new GenericMaskValue("###~##~####", "___-__-____", 11);
    public final static transient GenericMaskValue PHONE_NUMBER_VALUE = new GenericMaskValue("~###~###~####", "(___)___-____", 12);
    /**
     * Fixed so that serialized forms stay readable; changing it breaks deserialization of stored
     * instances.
     */
    static final long serialVersionUID = 1437468159692890427L;
    
    /**
     * Given the int const for a datatype, return the String const.
     *
     * @param   value the integer constant for the datatype.
     * @return  the string const for the datatype.
     */
    public static String getStringConst(int value) {
        // Any code without a mapping returns null.
        if (value == STRING) {
            return STRING_CONST;
        }
        else if (value == BYTE) {
            return BYTE_CONST;
        }
        else if (value == SHORT) {
            return SHORT_CONST;
        }
        else if (value == INT) {
            return INT_CONST;
        }
        else if (value == LONG) {
            return LONG_CONST;
        }
        else if (value == BOOLEAN) {
            return BOOLEAN_CONST;
        }
        else if (value == BYTE_ARRAY) {
            return BYTE_ARRAY_CONST;
        }
        else if (value == TIMESTAMP) {
            return TIMESTAMP_CONST;
        }
        else if (value == DATE) {
            return DATE_CONST;
        }
        else if (value == FLOAT) {
            return FLOAT_CONST;
        }
        else if (value == DOUBLE) {
            return DOUBLE_CONST;
        }
        else {
            return null;
        }
    }
    /**
     * Given the string const for a datatype, return the int const.
     *
     * @param   value the string constant for the datatype.
     * @return  the int const for the datatype.
     */
    public static int getIntConst(String value) {
        // Matching ignores case; null or unknown text returns -1.
        if (value == null) {
            return -1;
        }
        if (value.equalsIgnoreCase(STRING_CONST)) {
            return STRING;
        }
        else if (value.equalsIgnoreCase(BYTE_CONST)) {
            return BYTE;
        }
        else if (value.equalsIgnoreCase(SHORT_CONST)) {
            return SHORT;
        }
        else if (value.equalsIgnoreCase(INT_CONST)) {
            return INT;
        }
        else if (value.equalsIgnoreCase(LONG_CONST)) {
            return LONG;
        }
        else if (value.equalsIgnoreCase(BOOLEAN_CONST)) {
            return BOOLEAN;
        }
        else if (value.equalsIgnoreCase(BYTE_ARRAY_CONST)) {
            return BYTE_ARRAY;
        }
        else if (value.equalsIgnoreCase(TIMESTAMP_CONST)) {
            return TIMESTAMP;
        }
        else if (value.equalsIgnoreCase(DATE_CONST)) {
            return DATE;
        }
        else if (value.equalsIgnoreCase(FLOAT_CONST)) {
            return FLOAT;
        }
        else if (value.equalsIgnoreCase(DOUBLE_CONST)) {
            return DOUBLE;
        }
        else {
            return -1;
        }
    }
    
    /**
     * Stays STRING until a subclass constructor calls setType.
     */
    private int type = STRING;
    private String name = null;
    
    /**
     * Return the type of the value.
     *
     * @return  the type of this value object.
     */
    public int getType() {
        return type;
    }
    /**
     * Set the type for the value.
     *
     * @param   value the constant that represents the given datatype.
     * @return  none.
     * @see     Value
     */
    protected void setType(int value) {
        type = value;
    }
    /**
     * Return a flag indicating whether the Value object is the same.
     *
     * @return  true if the objects are equal and false otherwise.
     */
    public boolean equals(Object value) {
        // Identity only, unless a subclass overrides this.
        if (value == this) {
            // Instance Equality Implies Value Equality
            return true;
        }
        return false;
    }
    /**
     * Get the name of the value.
     *
     * @return  the name of the value.
     */
    public String getName() {
        return(name);
    }
    /**
     * Set the name of the value.
     *
     * @param   value the name of the value.
     * @return  none.
     */
    public void setName(String value) {
        name = value;
    }
    /**
     * The presentation mask for the Value.
     *
     * @return  the presentation mask for the Value.
     */
    public String getDisplayMask() {
        return "";
    }
    /**
     * Return the input mask for the value.
     *
     * @return  the format representation for the value, or null if there is none.
     * @see     Value
     */
    public String getMask() {
        return null;
    }
    /**
     * Return the Value for the given text; always null here.
     *
     * @param   type the type of Value to be returned.
     * @param   text the text value to be placed into the Value object.
     * @return  null.
     * @see     Value
     */
    public static Value getValue(Value type, String text) {
        // Always returns null, whatever the arguments.
        return null;
    }
    /**
     * Get available values for mask replacement.
     *
     */
    public String[] getAvailableMaskValues() {
        return null;
    }
    /**
     * Return a flag indicating whether the context sensitive mask is 
     * enabled.
     *
     * @return  true if enabled and false otherwise.
     */
    public boolean isContextSensitiveMaskEnabled() {
        // Off by default; TimestampValue turns it on.
        return false;
    }
    /**
     * Return true if the value in text at the specified index
     * is valid as a datatype.
     *
     * @param   text the value the user is attempting to enter.
     * @param   newPosition the index where the keystroke occured.
     * @return  true if it is valid and false otherwise.
     */
    public boolean isContextSensitiveValid(String text, char newChar, int newPosition) {
        // Accepts every keystroke unless a subclass overrides this.
        return true;
    }
    
}
