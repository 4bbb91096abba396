/*
 * Describes a mime type: its file extension and the keyword types that belong to it, both stored
 * as given. setId tags a non-null Id with type code 34, and the shorter constructors pass null for
 * a missing id or name.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchyMimeType extends HierarchyDistributedObject {

    private static final long serialVersionUID = 8845943038436464230L;
    private HierarchyKeywordType[] keywordTypes = null;
    private String extension = null;

    public HierarchyMimeType() {
        this(null);
    }

    public HierarchyMimeType(Id id) {
        this(id, null);
    }

    public HierarchyMimeType(Id id, String name) {
        this.setId(id);
        this.setName(name);
    }

    public HierarchyKeywordType[] getKeywordTypes() {
        return this.keywordTypes;
    }

    public void setKeywordTypes(HierarchyKeywordType[] values) {
        this.keywordTypes = values;
    }

    public String getExtension() {
        return this.extension;
    }

    public void setExtension(String value) {
        this.extension = value;
    }

    @Override
    public void setId(Id value) {
        super.setId(value);
        if (value != null)
            value.setType(34);
    }
}
