/*
 * Records one history entry: the security user, the kind of transaction, the id of the affected
 * object as a string, and a free-text description, alongside the inherited id and name. Values are
 * stored as given, and setId tags a non-null Id with type code 59.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchyHistoryTransaction extends HierarchyDistributedObject {

    private static final long serialVersionUID = -7787772924164936562L;

    private HierarchySecurityUser user;
    private HierarchyHistoryTransactionType transactionType;
    private String objectId;
    private String description;

    public HierarchyHistoryTransaction() {
        this(null);
    }

    public HierarchyHistoryTransaction(Id id) {
        this(id, null);
    }

    /**
     * Takes no parent or children, unlike most hierarchy classes here. The two shorter
     * constructors pass null for a missing id or name.
     */
    public HierarchyHistoryTransaction(Id id, String name) {
        user = null;
        transactionType = null;
        objectId = null;
        description = null;
        setId(id);
        setName(name);
    }

    public HierarchySecurityUser getUser() {
        return user;
    }

    public void setUser(HierarchySecurityUser value) {
        user = value;
    }

    public HierarchyHistoryTransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(HierarchyHistoryTransactionType value) {
        transactionType = value;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String value) {
        objectId = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        description = value;
    }

    @Override
    public void setId(Id value) {
        super.setId(value);
        if (value != null)
            value.setType(59);
    }
}
