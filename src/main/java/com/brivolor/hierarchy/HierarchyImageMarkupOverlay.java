/*
 * An image markup that keeps its image bytes in a field of its own instead of parsing them out of
 * the settings text. Everything else, including type code 9 on its Id, comes from the parent.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchyImageMarkupOverlay extends HierarchyImageMarkup {

  private byte[] imageBytes = null;

  public HierarchyImageMarkupOverlay() {
    this(null);
  }

  public HierarchyImageMarkupOverlay(Id id) {
    this(id, null);
  }

  public HierarchyImageMarkupOverlay(Id id, String name) {
    this(id, name, null);
  }

  public HierarchyImageMarkupOverlay(Id id, String name, HierarchyObject parent) {
    this(id, name, parent, null);
  }

  /**
   * The implicit super() first runs the parent's no-argument chain with nulls, and these calls
   * then set the real values.
   */
  public HierarchyImageMarkupOverlay(Id id, String name, HierarchyObject parent, HierarchyObject[] children) {
    setId(id);
    setName(name);
    setParent(parent);
    setChildren(children);
  }

  @Override
  public void setId(Id value) {
    super.setId(value);
  }

  @Override
  public byte[] getImageBytes() {
    return imageBytes;
  }

  public void setImageBytes(byte[] value) {
    imageBytes = value;
  }
}
