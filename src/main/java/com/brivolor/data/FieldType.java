package com.brivolor.data;

import java.io.Serializable;
import java.util.Locale;

/**
 * Defines a field type that can be used within a SearchCriteria.
 */
public final class FieldType
  implements Serializable
{
  /**
   * Constant field type ID.
   */
  public static final transient FieldType ID = new FieldType("ID");

  /**
   * Constant field type PARENT_ID.
   */
  public static final transient FieldType PARENT_ID = new FieldType("PARENTID");

  /**
   * Constant field type PARENT_NAME.
   */
  public static final transient FieldType PARENT_NAME = new FieldType("PARENTNAME");

  /**
   * Constant field type HIERARCHY_PARENT_ID.
   */
  public static final transient FieldType HIERARCHY_PARENT_ID = new FieldType("HIERARCHYPARENTID");

  /**
   * Constant field type HIERARCHY_PARENT_NAME.
   */
  public static final transient FieldType HIERARCHY_PARENT_NAME = new FieldType("HIERARCHYPARENTNAME");

  /**
   * Constant field type NAME.
   */
  public static final transient FieldType NAME = new FieldType("NAME");

  /**
   * Constant field type TEXT.
   */
  public static final transient FieldType TEXT = new FieldType("TEXT");

  /**
   * Constant field type Markup Text.
   */
  public static final transient FieldType IMAGE_MARKUP_TEXT = new FieldType("IMAGE MARKUP TEXT");
  
  /**
   * Constant field type ORIGINAL_FILE_NAME.
   */
  public static final transient FieldType ORIGINAL_FILE_NAME = new FieldType("ORIGINAL FILE NAME");

  /**
   * Constant field type KEYWORD_TYPE_NAME.
   */
  public static final transient FieldType KEYWORD_TYPE_NAME = new FieldType("KEYWORDTYPENAME");

  /**
   * Constant field type KEYWORD_TYPE_ID.
   */
  public static final transient FieldType KEYWORD_TYPE_ID = new FieldType("KEYWORDTYPEID");

  /**
   * Constant field type KEYWORD_TYPE_VALUE.
   */
  public static final transient FieldType KEYWORD_TYPE_VALUE = new FieldType("STRINGVALUE");

  /**
   * Constant field type KEYWORD_TYPE_INT_VALUE.
   */
  public static final transient FieldType KEYWORD_TYPE_INT_VALUE = new FieldType("INTVALUE");

  /**
   * Constant field type KEYWORD_TYPE_DATE_VALUE.
   */
  public static final transient FieldType KEYWORD_TYPE_DATE_VALUE = new FieldType("DATEVALUE");

  /**
   * Constant field type SECURITY_OBJECT_PERMISSION.
   */
  public static final transient FieldType SECURITY_OBJECT_PERMISSION = new FieldType("permission");

  /**
   * Constant field type SECURITY_PERMISSION_TYPE.
   */
  public static final transient FieldType SECURITY_PERMISSION_TYPE = new FieldType("es_permissionType.name");

  /**
   * Constant field type TYPE_ID.
   */
  public static final transient FieldType TYPE_ID = new FieldType("TYPEID");

  /**
   * Constant field type CAPTURE_USE.
   */
  public static final transient FieldType CAPTURE_USE = new FieldType("CAPTUREUSE");

  /**
   * Constant field type INDEX_USE.
   */
  public static final transient FieldType INDEX_USE = new FieldType("INDEXUSE");

  /**
   * Constant field type VERSION_NAME.
   */
  public static final transient FieldType VERSION_NAME = new FieldType("VERSIONNAME");

  /**
   * Constant field type TYPE_NAME.
   */
  public static final transient FieldType TYPE_NAME = new FieldType("TYPENAME");

  /**
   * Constant field type PARENT_TYPE_NAME.
   */
  public static final transient FieldType PARENT_TYPE_NAME = new FieldType("PARENTTYPENAME");

  /**
   * Constant field type CHECKED_OUT_LOGIN_ID.
   */
  public static final transient FieldType CHECKED_OUT_LOGIN_ID = new FieldType("CHECKEDOUTLOGINID");

  /**
   * Constant field type LOGIN_ID.
   */
  public static final transient FieldType LOGIN_ID = new FieldType("LOGINID");

  /**
   * Constant field type CREATE_TIME.
   */
  public static final transient FieldType CREATE_TIME = new FieldType("CREATETIME");

  /**
   * Constant field type LAST_UPDATE_TIME.
   */
  public static final transient FieldType LAST_UPDATE_TIME = new FieldType("LASTUPDATETIME");

  /**
   * Constant field type ACTION_EVENT_ID.
   */
  public static final transient FieldType ACTION_EVENT_ID = new FieldType("ACTIONEVENTID");

  /**
   * Constant field type SCHEDULE_EVENT_ID.
   */
  public static final transient FieldType SCHEDULE_EVENT_ID = new FieldType("SCHEDULEEVENTID");

  /**
   * Constant field type SEQUENCE.
   */
  public static final transient FieldType SEQUENCE = new FieldType("SEQUENCE");

  /**
   * Constant field type EVENT_ID.
   */
  public static final transient FieldType EVENT_ID = new FieldType("EVENTID");

  /**
   * Constant field type ACTION_TYPE_ID.
   */
  public static final transient FieldType ACTION_TYPE_ID = new FieldType("ACTIONTYPEID");

  /**
   * Constant field type SCHEDULE_ID.
   */
  public static final transient FieldType SCHEDULE_ID = new FieldType("SCHEDULEID");

  /**
   * Constant field type SCHEDULE_NAME.
   */
  public static final transient FieldType SCHEDULE_NAME = new FieldType("SCHEDULENAME");

  /**
   * Constant field type SCHEDULE_TYPE_ID.
   */
  public static final transient FieldType SCHEDULE_TYPE_ID = new FieldType("SCHEDULETYPEID");

  /**
   * Constant field type FIELD_TYPE.
   */
  public static final transient FieldType FIELD_TYPE = new FieldType("FIELDTYPE");

  /**
   * Constant field type OPERATOR_TYPE.
   */
  public static final transient FieldType OPERATOR_TYPE = new FieldType("OPERATORTYPE");

  /**
   * Constant field type CONJUNCTION.
   */
  public static final transient FieldType CONJUNCTION = new FieldType("CONJUNCTION");

  /**
   * Constant field type VALUE.
   */
  public static final transient FieldType VALUE = new FieldType("VALUE");

  /**
   * Constant field type DISABLED.
   */
  public static final transient FieldType DISABLED = new FieldType("DISABLED");

  /**
   * Constant field type DATE.
   */
  public static final transient FieldType DATE = new FieldType("DATE");

  /**
   * Constant field type TIME.
   */
  public static final transient FieldType TIME = new FieldType("TIME");

  /**
   * Constant field type ACTION_TYPE_NAME.
   */
  public static final transient FieldType ACTION_TYPE_NAME = new FieldType("ACTIONTYPENAME");

  /**
   * Constant field type EVENT_NAME.
   */
  public static final transient FieldType EVENT_NAME = new FieldType("EVENTNAME");

  /**
   * Constant field type EXCEPTION.
   */
  public static final transient FieldType EXCEPTION = new FieldType("EXCEPTION");
  
  /**
   * For serialization.
   */
  static final long serialVersionUID = 4066149421577530408L;

  /**
   * Case-preserving text that identifies this type. It is what toString returns and what equals
   * and getFieldType compare, always ignoring case. Only the protected constructor assigns it, so
   * it stays null for an instance made with the no-argument constructor.
   */
  private String stringRep = null;

  /**
   * Default constructor for the FieldType object.
   *
   */
  public FieldType()
  {
  }

  /**
   * Constructor for the FieldType object.
   *
   * @param stringRep String value inidicating the representation of the FieldType.
   */
  protected FieldType(String stringRep)
  {
    // The text is stored exactly as given, with no trimming or case change, because every
    // comparison in this class ignores case instead.
    this.stringRep = stringRep;
  }

  /**
   * toString method.
   *
   * @return String representation of the FieldType.
   */
  public String toString()
  {
    // Returns null for an instance built with the no-argument constructor.
    return this.stringRep;
  }

  /**
   * Gets the FieldType attribute of the FieldType object.
   *
   * @param stringValue String value used to obtain the FieldType.
   * @return The FieldType value.
   */
  public static FieldType getFieldType(String stringValue)
  {
    FieldType type = null;

    // A null value is rejected with an exception rather than mapped to a type. Every other string,
    // including unknown ones, yields a non-null result.
    if (stringValue == null)
    {
      throw new NullPointerException("A valid value must be provided to obtain a field type.");
    }

    // Matching is against each constant's representation, not its field name, and ignores case.
    // For example, "name" and "Name" both return the shared NAME instance, whose toString gives
    // "NAME" rather than the caller's spelling. No two representations tested here are equal
    // ignoring case, so the order of the tests does not change the result.
    if (stringValue.equalsIgnoreCase(ID.toString()))
    {
      type = FieldType.ID;
    }
    else if (stringValue.equalsIgnoreCase(PARENT_ID.toString()))
    {
      type = FieldType.PARENT_ID;
    }
    else if (stringValue.equalsIgnoreCase(PARENT_TYPE_NAME.toString()))
    {
      type = FieldType.PARENT_TYPE_NAME;
    }
    else if (stringValue.equalsIgnoreCase(PARENT_NAME.toString()))
    {
      type = FieldType.PARENT_NAME;
    }
    else if (stringValue.equalsIgnoreCase(HIERARCHY_PARENT_ID.toString()))
    {
      type = FieldType.HIERARCHY_PARENT_ID;
    }
    else if (stringValue.equalsIgnoreCase(HIERARCHY_PARENT_NAME.toString()))
    {
      type = FieldType.HIERARCHY_PARENT_NAME;
    }
    else if (stringValue.equalsIgnoreCase(NAME.toString()))
    {
      type = FieldType.NAME;
    }
    else if (stringValue.equalsIgnoreCase(TEXT.toString()))
    {
      type = FieldType.TEXT;
    }
    else if (stringValue.equalsIgnoreCase(IMAGE_MARKUP_TEXT.toString()))
    {
      // The representation contains spaces, so "IMAGEMARKUPTEXT" does not match here and falls
      // through to a new instance.
      type = FieldType.IMAGE_MARKUP_TEXT;
    }
    else if (stringValue.equalsIgnoreCase(ORIGINAL_FILE_NAME.toString()))
    {
      type = FieldType.ORIGINAL_FILE_NAME;
    }
    else if (stringValue.equalsIgnoreCase(KEYWORD_TYPE_NAME.toString()))
    {
      type = FieldType.KEYWORD_TYPE_NAME;
    }
    else if (stringValue.equalsIgnoreCase(KEYWORD_TYPE_ID.toString()))
    {
      type = FieldType.KEYWORD_TYPE_ID;
    }
    else if (stringValue.equalsIgnoreCase(KEYWORD_TYPE_VALUE.toString()))
    {
      // This constant's representation is "STRINGVALUE", so that string selects it;
      // "KEYWORD_TYPE_VALUE" would not.
      type = FieldType.KEYWORD_TYPE_VALUE;
    }
    else if (stringValue.equalsIgnoreCase(KEYWORD_TYPE_INT_VALUE.toString()))
    {
      type = FieldType.KEYWORD_TYPE_INT_VALUE;
    }
    else if (stringValue.equalsIgnoreCase(SECURITY_OBJECT_PERMISSION.toString()))
    {
      // The stored text is lowercase, but since matching ignores case, "PERMISSION" also selects
      // this constant.
      type = FieldType.SECURITY_OBJECT_PERMISSION;
    }
    else if (stringValue.equalsIgnoreCase(SECURITY_PERMISSION_TYPE.toString()))
    {
      // The dotted text must match in full, in any case; "name" alone selects NAME instead.
      type = FieldType.SECURITY_PERMISSION_TYPE;
    }
    else if (stringValue.equalsIgnoreCase(TYPE_ID.toString()))
    {
      type = FieldType.TYPE_ID;
    }
    else if (stringValue.equalsIgnoreCase(ACTION_EVENT_ID.toString()))
    {
      type = FieldType.ACTION_EVENT_ID;
    }
    else if (stringValue.equalsIgnoreCase(SCHEDULE_EVENT_ID.toString()))
    {
      type = FieldType.SCHEDULE_EVENT_ID;
    }
    else if (stringValue.equalsIgnoreCase(CAPTURE_USE.toString()))
    {
      type = FieldType.CAPTURE_USE;
    }
    else if (stringValue.equalsIgnoreCase(INDEX_USE.toString()))
    {
      type = FieldType.INDEX_USE;
    }
    else if (stringValue.equalsIgnoreCase(VERSION_NAME.toString()))
    {
      type = FieldType.VERSION_NAME;
    }
    else if (stringValue.equalsIgnoreCase(TYPE_NAME.toString()))
    {
      type = FieldType.TYPE_NAME;
    }
    else if (stringValue.equalsIgnoreCase(CHECKED_OUT_LOGIN_ID.toString()))
    {
      type = FieldType.CHECKED_OUT_LOGIN_ID;
    }
    else if (stringValue.equalsIgnoreCase(LOGIN_ID.toString()))
    {
      type = FieldType.LOGIN_ID;
    }
    else if (stringValue.equalsIgnoreCase(SEQUENCE.toString()))
    {
      type = FieldType.SEQUENCE;
    }
    else if (stringValue.equalsIgnoreCase(EVENT_ID.toString()))
    {
      type = FieldType.EVENT_ID;
    }
    else if (stringValue.equalsIgnoreCase(FIELD_TYPE.toString()))
    {
      type = FieldType.FIELD_TYPE;
    }
    else if (stringValue.equalsIgnoreCase(OPERATOR_TYPE.toString()))
    {
      type = FieldType.OPERATOR_TYPE;
    }
    else if (stringValue.equalsIgnoreCase(CONJUNCTION.toString()))
    {
      type = FieldType.CONJUNCTION;
    }
    else if (stringValue.equalsIgnoreCase(VALUE.toString()))
    {
      type = FieldType.VALUE;
    }
    else if (stringValue.equalsIgnoreCase(ACTION_TYPE_ID.toString()))
    {
      type = FieldType.ACTION_TYPE_ID;
    }
    else if (stringValue.equalsIgnoreCase(SCHEDULE_ID.toString()))
    {
      type = FieldType.SCHEDULE_ID;
    }
    else if (stringValue.equalsIgnoreCase(SCHEDULE_TYPE_ID.toString()))
    {
      type = FieldType.SCHEDULE_TYPE_ID;
    }
    else if (stringValue.equalsIgnoreCase(DISABLED.toString()))
    {
      type = FieldType.DISABLED;
    }
    else if (stringValue.equalsIgnoreCase(EVENT_NAME.toString()))
    {
      type = FieldType.EVENT_NAME;
    }
    else if (stringValue.equalsIgnoreCase(ACTION_TYPE_NAME.toString()))
    {
      type = FieldType.ACTION_TYPE_NAME;
    }
    else if (stringValue.equalsIgnoreCase(EXCEPTION.toString()))
    {
      type = FieldType.EXCEPTION;
    }
    else
    {
      // Anything not matched above becomes a new instance carrying the caller's text as given.
      // This includes the representations of constants not tested here, such as "DATEVALUE",
      // "CREATETIME", "SCHEDULENAME", "DATE" or "TIME". The result then equals that constant but
      // is not the same object, so compare with equals rather than ==.
      type = new FieldType(stringValue);
    }

    return type;
  }

  /**
   * equals method.
   *
   * @param toTest Checks equality for the FieldType.
   * @return The equals value.
   */
  public boolean equals(Object toTest)
  {
    // This is the identity shortcut. It also lets an instance with a null representation equal
    // itself without reaching the string comparisons below.
    if (toTest == this)
    {
      return true;
    }
    if (this.toString() == null)
    {
      return false;
    }

        // Two field types are equal when their representations match ignoring case. For example,
        // the instance returned by getFieldType("datevalue") equals KEYWORD_TYPE_DATE_VALUE even
        // though it is a separate object.
        if (((toTest instanceof FieldType) &&
        (this.toString().equalsIgnoreCase(toTest.toString()))))
        {
            return true;
        }
      // A plain String is accepted too, so FieldType.NAME.equals("name") is true. A null argument,
      // or any other type, falls through to false.
      if (((toTest instanceof String) &&
      (this.toString().equalsIgnoreCase(toTest.toString()))))
      {
          return true;
      }
      return false;
    }

  /**
   * hashCode method, matching equals between field types.
   *
   * @return The hash of the representation, ignoring case.
   */
  public int hashCode()
  {
    return (this.stringRep == null) ? 0 : this.stringRep.toUpperCase(Locale.ROOT).hashCode();
  }
}
