package com.brivolor.hierarchy;

import com.brivolor.data.Id;

public class HierarchyActionEvent extends HierarchyDistributedObject {
  /**
   * Indicates the event type and any properties needed for that event.
   */
  private HierarchyEvent event = null;
  /**
   * Indicates the action constant value.
   */
  private HierarchyActionType actionType = null;

  public HierarchyActionEvent() { this(null); }

  public HierarchyActionEvent(Id id) { this(id, null); }

  public HierarchyActionEvent(Id id, String name) {
    super();

    setId(id);
    setName(name);
  }

  public HierarchyEvent getEvent() { return event; }

  public void setEvent(HierarchyEvent value) { event = value; }

  public HierarchyActionType getActionType() { return actionType; }

  public void setActionType(HierarchyActionType value) { actionType = value; }

  /**
   * Overrides the base setter so every Id given to an action event, including through the
   * constructors, is stamped with type 40; the passed object itself is changed.
   */
  public void setId(Id value) {
    super.setId(value);

    if (value != null)
      value.setType(40);
  }
}// End of class HierarchyActionEvent.
