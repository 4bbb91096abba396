/*
 * Holds one file node of the hierarchy: its content bytes, the volume and path it sits under, its
 * original name, mime type, version name and a list of keyword values. It also carries flags for
 * cache origin, shortcut and encryption, a password for decryption, and image markups. Most
 * members are plain accessors that store the given reference without copying. The keyword list is
 * the one part with logic: addKeywordValue merges a new value in by id or keyword type, and
 * getKeywordValueByName finds a value by name, ignoring case. Fields marked transient, including
 * the password, the encryption flags and the markups, are left out of Java serialization and read
 * false or null afterwards.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;
import com.brivolor.io.ArrayUtility;

public class HierarchyFile extends HierarchyDistributedObject {
    static final long serialVersionUID = 1887914900395531415L;

    private byte[] bytes = null;
    private String volumeId = null;
    private String originalFileName = null;
    private String path = null;
    private HierarchyMimeType mimeType = null;
    private boolean isFromCache = false;
    private transient boolean passwordModeDecrypt = false;
    private transient String encryptionPassword = null;
    private HierarchyKeywordValue[] keywordValues = null;
    private String versionName = null;
    private transient boolean shortcut = false;
    private transient boolean encrypted = false;
    private transient HierarchyImageMarkup[] markups = null;

    public HierarchyFile() {
        this(null);
    }

    public HierarchyFile(Id id) {
        this(id, null);
    }

    public HierarchyFile(Id id, String name) {
        this(id, name, null);
    }

    public HierarchyFile(Id id, String name, HierarchyObject parent) {
        this(id, name, parent, null);
    }

    /**
     * Every shorter constructor ends here, passing null for each missing argument. The setId
     * called here is this class's override, so a non-null id is tagged as it is stored.
     */
    public HierarchyFile(Id id, String name, HierarchyObject parent, HierarchyObject[] children) {
        this.setId(id);
        this.setName(name);
        this.setParent(parent);
        this.setChildren(children);
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public void setBytes(byte[] value) {
        this.bytes = value;
    }

    public String getVolumeId() {
        return this.volumeId;
    }

    public void setVolumeId(String value) {
        this.volumeId = value;
    }

    @Override
    public void setId(Id value) {
        // Stores the id, then tags a non-null Id with this class's type code 0, which changes the
        // Id object the caller passed in. A null id is stored untagged.
        super.setId(value);
        if (value != null)
            value.setType(0);
    }

    public String getOriginalFileName() {
        return this.originalFileName;
    }

    public void setOriginalFileName(String value) {
        this.originalFileName = value;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public HierarchyMimeType getMimeType() {
        return this.mimeType;
    }

    public void setMimeType(HierarchyMimeType value) {
        this.mimeType = value;
    }

    public boolean getIsFromCache() {
        return this.isFromCache;
    }

    public void setIsFromCache(boolean value) {
        this.isFromCache = value;
    }

    public boolean getPasswordModeDecrypt() {
        return this.passwordModeDecrypt;
    }

    public void setPasswordModeDecrypt(boolean value) {
        this.passwordModeDecrypt = value;
    }

    public String getEncryptionPassword() {
        return this.encryptionPassword;
    }

    public void setEncryptionPassword(String value) {
        this.encryptionPassword = value;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setVersionName(String value) {
        this.versionName = value;
    }

    /**
     * Returns the first non-null entry whose name matches, ignoring case, so "Author" finds an
     * entry named "AUTHOR". Returns null when the list is null or nothing matches.
     */
    public HierarchyKeywordValue getKeywordValueByName(String name) {
        if (this.keywordValues != null) {
            for (int i = 0; i < this.keywordValues.length; i++) {
                if (this.keywordValues[i] == null)
                    continue;
                String n = this.keywordValues[i].getName();
                if (n.equalsIgnoreCase(name)) {
                    return this.keywordValues[i];
                }
            }
        }
        return null;
    }

    public HierarchyKeywordValue[] getKeywordValues() {
        return this.keywordValues;
    }

    public void setKeywordValues(HierarchyKeywordValue[] values) {
        this.keywordValues = values;
    }

    /**
     * Merges obj into the list in up to three passes: an entry with an equal id is replaced,
     * otherwise an entry with an equal keyword type id is replaced, otherwise obj is appended. A
     * null obj is ignored, null entries are skipped, and an entry lacking either id never matches
     * on that id.
     */
    public void addKeywordValue(HierarchyKeywordValue obj) {
        if (obj == null)
            return;
        // Works on the current array directly, so a replacement changes it in place and keeps its
        // length and order.
        HierarchyKeywordValue[] hos = this.keywordValues;
        // A null list is treated as empty, so both loops are skipped and obj becomes the only
        // element.
        if (hos == null)
            hos = new HierarchyKeywordValue[0];
        if (hos != null && hos.length > 0) {
            for (int x = 0; x < hos.length; x++) {
                if (hos[x] == null)
                    continue;
                Id id1 = hos[x].getId();
                Id id2 = obj.getId();
                if (id1 != null && id2 != null && id1.equals(id2)) {
                    hos[x] = obj;
                    return;
                }
            }
            // This pass runs only when no id matched, so an id match always wins. For example, a
            // new value with a fresh id but an existing keyword type replaces that type's old
            // value.
            for (int x = 0; x < hos.length; x++) {
                if (hos[x] == null)
                    continue;
                Id id1 = hos[x].getKeywordTypeId();
                Id id2 = obj.getKeywordTypeId();
                if (id1 != null && id2 != null && id1.equals(id2)) {
                    hos[x] = obj;
                    return;
                }
            }
        }
        // Grows the array through ArrayUtility.incrementArraySize, writes obj into the last slot
        // of the returned array, and stores that array through the setter.
        hos = (HierarchyKeywordValue[]) ArrayUtility.incrementArraySize(hos);
        hos[hos.length - 1] = obj;
        this.setKeywordValues(hos);
    }

    public boolean getShortcut() {
        return this.shortcut;
    }

    public void setShortcut(boolean value) {
        this.shortcut = value;
    }

    public boolean getEncrypted() {
        return this.encrypted;
    }

    public void setEncrypted(boolean value) {
        this.encrypted = value;
    }

    public HierarchyImageMarkup[] getMarkups() {
        return this.markups;
    }

    public void setMarkups(HierarchyImageMarkup[] values) {
        this.markups = values;
    }
}
