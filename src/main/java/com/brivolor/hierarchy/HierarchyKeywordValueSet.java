/*
 * Groups several keyword values that share one keyword type and one owning object. The array is
 * stored as given, and setId tags a non-null Id with type code 13.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

import java.util.Arrays;

public class HierarchyKeywordValueSet extends HierarchyDistributedObject {

    private HierarchyKeywordValue[] values = null;
    private Id keywordTypeId = null;
    private Id objectId = null;

    public HierarchyKeywordValueSet() {
        this(null);
    }

    public HierarchyKeywordValueSet(Id id) {
        this(id, null);
    }

    /**
     * The name lists the text of the elements, as in "[a, b]". Null gives the literal "null".
     */
    public HierarchyKeywordValueSet(Id id, HierarchyKeywordValue[] value) {
        this.setId(id);
        if (value != null)
            this.setName(Arrays.toString(value));
        else
            this.setName("null");
        this.setValue(value);
    }

    public HierarchyKeywordValue[] getValue() {
        return this.values;
    }

    public void setValue(HierarchyKeywordValue[] value) {
        this.values = value;
    }

    @Override
    public void setId(Id value) {
        super.setId(value);
        if (value != null)
            value.setType(13);
    }

    public Id getObjectId() {
        return this.objectId;
    }

    public void setObjectId(Id value) {
        this.objectId = value;
    }

    public Id getKeywordTypeId() {
        return this.keywordTypeId;
    }

    public void setKeywordTypeId(Id value) {
        this.keywordTypeId = value;
    }

    /**
     * Uses the same format as the name set by the constructor, but builds it from the current
     * array on each call, so it follows later setValue calls. Each element prints through its own
     * toString.
     */
    @Override
    public String toString() {
        if (this.values != null)
            return Arrays.toString(this.values);
        return "null";
    }
}
