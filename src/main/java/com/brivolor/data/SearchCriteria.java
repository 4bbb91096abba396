package com.brivolor.data;

import java.io.Serializable;

/**
 * This class defines a criteria that is used to aid in a search query.
 */
public class SearchCriteria
  implements Serializable
{
  /**
   * For serialization.
   */
  static final long serialVersionUID = -5620330291133502951L;

  /**
   * A constant object type of FILE.
   */
  public static final transient ObjectType OBJECT_FILE = ObjectType.FILE;

  /**
   * A constant object type of FOLDER.
   */
  public static final transient ObjectType OBJECT_FOLDER = ObjectType.FOLDER;

  /**
   * A constant object type of FOLDER_TYPE.
   */
  public static final transient ObjectType OBJECT_FOLDER_TYPE = ObjectType.FOLDER_TYPE;

  /**
   * A constant object type of DOCUMENT_INDEX.
   */
  public static final transient ObjectType OBJECT_DOCUMENT_INDEX = ObjectType.DOCUMENT_INDEX;

  /**
   * A constant object type of KEYWORD_TYPE.
   */
  public static final transient ObjectType OBJECT_KEYWORD_TYPE = ObjectType.KEYWORD_TYPE;

  /**
   * A constant object type of MIME_TYPE.
   */
  public static final transient ObjectType OBJECT_MIME_TYPE = ObjectType.MIME_TYPE;

  /**
   * A constant object type of ICON.
   */
  public static final transient ObjectType OBJECT_ICON = ObjectType.ICON;

  /**
   * A constant object type of CONTROL_TYPE.
   */
  public static final transient ObjectType OBJECT_CONTROL_TYPE = ObjectType.CONTROL_TYPE;

  /**
   * A constant object type of FOLDER_INDEX.
   */
  public static final transient ObjectType OBJECT_FOLDER_INDEX = ObjectType.FOLDER_INDEX;

  /**
   * A constant object type of DUPLICATE_RULE.
   */
  public static final transient ObjectType OBJECT_DUPLICATE_RULE = ObjectType.DUPLICATE_RULE;

  /**
   * A constant object type of SEARCH_RULE.
   */
  public static final transient ObjectType OBJECT_SEARCH_RULE = ObjectType.SEARCH_RULE;

  /**
   * A constant object type of AFTER_INDEX_EVENT.
   */
  public static final transient ObjectType OBJECT_AFTER_INDEX_EVENT = ObjectType.AFTER_INDEX_EVENT;

  /**
   * A constant object type of DYNAMIC_NAME.
   */
  public static final transient ObjectType OBJECT_DYNAMIC_NAME = ObjectType.DYNAMIC_NAME;

  /**
   * A constant object type of DYNAMIC_TAG.
   */
  public static final transient ObjectType OBJECT_DYNAMIC_TAG = ObjectType.DYNAMIC_TAG;

  /**
   * A constant object type of USER_PROFILE_DATA.
   */
  public static final transient ObjectType OBJECT_USER_PROFILE_DATA = ObjectType.USER_PROFILE_DATA;

  /**
   * A constant object type of ACTION_EVENT.
   */
  public static final transient ObjectType OBJECT_ACTION_EVENT = ObjectType.ACTION_EVENT;

  /**
   * A constant object type of ACTION_EVENT_TRANSACTION.
   */
  public static final transient ObjectType OBJECT_ACTION_EVENT_TRANSACTION = ObjectType.ACTION_EVENT_TRANSACTION;

  /**
   * A constant object type of SCHEDULE_EVENT_TRANSACTION.
   */
  public static final transient ObjectType OBJECT_SCHEDULE_EVENT_TRANSACTION = ObjectType.SCHEDULE_EVENT_TRANSACTION;

  /**
   * A constant object type of EVENT.
   */
  public static final transient ObjectType OBJECT_EVENT = ObjectType.EVENT;

  /**
   * A constant object type of SCHEDULE_EVENT.
   */
  public static final transient ObjectType OBJECT_SCHEDULE_EVENT = ObjectType.SCHEDULE_EVENT;

  /**
   * A constant field type ID.
   */
  public static final transient FieldType FIELD_ID = FieldType.ID;

  /**
   * A constant field type PARENT ID.
   */
  public static final transient FieldType FIELD_PARENT_ID = FieldType.PARENT_ID;

  /**
   * A constant field type PARENT NAME.
   */
  public static final transient FieldType FIELD_PARENT_NAME = FieldType.PARENT_NAME;

  /**
   * A constant field type HIERARCHY PARENT ID.
   */
  public static final transient FieldType FIELD_HIERARCHY_PARENT_ID = FieldType.HIERARCHY_PARENT_ID;

  /**
   * A constant field type HIERARCHY PARENT NAME.
   */
  public static final transient FieldType FIELD_HIERARCHY_PARENT_NAME = FieldType.HIERARCHY_PARENT_NAME;

  /**
   * A constant field type NAME.
   */
  public static final transient FieldType FIELD_NAME = FieldType.NAME;

  /**
   * A constant field type TEXT.
   */
  public static final transient FieldType FIELD_TEXT = FieldType.TEXT;

  /**
   * A constant field type IMAGE MARKUP TEXT.
   */
  public static final transient FieldType FIELD_IMAGE_MARKUP_TEXT = FieldType.IMAGE_MARKUP_TEXT;

  /**
   * A constant field type KEYWORD TYPE NAME.
   */
  public static final transient FieldType FIELD_KEYWORD_TYPE_NAME = FieldType.KEYWORD_TYPE_NAME;

  /**
   * A constant field type KEYWORD TYPE ID.
   */
  public static final transient FieldType FIELD_KEYWORD_TYPE_ID = FieldType.KEYWORD_TYPE_ID;

  /**
   * A constant field KEYWORD TYPE VALUE.
   */
  public static final transient FieldType FIELD_KEYWORD_TYPE_VALUE = FieldType.KEYWORD_TYPE_VALUE;

  /**
   * A constant field type KEYWORD TYPE INT VALUE.
   */
  public static final transient FieldType FIELD_KEYWORD_TYPE_INT_VALUE = FieldType.KEYWORD_TYPE_INT_VALUE;

  /**
   * A constant field type KEYWORD TYPE DATE VALUE.
   */
  public static final transient FieldType FIELD_KEYWORD_TYPE_DATE_VALUE = FieldType.KEYWORD_TYPE_DATE_VALUE;

  /**
   * A constant field type TYPE ID.
   */
  public static final transient FieldType FIELD_TYPE_ID = FieldType.TYPE_ID;

  /**
   * A constant field type TYPE_NAME.
   */
  public static final transient FieldType FIELD_TYPE_NAME = FieldType.TYPE_NAME;

  /**
   * A constant field type PARENT_TYPE_NAME.
   */
  public static final transient FieldType FIELD_PARENT_TYPE_NAME = FieldType.PARENT_TYPE_NAME;

  /**
   * A constant field type VERSION NAME.
   */
  public static final transient FieldType FIELD_VERSION_NAME = FieldType.VERSION_NAME;

  /**
   * A constant field type CHECKED OUT LOGIN ID.
   */
  public static final transient FieldType FIELD_CHECKED_OUT_LOGIN_ID = FieldType.CHECKED_OUT_LOGIN_ID;

  /**
   * A constant field type SECURITY OBJECT PERMISSION.
   */
  public static final transient FieldType FIELD_SECURITY_OBJECT_PERMISSION = FieldType.SECURITY_OBJECT_PERMISSION;

  /**
   * A constant field type SECURITY PERMISSION TYPE.
   */
  public static final transient FieldType FIELD_SECURITY_PERMISSION_TYPE = FieldType.SECURITY_PERMISSION_TYPE;

  /**
   * A constant field type CAPTURE_USE.
   */
  public static final transient FieldType FIELD_CAPTURE_USE = FieldType.CAPTURE_USE;

  /**
   * A constant field type INDEX_USE.
   */
  public static final transient FieldType FIELD_INDEX_USE = FieldType.INDEX_USE;

  /**
   * A constant field type CREATE_TIME.
   */
  public static final transient FieldType FIELD_CREATE_TIME = FieldType.CREATE_TIME;

  /**
   * A constant field type LAST_UPDATE_TIME.
   */
  public static final transient FieldType FIELD_LAST_UPDATE_TIME = FieldType.LAST_UPDATE_TIME;

  /**
   * A constant field type ACTION_EVENT_ID.
   */
  public static final transient FieldType FIELD_ACTION_EVENT_ID = FieldType.ACTION_EVENT_ID;

  /**
   * A constant field type SCHEDULE_EVENT_ID.
   */
  public static final transient FieldType FIELD_SCHEDULE_EVENT_ID = FieldType.SCHEDULE_EVENT_ID;

  /**
   * A constant field type SEQUENCE.
   */
  public static final transient FieldType FIELD_SEQUENCE = FieldType.SEQUENCE;

  /**
   * A constant field type EVENT_ID.
   */
  public static final transient FieldType FIELD_EVENT_ID = FieldType.EVENT_ID;

  /**
   * A constant field type SCHEDULE_ID.
   */
  public static final transient FieldType FIELD_SCHEDULE_ID = FieldType.SCHEDULE_ID;

  /**
   * A constant field type SCHEDULE_NAME.
   */
  public static final transient FieldType FIELD_SCHEDULE_NAME = FieldType.SCHEDULE_NAME;

  /**
   * A constant field type SCHEDULE_TYPE_ID.
   */
  public static final transient FieldType FIELD_SCHEDULE_TYPE_ID = FieldType.SCHEDULE_TYPE_ID;

  /**
   * A constant field type ACTION_TYPE_ID.
   */
  public static final transient FieldType FIELD_ACTION_TYPE_ID = FieldType.ACTION_TYPE_ID;

  /**
   * A constant field type FIELD_TYPE.
   */
  public static final transient FieldType FIELD_FIELD_TYPE = FieldType.FIELD_TYPE;

  /**
   * A constant field type OPERATOR_TYPE.
   */
  public static final transient FieldType FIELD_OPERATOR_TYPE = FieldType.OPERATOR_TYPE;

  /**
   * A constant field type CONJUNCTION.
   */
  public static final transient FieldType FIELD_CONJUNCTION = FieldType.CONJUNCTION;

  /**
   * A constant field type VALUE.
   */
  public static final transient FieldType FIELD_VALUE = FieldType.VALUE;

  /**
   * A constant field type DISABLED.
   */
  public static final transient FieldType FIELD_DISABLED = FieldType.DISABLED;

  /**
   * A constant operator type EQUAL.
   */
  public static final transient OperatorType OPERATOR_EQUAL = OperatorType.EQUAL;

  /**
   * A constant operator type LIKE.
   */
  public static final transient OperatorType OPERATOR_LIKE = OperatorType.LIKE;

  /**
   * A constant operator type NOT EQUAL.
   */
  public static final transient OperatorType OPERATOR_NOT_EQUAL = OperatorType.NOT_EQUAL;

  /**
   * This stays null until setSearchValue is called. No setter in this class checks its argument,
   * so null can end up in any of the reference fields below.
   */
  private Value searchValue = null;
  /**
   * A new criteria starts out searching FILE objects on the NAME field with the EQUAL operator,
   * ignoring case, against the current rather than the old value. Callers only need to set what
   * differs from these defaults.
   */
  private ObjectType objectType = OBJECT_FILE;
  /**
   * This is the same instance as FieldType.NAME, since the FIELD_ constants above are aliases of
   * FieldType's constants. After Java serialization this field holds a fresh copy instead, because
   * FieldType defines no readResolve. Compare it with equals, which matches by representation
   * ignoring case, not with ==.
   */
  private FieldType fieldType = FIELD_NAME;
  private OperatorType operatorType = OPERATOR_EQUAL;
  /**
   * This class only stores the flag and applies no case handling itself.
   */
  private boolean ignoreCase = true;
  /**
   * False means the current value is looked for. setOldValue(true) asks for an object's old value
   * instead, per that method's parameter description.
   */
  private boolean oldValue = false;

  /**
   * Returns the object type.
   *
   * @return The object type value.
   */
  public ObjectType getObjectType()
  {
    return objectType;
  }

  /**
   * Sets the object type.
   *
   * @param value The object type value.
   */
  public void setObjectType(ObjectType value)
  {
    // The value is stored as given, with no null check, and replaces the FILE default.
    objectType = value;
  }

  /**
   * Returns the field type.
   *
   * @return The field type value.
   */
  public FieldType getFieldType()
  {
    return fieldType;
  }

  /**
   * Sets the field type.
   *
   * @param value The field type value.
   */
  public void setFieldType(FieldType value)
  {
    // There is no null check, so passing null replaces the NAME default and getFieldType then
    // returns null.
    fieldType = value;
  }

  /**
   * Returns the operator type.
   *
   * @return The operator type value.
   */
  public OperatorType getOperatorType()
  {
    return operatorType;
  }

  /**
   * Sets the operator type.
   *
   * @param value The operator type value.
   */
  public void setOperatorType(OperatorType value)
  {
    // Nothing ties the operator to the field type; any combination can be stored.
    operatorType = value;
  }

  /**
   * Returns the search value.
   *
   * @return The search value.
   */
  public Value getSearchValue()
  {
    // Returns the stored reference itself, not a copy, and null if no value was ever set.
    return searchValue;
  }

  /**
   * Sets the search value.
   *
   * @param value The search value.
   */
  public void setSearchValue(Value value)
  {
    // The Value is kept by reference, not copied, so the caller and this criteria share the same
    // object.
    searchValue = value;
  }

  /**
   * Returns the ignore case value.
   *
   * @return The ignore case value.
   */
  public boolean getIgnoreCase()
  {
    return ignoreCase;
  }

  /**
   * Sets the ignore case value.
   *
   * @param value The ignore case value.
   */
  public void setIgnoreCase(boolean value)
  {
    ignoreCase = value;
  }

  /**
   * Returns the old value boolean.
   *
   * @return The old value boolean
   */
  public boolean getOldValue()
  {
    return oldValue;
  }

  /**
   * Sets the old value boolean.
   *
   * @param value Indicates if old value of an object is looked for.
   */
  public void setOldValue(boolean value)
  {
    oldValue = value;
  }
}
