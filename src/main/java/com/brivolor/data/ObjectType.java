package com.brivolor.data;

import java.io.Serializable;
import java.util.Locale;

/**
 * Type-Safe implementation of an Enumeration pattern for a common
 * set of Object Types.
 */
public final class ObjectType implements Serializable {

    /**
     * Object type for a file.
     */
    public final static transient ObjectType FILE = new ObjectType("FILE");

    /**
     * Object type for a folder.
     */
    public final static transient ObjectType FOLDER = new ObjectType("FOLDER");
    
    /**
     * Object type for a folder type.
     */
    public final static transient ObjectType FOLDER_TYPE = new ObjectType("FOLDER TYPE");

    /**
     * Object type for a document index.
     */
    public final static transient ObjectType DOCUMENT_INDEX = new ObjectType("DOCUMENT INDEX");

    /**
     * Object type for a keyword type.
     */
    public final static transient ObjectType KEYWORD_TYPE = new ObjectType("KEYWORD TYPE");

    /**
     * Object type for a mime type.
     */
    public final static transient ObjectType MIME_TYPE = new ObjectType("MIME TYPE");
    
    /**
     * Object type for an icon.
     */
    public final static transient ObjectType ICON = new ObjectType("ICON");
    
    /**
     * Object type for a control type.
     */
    public final static transient ObjectType CONTROL_TYPE = new ObjectType("CONTROL TYPE");
    
    /**
     * Object type for a folder index.
     */
    public final static transient ObjectType FOLDER_INDEX = new ObjectType("FOLDER INDEX");
    
    /**
     * Object type for a duplicate rule.
     */
    public final static transient ObjectType DUPLICATE_RULE = new ObjectType("DUPLICATE RULE");
    
    /**
     * Object type for a search rule.
     */
    public final static transient ObjectType SEARCH_RULE = new ObjectType("SEARCH RULE");
    
    /**
     * Object type for an after index event.
     */
    public final static transient ObjectType AFTER_INDEX_EVENT = new ObjectType("AFTER INDEX EVENT");
    
    /**
     * Object type for a dynamic name.
     */
    public final static transient ObjectType DYNAMIC_NAME = new ObjectType("DYNAMIC NAME");

    /**
     * Object type for user profile data.
     */
    public final static transient ObjectType USER_PROFILE_DATA = new ObjectType("USER PROFILE DATA");

    /**
     * Object type for a dynamic tag.
     */
    public final static transient ObjectType DYNAMIC_TAG = new ObjectType("DYNAMIC TAG");

    /**
     * Object type for an action event.
     */
    public final static transient ObjectType ACTION_EVENT = new ObjectType("ACTION EVENT");

    /**
     * Object type for an action event transaction.
     */
    public final static transient ObjectType ACTION_EVENT_TRANSACTION = new ObjectType("ACTION EVENT TRANSACTION");

    /**
     * Object type for an event.
     */
    public final static transient ObjectType EVENT = new ObjectType("EVENT");

    /**
     * Object type for a schedule event.
     */
    public final static transient ObjectType SCHEDULE_EVENT = new ObjectType("SCHEDULE EVENT");

    /**
     * Object type for a schedule event transaction.
     */
    public final static transient ObjectType SCHEDULE_EVENT_TRANSACTION = new ObjectType("SCHEDULE EVENT TRANSACTION");

    /** Serialization Key */
    static final long serialVersionUID = 9077044037047293644L;
    
    /** String representation of the constant. */
    private String stringRep = null;

    /**
     * Default constructor.
     */
    public ObjectType() {
    }
    
    /**
     * Protected Single parameter constructor.
     * 
     * @param value   value to set the ObjectType with
     */
    protected ObjectType(String value) {
        // The text is the constant's identity. Multi-word types keep their spaces, as in "FOLDER
        // TYPE".
        stringRep = value;
    }

    /**
     * Returns null for an instance built with the default constructor.
     */
    public String toString() {
        return stringRep;
    }
    
    /**
     * Matches by text rather than identity, since a deserialized ObjectType is a new object. Case
     * is ignored but spaces are not: "folder type" equals FOLDER_TYPE, "FOLDERTYPE" does not.
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;
        
        // Only another ObjectType can match, never a String or FieldType with the same text.
        if (obj instanceof ObjectType && toString() != null) 
            if (toString().equalsIgnoreCase(obj.toString())) return true;
        
        return false;
    }

    /**
     * Matches equals: equal texts, ignoring case, give the same hash.
     */
    public int hashCode() {
        return (stringRep == null) ? 0 : stringRep.toUpperCase(Locale.ROOT).hashCode();
    }

}
