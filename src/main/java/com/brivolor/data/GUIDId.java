package com.brivolor.data;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Internal value holder class representing a GUIDId value.
 */
public final class GUIDId extends Id {
    
    /** Serialization Key */
    static final long serialVersionUID = -1699242382009645571L;
    
    /** Static lookup of internal field id's */
    private static transient HashMap internalFields = null;
    
    /** ID of ADMIN_FOLDERS */
    public final static transient GUIDId ID_ADMIN_FOLDERS = new GUIDId("ffaa0271-1b40-4fbe-b643-bea6137d9867");
    
    /** ID of ADMIN_FOLDER_TYPES */
    public final static transient GUIDId ID_ADMIN_FOLDER_TYPES = new GUIDId("ce108cf6-af18-4446-b661-6b886bf0261e");
    
    /** ID of ADMIN_DOCUMENT_INDEXES */
    public final static transient GUIDId ID_ADMIN_DOCUMENT_INDEXES = new GUIDId("be879ea7-712f-4aac-a24c-518796c6878a");
    
    /** ID of ADMIN_FOLDER_INDEXS */
    public final static transient GUIDId ID_ADMIN_FOLDER_INDEXS = new GUIDId("5fe2f9b8-b107-4552-9eea-66386a9fb883");
    
    /** ID of ADMIN_KEYWORD_TYPES */
    public final static transient GUIDId ID_ADMIN_KEYWORD_TYPES = new GUIDId("79980d0e-cdd6-411a-ab15-4c7735d63f77");
    
    /** ID of ADMIN_CACHE */
    public final static transient GUIDId ID_ADMIN_CACHE = new GUIDId("f2643363-4b9d-451f-b2f2-9a1b865e1edd");
    
    /** ID of ADMIN_SECURITY */
    public final static transient GUIDId ID_ADMIN_SECURITY = new GUIDId("7771419e-7506-456b-b461-7dec22ef88b1");
    
    /** ID of ADMIN_MIME_TYPES */
    public final static transient GUIDId ID_ADMIN_MIME_TYPES = new GUIDId("90ad2bc8-0a63-4cf6-ad64-080239a0e7d4");
        
    /** ID of ADMIN_ENGINES */
    public final static transient GUIDId ID_ADMIN_ENGINES = new GUIDId("5b637aa9-5713-40ee-9731-b7bf9efcec39");
    
    /** ID of ADMIN_ACTIVITY */
    public final static transient GUIDId ID_ADMIN_ACTIVITY = new GUIDId("582ff0e6-924d-4c99-8fe2-b1576c65de4a");
    
    /** ID of ADMIN_VOLUMES */
    public final static transient GUIDId ID_ADMIN_VOLUMES = new GUIDId("a949b66c-1589-4717-bc76-38c09e3a7ddf");
    
    /** ID of ADMIN_ICONS */
    public final static transient GUIDId ID_ADMIN_ICONS = new GUIDId("827c57ee-827b-4683-a68e-9e0aadb5c794");
    
    /** ID of ADMIN_CAPTURE_QUEUES */
    public final static transient GUIDId ID_ADMIN_CAPTURE_QUEUES = new GUIDId("a31451bf-ab25-4d1d-908c-37250a5652b9");
    
    /** ID of ADMIN_OCR_QUEUES */
    public final static transient GUIDId ID_ADMIN_OCR_QUEUES = new GUIDId("2bc93643-fd3e-4630-9683-f8184288931a");
    
    /** ID of ADMIN_USERS */
    public final static transient GUIDId ID_ADMIN_USERS = new GUIDId("a2997dac-a2c6-47d0-8bc0-e80397bd5669");
    
    /** ID of ADMIN_GROUPS */
    public final static transient GUIDId ID_ADMIN_GROUPS = new GUIDId("3b75714f-4cfd-4e52-9223-32002668a500");
    
    /** ID of ADMIN_PERMISSION_TYPES */
    public final static transient GUIDId ID_ADMIN_PERMISSION_TYPES = new GUIDId("450defbb-fbcb-4edd-89af-5437ae35a602");
    
    /** ID of ADMIN_OBJECT_TYPES */
    public final static transient GUIDId ID_ADMIN_OBJECT_TYPES = new GUIDId("f2d9d731-74db-449a-ac59-7f6bf09f620b");
    
    /** ID of ADMIN_DYNAMIC_NAMES */
    public final static transient GUIDId ID_ADMIN_DYNAMIC_NAMES = new GUIDId("db618f35-35dd-466e-a03b-c6f4725d775d");

    /** ID of ADMIN_SYSTEM_SETTINGS */
    public final static transient GUIDId ID_ADMIN_SYSTEM_SETTINGS = new GUIDId("ee6de51f-de55-4a26-964d-05b2f4068b0f");
 
    /** ID of ADMIN_USER_INTERFACE */
    public final static transient GUIDId ID_ADMIN_USER_INTERFACE = new GUIDId("c122b63b-85a3-488a-9b72-732c82d442c0");

    /** ID of ADMIN_REPORTS */
    public final static transient GUIDId ID_ADMIN_REPORTS = new GUIDId("c9b35ddc-bd30-472c-87c7-e79d7dd5745f");

    /** ID of ADMIN_STRUCTURE */
    public final static transient GUIDId ID_ADMIN_STRUCTURE = new GUIDId("186214fd-c426-4050-b8d5-a67c95ed4eb4");
    
    /** ID of ADMIN_SEARCH_INDEX */
    public final static transient GUIDId ID_ADMIN_SEARCH_INDEX = new GUIDId("e9d29adf-04f2-481b-9506-cee0c25a87e5");

    /** ID of ADMIN_QUEUES */
    public final static transient GUIDId ID_ADMIN_QUEUES = new GUIDId("3d8092f5-d501-4262-9f6c-9b3e9ab55bba");

    /** ID of ADMIN_SYSTEM */
    public final static transient GUIDId ID_ADMIN_SYSTEM = new GUIDId("86cfc76e-9807-4a12-ac6e-06ebf1de1013");

    /** ID of REPORT_AUDIT_METHOD */
    public final static transient GUIDId ID_REPORT_AUDIT_METHOD = new GUIDId("b74fe9e9-fedb-4e47-9ed4-ac6e4cf0227d");

    /** ID of REPORT_AUDIT_SQL */
    public final static transient GUIDId ID_REPORT_AUDIT_SQL = new GUIDId("5e06e198-da34-41d0-851e-cd7b5cc0b5bb");

    /** ID of REPORT_FOLDER */
    public final static transient GUIDId ID_REPORT_FOLDER = new GUIDId("fd39c9fe-2fbf-403b-ab0d-cfdf8ad7cda5");

    /** ID of REPORT_FOLDER_TYPE */
    public final static transient GUIDId ID_REPORT_FOLDER_TYPE = new GUIDId("920a9189-ac6f-4aea-aab7-44f030e294a1");

    /** ID of REPORT_AUDIT_TRANSACTION */
    public final static transient GUIDId ID_REPORT_AUDIT_TRANSACTION = new GUIDId("b0b993c3-5752-43da-9b5a-2cb668c4c233");

    /** ID of REPORT_FILE */
    public final static transient GUIDId ID_REPORT_FILE = new GUIDId("5d8811d6-8d48-470b-b0cd-0c05be157bf7");

    static {
        // This block runs after the constant initializers above, so every constant exists before
        // its type is set. Admin screen ids get type 10.
        ID_ADMIN_FOLDERS.setType(10);
        ID_ADMIN_FOLDER_TYPES.setType(10);
        ID_ADMIN_DOCUMENT_INDEXES.setType(10);
        ID_ADMIN_FOLDER_INDEXS.setType(10);
        ID_ADMIN_KEYWORD_TYPES.setType(10);
        ID_ADMIN_CACHE.setType(10);
        ID_ADMIN_SECURITY.setType(10);
        ID_ADMIN_MIME_TYPES.setType(10);
        ID_ADMIN_ENGINES.setType(10);
        ID_ADMIN_ACTIVITY.setType(10);
        ID_ADMIN_VOLUMES.setType(10);
        ID_ADMIN_ICONS.setType(10);
        ID_ADMIN_CAPTURE_QUEUES.setType(10);
        ID_ADMIN_OCR_QUEUES.setType(10);
        ID_ADMIN_USERS.setType(10);
        ID_ADMIN_GROUPS.setType(10);
        ID_ADMIN_PERMISSION_TYPES.setType(10);
        ID_ADMIN_OBJECT_TYPES.setType(10);
        ID_ADMIN_DYNAMIC_NAMES.setType(10);
        ID_ADMIN_USER_INTERFACE.setType(10);
        ID_ADMIN_REPORTS.setType(10);
        ID_ADMIN_STRUCTURE.setType(10);
        ID_ADMIN_SEARCH_INDEX.setType(10);
        ID_ADMIN_QUEUES.setType(10);
        ID_ADMIN_SYSTEM.setType(10);
        
        // System settings is an admin id but gets type 44, not 10.
        ID_ADMIN_SYSTEM_SETTINGS.setType(44);
        
        // Report ids share type 46.
        ID_REPORT_AUDIT_METHOD.setType(46);
        ID_REPORT_AUDIT_SQL.setType(46);
        ID_REPORT_FOLDER.setType(46);
        ID_REPORT_FOLDER_TYPE.setType(46);
        ID_REPORT_AUDIT_TRANSACTION.setType(46);
        ID_REPORT_FILE.setType(46);
    
    }
    
    /**
     * Default constructor.
     */
    public GUIDId() {
        // Leaves the guid null, so toString returns "null" and equals matches only this same
        // instance.
        this(null);
    }
    
    /**
     * Constructor.
     * 
     * @param value   value to set the id with
     */
    public GUIDId(String value) {
        setValue(value);
    }
    
    /**
     * Constructor
     * 
     * @param value value to set the id with
     * @param type type of the id
     */
    public GUIDId(String value, int type) {
        // Sets the type after the guid. The two are independent, and equals ignores the type.
        setValue(value);
        setType(type);
    }
    
    /**
     * Returns whether the given String ID is valid as an Admin only data object.
     * 
     * @param id the Id to check
     * @return true if it is an admin id, else false
     */
    public static synchronized boolean isAdminData(String id) {
        // Built once on the first call and then kept. Every public field of this class is keyed by
        // its text, including the report and settings ids whatever their type.
        if (internalFields == null) {
            internalFields = new HashMap();
            // getFields returns public fields only, so the private internalFields map is not
            // picked up.
            Field[] fs = GUIDId.class.getFields();
            // A throwaway instance for Field.get. The constants are static, so the instance
            // argument is not used for them.
            GUIDId gi = new GUIDId();
            Object current = null;
            
            for (int i=0; i<fs.length; i++) {
                try {
                    current = fs[i].get(gi);
                    // Only the keys matter. The map itself is stored as a placeholder value.
                    internalFields.put(current.toString(), internalFields);
                } catch (IllegalArgumentException e) {
                    // we want to try to get the rest
                } catch (IllegalAccessException e) {
                    // we want to try to get the rest
                }
            }
        }
        // Exact, case-sensitive key match, unlike equals. An upper-case form of an admin guid
        // returns false here.
        if ((internalFields != null) && (internalFields.containsKey(id)))
            return true;
        
        return false;
    }
    
    /**
     * Report ids share type 46, so each report id gives its own name (the report's visible name);
     * any other id gives its type number.
     */
    public String getTypeString() {
        if (equals(ID_REPORT_AUDIT_METHOD)) return "Audit Method";
        if (equals(ID_REPORT_AUDIT_TRANSACTION)) return "Audit Transaction";
        if (equals(ID_REPORT_AUDIT_SQL)) return "Audit SQL";
        if (equals(ID_REPORT_FOLDER)) return "Folder";
        if (equals(ID_REPORT_FOLDER_TYPE)) return "Folder Type";
        if (equals(ID_REPORT_FILE)) return "File";
        return String.valueOf(getType());
    }
    
    /**
     * Gives "null" when no guid is set.
     */
    public String toString() {
        return String.valueOf(value);
    }
    
    /**
     * Returns the guid value of this id.
     * 
     * @return value of this Id.
     */
    public String getValue() {
        return value;
    }
    
    /**
     * Sets the guid of this id.
     * 
     * @param value   value to set the id with
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * Compares the guid text with any object's toString, ignoring case and type. So the plain
     * String "FFAA0271-1B40-4FBE-B643-BEA6137D9867" equals ID_ADMIN_FOLDERS.
     */
    public boolean equals(Object value) {
        if (value == this) return true;
        
        if (value != null) 
            if (this.value != null)
                return this.value.equalsIgnoreCase(value.toString());
        
        return false;
    }
}
