/*
 * Folder node of a hierarchy tree that adds a folder type, keyword values and a link to another
 * folder it stands for. Each constructor chains to the five-argument one, which sets id, name,
 * parent and children through the setters, so the overriding setId below runs.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;
import com.brivolor.io.ArrayUtility;

public class HierarchyFolder extends HierarchyDistributedObject {
  // Add a unique serialVersionUID for classes that need to be globally serialized.
  static final long serialVersionUID = -609538163794342628L;

  /**
   * The HierarchyFolderType value of this folder.
   */
  private HierarchyFolderType folderType = null;
  /**
   * Additional keyword values stored for this folder.
   */
  private HierarchyKeywordValue[] keywordValues = null;
  /**
   * Another folder that this tree branch represents.
   */
  private HierarchyFolder reference = null;

  public HierarchyFolder() { this(null); }

  public HierarchyFolder(Id id) { this(id, null); }

  public HierarchyFolder(Id id, String name) { this(id, name, null); }

  public HierarchyFolder(Id id, String name, HierarchyObject parent) { this(id, name, parent, null); }

  public HierarchyFolder(Id id, String name, HierarchyObject parent, HierarchyObject[] children) {
    super();

    setId(id);
    setName(name);
    setParent(parent);
    setChildren(children);
  }

  /**
   * A non-null id has its type set to 1 as it is stored; a null id is stored without that step.
   */
  public void setId(Id value) {
    super.setId(value);

    if (value != null)
      value.setType(1);
  }

  public HierarchyFolderType getFolderType() { return folderType; }

  public void setFolderType(HierarchyFolderType value) { folderType = value; }

  public HierarchyFolder getReference() { return reference; }

  public void setReference(HierarchyFolder value) { reference = value; }

  public HierarchyKeywordValue[] getKeywordValues() { return keywordValues; }

  public void setKeywordValues(HierarchyKeywordValue[] values) { keywordValues = values; }

  /**
   * With no keyword values yet, this starts from an empty array, so the first add leaves a
   * one-entry array.
   */
  public void addKeywordValue(HierarchyKeywordValue obj) {
    HierarchyKeywordValue[] hos = keywordValues;

    if (hos == null)
      hos = new HierarchyKeywordValue[0];

    hos = (HierarchyKeywordValue[])ArrayUtility.incrementArraySize(hos);
    // The new value goes in the last slot of the array returned by incrementArraySize.
    hos[hos.length - 1] = obj;

    setKeywordValues(hos);
  }
}// End of class HierarchyFolder.
