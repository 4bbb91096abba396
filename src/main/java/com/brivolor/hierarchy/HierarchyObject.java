package com.brivolor.hierarchy;

import com.brivolor.data.Couple;
import com.brivolor.data.GUIDId;
import com.brivolor.data.Id;
import com.brivolor.data.StringPair;
import com.brivolor.data.ValueChoice;
import com.brivolor.io.ArrayUtility;

import java.io.Serializable;

/**
 * An object that represents a single node in a hierarchical tree. This class can be used by any structure that needs
 * to save and transmit hierarchical tree type data.
 */
public class HierarchyObject implements Serializable {
  // Add a unique serialVersionUID for classes that need to be globally serialized.
  static final long serialVersionUID = -5778871885074172587L;

  /**
   * The name of this document. The name is displayed as the text inside the JTree for this node.
   */
  private String name = null;

  /**
   * Indicates the parent to this object.
   */
  private HierarchyObject parent = null;
  /**
   * Indicates all children elements in this collection.
   */
  private HierarchyObject[] children = null;
  /**
   * The identifier of the node.
   */
  private Id id = null;
  /**
   * The identifier for the icon type of this object.
   */
  private Id iconId = null;
  /**
   * Indicates whether the JTree is allowed to process any transaction that has been assigned. If it is false, no
   * processing will be allowed. If it is true, then the correct processing will occur.
   */
  private boolean transaction = false;
  /**
   * Alternate display text for this object.
   */
  private String text = null;
  /**
   * The time this object was created.
   */
  private String createTime = null;

  /**
   * Default constructor.
   */
  public HierarchyObject() { this(null); }

  public HierarchyObject(Id id) { this(id, null); }

  /**
   * Parameterized constructor.
   * @param id The unique identifier for this class.
   */
  public HierarchyObject(Id id, String name) { this(id, name, null); }

  public HierarchyObject(Id id, String name, HierarchyObject parent) { this(id, name, parent, null); }

  /**
   * Parameterized constructor.
   */
  public HierarchyObject(Id id, String name, HierarchyObject parent, HierarchyObject[] children) {
    this(id, name, parent, children, false);
  }

  /**
   * Parameterized constructor. By default this does not add itself to the parent. However if the flag is set and a
   * parent is given, it adds itself to the parent's children.
   */
  public HierarchyObject(Id id, String name, HierarchyObject parent, HierarchyObject[] children,
                         boolean addChildToParent) {
    // These setters are overridable, and subclass overrides run here before the subclass's own
    // fields are initialized, so they must only touch the argument.
    setId(id);
    setName(name);
    setParent(parent);
    setChildren(children);

    // The parent reference is stored either way; only with the flag is this node also appended to
    // the parent's children, with no duplicate check.
    if (addChildToParent && parent != null)
      parent.addChild(this);
  }

  /**
   * Returns the name of this object.
   */
  public String getName() { return name; }

  /**
   * Sets the name of this object.
   */
  public void setName(String value) { name = value; }

  /**
   * The parent node to this one. If there is no parent, this returns null.
   */
  public HierarchyObject getParent() { return parent; }

  public void setParent(HierarchyObject value) { parent = value; }

  /**
   * The children this object has under it, or null if none have been set.
   */
  public HierarchyObject[] getChildren() { return children; }

  /**
   * Adds a new child to this.
   */
  public void addChild(HierarchyObject obj) { addChild(obj, false); }

  /**
   * Adds a new child to this.
   */
  public boolean addChild(HierarchyObject obj, boolean skipIfDuplicate) {
    // Stored children never contain null because setChildren strips them, so hos[i] below is never
    // null.
    HierarchyObject[] hos = getChildren();

    // The duplicate check applies only when children already exist and the new node has an id;
    // otherwise the node is always appended. obj must be non-null on that path.
    if (hos == null)
      hos = new HierarchyObject[0];
    else if (skipIfDuplicate) {
      // If the id exists, do not add this one.
      final Id newId = obj.getId();

      if (newId != null) {
        for (int i = 0; i < hos.length; i++) {
          final Id id = hos[i].getId();

          if (id != null && id.equals(newId))
            return false;
        }
      }
    }

    hos = (HierarchyObject[])ArrayUtility.incrementArraySize(hos);
    hos[hos.length - 1] = obj;

    // Going through setChildren drops a null obj again, so adding null leaves the children
    // unchanged, yet true is still returned.
    setChildren(hos);

    return true;
  }

  public void setChildren(HierarchyObject[] values) {
    children = values;

    if (children != null) {
      // Remove null entries.
      for (int i = 0; i < children.length; i++) {
        // Stepping i back rechecks the element that shifted into slot i, so [a, null, null, b]
        // ends as [a, b].
        if (children[i] == null) {
          children = (HierarchyObject[])ArrayUtility.removeFromArray(children, i);
          i--;
        }
      }
    }
  }

  /**
   * The unique identifier that ties this document node to the database representation of the document.
   */
  public Id getId() { return id; }

  public void setId(Id value) { id = value; }

  /**
   * Any string, including null, is wrapped in a new GUIDId, so getId never returns null after this
   * call.
   */
  public void setId(String value) {
    GUIDId guid = new GUIDId();
    guid.setValue(value);
    setId(guid);
  }

  /**
   * @see #iconId
   */
  public Id getIconId() { return iconId; }

  public void setIconId(Id value) { iconId = value; }

  public void setIconId(String value) {
    GUIDId guid = new GUIDId();
    guid.setValue(value);
    setIconId(guid);
  }

  /**
   * Returns the child at the given index.
   */
  public Object getChild(int index) {
    // Throws when no children are set or the index is out of range; no bounds check is made.
    HierarchyObject[] children = getChildren();

    return children[index];
  }

  public int getChildCount() {
    if (children == null)
      return 0;
    else
      return children.length;
  }

  public int getIndexOfChild(Object child) {
    HierarchyObject[] children = getChildren();

    // Returns -1 both when no children are set and when the child is absent; matching uses the
    // child's equals.
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        if (children[i] != null && children[i].equals(child))
          return i;
      }
    }

    return -1;
  }

  public static StringPair convertToStringPair(final String name, final HierarchyObject[] values) {
    StringPair sp = new StringPair();
    sp.setName(name);

    // Null or empty input leaves the values unset rather than empty. Every entry must be non-null.
    if (values != null && values.length > 0) {
      String[] vs = new String[values.length];
      for (int i = 0; i < values.length; i++)
        vs[i] = values[i].getName();

      sp.setValues(vs);
    }

    return sp;
  }

  public static ValueChoice convertToValueChoice(final String name, final HierarchyObject[] values) {
    ValueChoice v = new ValueChoice();
    v.setName(name);

    if (values != null && values.length > 0) {
      Couple[] vs = new Couple[values.length];
      // Each entry needs a non-null id; the key is the id's string form and the label is toString,
      // which is the name.
      for (int i = 0; i < values.length; i++)
        vs[i] = new Couple(values[i].getId().toString(), values[i].toString());

      v.setValues(vs);
    }

    return v;
  }

  public static ValueChoice convertToValueChoice(final String name, final String[] values) {
    ValueChoice v = new ValueChoice();
    v.setName(name);

    if (values != null && values.length > 0) {
      Couple[] vs = new Couple[values.length];
      for (int i = 0; i < values.length; i++)
        vs[i] = new Couple(null, values[i]);

      v.setValues(vs);
    }

    return v;
  }

  /**
   * The string representation. The value that is actually shown in the tree.
   */
  public String toString() { return name; }

  /**
   * Indicates whether the JTree is allowed to process any transaction that has been assigned. If it is false, no
   * processing will be allowed. If it is true, then the correct processing will occur.
   */
  public boolean getTransaction() { return transaction; }

  public void setTransaction(boolean value) { transaction = value; }

  /**
   * Alternate display text for this object.
   */
  public String getText() { return text; }

  public void setText(String value) { text = value; }

  public String getCreateTime() { return createTime; }

  public void setCreateTime(String value) { createTime = value; }

  public String getFriendlyCreateTime() {
    // Empty text or the literal "null" in any case is shown as "Unknown".
    if (createTime != null && createTime.length() > 0 && !createTime.equalsIgnoreCase("null"))
      return createTime;

    return "Unknown";
  }
}// End of class HierarchyObject.
