/*
 * Holds one keyword value: a Value, the id of its keyword type, the id of the object it is
 * attached to, and a multi-value flag. Its name and toString both show the value's text, or the
 * literal "null" when there is no value. The static convertToReferenceValues builds a new array in
 * which any value that is not already a ReferenceValue is wrapped as one pointing at its element's
 * id.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.EmptyId;
import com.brivolor.data.Id;
import com.brivolor.data.ReferenceValue;
import com.brivolor.data.StringValue;
import com.brivolor.data.Value;
import com.brivolor.exception.DataResourceException;
import com.brivolor.io.SerialUtility;

import java.io.IOException;

public class HierarchyKeywordValue extends HierarchyDistributedObject {
    static final long serialVersionUID = -674802564437161673L;

    private Value value = null;
    private Id keywordTypeId = null;
    private Id objectId = null;
    private boolean multiValue = false;

    public HierarchyKeywordValue() {
        this(null);
    }

    public HierarchyKeywordValue(Id id) {
        this(id, null);
    }

    /**
     * The name is set only here, from the value's text. Later setValue calls leave the name
     * unchanged, while toString always reads the current value.
     */
    public HierarchyKeywordValue(Id id, Value value) {
        this.setId(id);
        if (value != null)
            this.setName(value.toString());
        else
            this.setName("null");
        this.setValue(value);
    }

    public Value getValue() {
        return this.value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    @Override
    public void setId(Id value) {
        super.setId(value);
        if (value != null)
            value.setType(4);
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
        if (this.value != null)
            return this.value.toString();
        return "null";
    }

    /**
     * Returns null for a null array, otherwise a new array of the same length. Each element first
     * goes through SerialUtility.copy, and an IOException there ends the whole call as a
     * DataResourceException with the same message and cause.
     */
    public static HierarchyKeywordValue[] convertToReferenceValues(HierarchyKeywordValue[] vals,
            boolean assignEmptyIds) throws DataResourceException {
        if (vals == null)
            return null;
        HierarchyKeywordValue[] na = new HierarchyKeywordValue[vals.length];
        for (int i = 0; i < vals.length; i++) {
            HierarchyKeywordValue h = null;
            try {
                h = (HierarchyKeywordValue) SerialUtility.copy(vals[i]);
            } catch (IOException ioe) {
                throw new DataResourceException(ioe.getMessage(), ioe);
            }
            na[i] = h;
            if (h != null) {
                Value v = h.getValue();
                // Values that are already a ReferenceValue are kept as they are. Any other value
                // is wrapped: a StringValue contributes its raw string, other types their toString
                // text, and the original stays reachable as the real value.
                if (v != null && !(v instanceof ReferenceValue)) {
                    ReferenceValue rv = new ReferenceValue();
                    rv.setReferenceId(h.getId().toString());
                    rv.setName(v.getName());
                    String sv = null;
                    if (v instanceof StringValue)
                        sv = ((StringValue) v).getValue();
                    else
                        sv = v.toString();
                    rv.setValue(sv);
                    rv.setRealValue(v);
                    h.setValue(rv);
                }
                // Runs after the reference id was read, so the wrapped value keeps the old id
                // while the element gets a new EmptyId, which setId tags with type code 4.
                if (assignEmptyIds)
                    h.setId(new EmptyId());
            }
        }

        return na;
    }

    public boolean getMultiValue() {
        return this.multiValue;
    }

    public void setMultiValue(boolean value) {
        this.multiValue = value;
    }
}
