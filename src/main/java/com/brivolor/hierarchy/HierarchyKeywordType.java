/*
 * Defines a keyword type: the ids it links to, its value type as both an int code and an Id, a
 * control type id, and flags for system level and multiple values. Fields are stored as given, and
 * setId tags a non-null Id with type code 3.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;
import com.brivolor.data.Value;

public class HierarchyKeywordType extends HierarchyDistributedObject {
    static final long serialVersionUID = 3150701646059473609L;

    private Id[] links = null;
    /**
     * Defaults to 0. It can be set directly, or from a name through the String overload of
     * setValueType. It is independent of valueTypeId, and no setter here keeps the two in step.
     */
    private int valueType = 0;
    private Id valueTypeId = null;
    private Id controlTypeId = null;
    private boolean systemLevel = false;
    private boolean multiValue = false;

    public HierarchyKeywordType() {
        this(null);
    }

    public HierarchyKeywordType(Id id) {
        this(id, null);
    }

    public HierarchyKeywordType(Id id, String name) {
        this.setId(id);
        this.setName(name);
    }

    public Id[] getLinks() {
        return this.links;
    }

    public void setLinks(Id[] values) {
        this.links = values;
    }

    public int getValueType() {
        return this.valueType;
    }

    public void setValueType(int value) {
        this.valueType = value;
    }

    public Id getValueTypeId() {
        return this.valueTypeId;
    }

    public void setValueTypeId(Id value) {
        this.valueTypeId = value;
    }

    /**
     * Converts the name to its int code with Value.getIntConst and stores the result through the
     * int overload.
     */
    public void setValueType(String value) {
        this.setValueType(Value.getIntConst(value));
    }

    public Id getControlTypeId() {
        return this.controlTypeId;
    }

    public void setControlTypeId(Id value) {
        this.controlTypeId = value;
    }

    public boolean getSystemLevel() {
        return this.systemLevel;
    }

    public void setSystemLevel(boolean value) {
        this.systemLevel = value;
    }

    @Override
    public void setId(Id value) {
        super.setId(value);
        if (value != null)
            value.setType(3);
    }

    public boolean getMultiValue() {
        return this.multiValue;
    }

    public void setMultiValue(boolean value) {
        this.multiValue = value;
    }
}
