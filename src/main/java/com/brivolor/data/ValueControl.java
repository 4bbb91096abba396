/*
 * Holds the description of one named input control: its control kind, current value, several
 * identifiers, a callback, a data type, and required and multi-value flags, plus an optional array
 * of child controls that forms a tree. Each constructor chains down to the eight-argument one,
 * which assigns fields through the setters. Overloads that take required or adminId set those
 * fields after the chain returns. dataType and children are set only through their setters.
 */
package com.brivolor.data;

import java.io.Serializable;

/**
 * Describes a named control and its value, with optional child controls.
 */
public class ValueControl implements Serializable {
    
    private String name = null;
    private String control = null;
    private String value = null;
    private String referenceValueId = null;
    private String id = null;
    private String callback = null;
    private String typeId = null;
    private String dataType = null;
    /**
     * Defaults to false unless a constructor that takes the flag is used or setRequired is called.
     */
    private boolean required = false;
    private String adminId = null;
    private boolean multiValue = false;
    
    /**
     * Child controls, null when there are none; the setter stores and the getter returns the same
     * array reference.
     */
    private ValueControl[] children = null;
    
    public ValueControl() {
        this(null, null, null, null);
    }
    public ValueControl(String name, String control, String value, String id) {
        this(name, control, value, id, false);
    }
    public ValueControl(String name, String control, String value, String id, boolean required) {
        // The null literal selects the String callback overload, so the chain leaves required
        // false and it is set here afterward.
        this(name, control, value, id, null);
        this.required = required;
    }
    public ValueControl(String name, String control, String value, String id, String callback) {
        this(name, control, value, id, callback, false);
    }
    public ValueControl(String name, String control, String value, String id, String callback, 
    boolean required) {
        this(name, control, value, id, callback, required, null);
    }
    public ValueControl(String name, String control, String value, String id, 
    String callback, boolean required, String adminId) {
        // This chain passes null for referenceValueId and typeId and false for multiValue; only
        // the eight-argument constructor or the setters can set them.
        this(name, control, value, id, callback, null, null, false);
        this.required = required;
        this.adminId = adminId;
    }
    public ValueControl(String name, String control, String value, String id, 
    String callback, String referenceValueId, String typeId, boolean multiValue) {
        setId(id);
        setName(name);
        setValue(value);
        setControl(control);
        setCallback(callback);
        setReferenceValueId(referenceValueId);
        setTypeId(typeId);
        setMultiValue(multiValue);
    }
    public String getName() {
        return name;
    }
    public void setName(String value) {
        name = value;
    }
    public String getId() {
        return id;
    }
    public void setId(String value) {
        id = value;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public String getControl() {
        return control;
    }
    public void setControl(String value) {
        control = value;
    }
    public String getCallback() {
        return callback;
    }
    public void setCallback(String value) {
        callback = value;
    }
    public String getReferenceValueId() {
        return referenceValueId;
        
    }
    public void setReferenceValueId(String value) {
        referenceValueId = value;
    }
    public String getTypeId() {
        return typeId;
    }
    public void setTypeId(String value) {
        typeId = value;
    }
    public String getDataType() {
        return dataType;
    }
    public void setDataType(String value) {
        dataType = value;
    }
    public boolean getRequired() {
        return required;
    }
    public void setRequired(boolean value) {
        required = value;
    }
    public String getAdminId() {
        return adminId;
    }
    public void setAdminId(String value) {
        adminId = value;
    }
    public boolean getMultiValue() {
        return multiValue;
    }
    public void setMultiValue(boolean value) {
        multiValue = value;
    }
    public ValueControl[] getChildren() {
        return children;
    }
    public void setChildren(ValueControl[] value) {
        children = value;
    }
    
}
