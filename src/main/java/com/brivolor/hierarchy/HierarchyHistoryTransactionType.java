/*
 * Names a kind of history transaction and holds nothing beyond the inherited id and name. Its
 * setId, which each constructor also runs, tags a non-null Id with type code 58.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchyHistoryTransactionType extends HierarchyDistributedObject {

    private static final long serialVersionUID = -5492194827097085188L;

    public HierarchyHistoryTransactionType() {
        this(null);
    }

    public HierarchyHistoryTransactionType(Id id) {
        this(id, null);
    }

    public HierarchyHistoryTransactionType(Id id, String name) {
        setId(id);
        setName(name);
    }

    @Override
    public void setId(Id value) {
        super.setId(value);
        if (value != null)
            value.setType(58);
    }
}
