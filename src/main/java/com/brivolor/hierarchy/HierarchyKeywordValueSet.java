package com.brivolor.hierarchy;

import com.brivolor.data.Id;

/**
 * Groups several keyword values under one keyword type and object.
 */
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
     * The name comes from the array object's own toString, not from the text of its elements. Null
     * gives the literal "null".
     */
    public HierarchyKeywordValueSet(Id id, HierarchyKeywordValue[] value) {
        this.setId(id);
        if (value != null)
            this.setName(value.toString());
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

    /**
     * Tags a non-null Id with type 13 in place.
     */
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

    @Override
    public String toString() {
        if (this.values != null)
            return this.values.toString();
        return "null";
    }
}
