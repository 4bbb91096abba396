/*
 * An image markup that carries a text string in its own field through overridden text accessors.
 * Its ids are tagged by the parent's setId, which this class only delegates to.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchyImageMarkupText extends HierarchyImageMarkup {
  private String text = null;

  public HierarchyImageMarkupText() {
    this(null);
  }

  public HierarchyImageMarkupText(Id id) {
    this(id, null);
  }

  public HierarchyImageMarkupText(Id id, String name) {
    this(id, name, null);
  }

  public HierarchyImageMarkupText(Id id, String name, HierarchyObject parent) {
    this(id, name, parent, null);
  }

  public HierarchyImageMarkupText(Id id, String name, HierarchyObject parent, HierarchyObject[] children) {
    setId(id);
    setName(name);
    setParent(parent);
    setChildren(children);
  }

  @Override
  public void setId(Id value) {
    super.setId(value);
  }

  /**
   * Returns only this field; the inherited getText is bypassed.
   */
  @Override
  public String getText() {
    return text;
  }

  @Override
  public void setText(String value) {
    text = value;
  }
}
