/*
 * Describes one markup drawn over an image: its kind, coordinates, colour, raw data, the id of the
 * object it belongs to, and a settings block of tagged text. Each settings getter decodes the
 * bytes to a string and finds the first opening and closing tag in a lowercased copy. It then
 * returns the trimmed text between them, taken from the original string so the value keeps its
 * case. A getter returns null when settings are null or empty, when the opening tag does not
 * appear past the first character, or when the closing tag does not come after it. An exception
 * while parsing is passed to Engine.log and also yields null.
 */
package com.brivolor.hierarchy;

import com.brivolor.data.Id;
import com.brivolor.email.Base64Utility;
import com.brivolor.engine.Engine;

public class HierarchyImageMarkup extends HierarchyDistributedObject {

  public static final transient String IMAGE_MARKUP_TEXT_CONST = "text";
  public static final transient String IMAGE_MARKUP_OVERLAY_CONST = "overlay";
  public static final transient String IMAGE_MARKUP_IMAGE_OVERLAY_CONST = "image overlay";
  public static final transient String IMAGE_MARKUP_REDACTION_CONST = "redaction";
  public static final transient String IMAGE_MARKUP_FREEHAND_CONST = "freehand";
  public static final transient String IMAGE_MARKUP_FAN_CONST = "fan";
  public static final transient String IMAGE_MARKUP_HIGHLIGHT_CONST = "highlight";
  public static final transient String IMAGE_MARKUP_BLOTTER_CONST = "blotter";

  /**
   * x and y have plain setters, while sx and sy are written through setStartX and setStartY and
   * read through getSX and getSY.
   */
  private int x = 0;
  private int y = 0;
  private int sx = 0;
  private int sy = 0;

  /**
   * setType accepts any string; the constants above list the kinds this class names.
   */
  private String type = null;
  private Id objectId = null;
  private byte[] data = null;
  private String color = null;
  /**
   * These bytes are decoded with the platform default charset each time one of the getters below
   * runs.
   */
  private byte[] settings = null;

  public HierarchyImageMarkup() {
    this(null);
  }

  public HierarchyImageMarkup(Id id) {
    this(id, null);
  }

  public HierarchyImageMarkup(Id id, String name) {
    this(id, name, null);
  }

  public HierarchyImageMarkup(Id id, String name, HierarchyObject parent) {
    this(id, name, parent, null);
  }

  /**
   * All shorter constructors funnel here with nulls for the missing arguments. setId dispatches to
   * the subclass's override when one exists.
   */
  public HierarchyImageMarkup(Id id, String name, HierarchyObject parent, HierarchyObject[] children) {
    setId(id);
    setName(name);
    setParent(parent);
    setChildren(children);
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getSX() {
    return sx;
  }

  public int getSY() {
    return sy;
  }

  public String getType() {
    return type;
  }

  public String getColor() {
    return color;
  }

  public byte[] getData() {
    return data;
  }

  public byte[] getSettings() {
    return settings;
  }

  public void setX(int value) {
    x = value;
  }

  public void setY(int value) {
    y = value;
  }

  public void setStartX(int value) {
    sx = value;
  }

  public void setStartY(int value) {
    sy = value;
  }

  public void setType(String value) {
    type = value;
  }

  public void setData(byte[] value) {
    data = value;
  }

  public void setColor(String value) {
    color = value;
  }

  public Id getObjectId() {
    return objectId;
  }

  public void setObjectId(Id value) {
    objectId = value;
  }

  public void setSettings(byte[] value) {
    settings = value;
  }

  /**
   * Example: settings "<m><fontSize> 12 </fontSize></m>" lowercases to find the opening tag at
   * index 3. The value starts 10 characters later, the length of "<fontsize>", and runs up to the
   * closing tag, giving " 12 ", which is trimmed to "12".
   */
  public String getFontSize() {
    if (settings != null && settings.length > 0) {
      try {
        String xml = new String(settings);
        String xl = xml.toLowerCase();
        int idx = xl.indexOf("<fontsize>");
        if (idx <= 0)
          return null;
        // Uses the first closing tag in the text. A missing closing tag gives -1 and, like one
        // placed before the opening tag, leads to null.
        int end = xl.indexOf("</fontsize>");
        if (end <= idx)
          return null;
        String fs = xml.substring(idx + 10, end);
        return fs.trim();
      } catch (Exception ioe) {
        Engine.log(ioe);
        return null;
      }
    } else {
      return null;
    }
  }

  public String getScaleWidth() {
    if (settings != null && settings.length > 0) {
      try {
        String xml = new String(settings);
        String xl = xml.toLowerCase();
        // The tag literal is lowercased in code so it matches the lowercased copy, while the
        // literal keeps its camel-case spelling.
        int idx = xl.indexOf("<scaleWidth>".toLowerCase());
        if (idx <= 0)
          return null;
        int end = xl.indexOf("</scaleWidth>".toLowerCase());
        if (end <= idx)
          return null;
        // 12 is the length of "<scalewidth>", so the value begins right after the tag.
        String fs = xml.substring(idx + 12, end);
        return fs.trim();
      } catch (Exception ioe) {
        Engine.log(ioe);
        return null;
      }
    } else {
      return null;
    }
  }

  public String getScaleHeight() {
    if (settings != null && settings.length > 0) {
      try {
        String xml = new String(settings);
        String xl = xml.toLowerCase();
        int idx = xl.indexOf("<scaleHeight>".toLowerCase());
        if (idx <= 0)
          return null;
        int end = xl.indexOf("</scaleHeight>".toLowerCase());
        if (end <= idx)
          return null;
        // 13 is the length of "<scaleheight>".
        String fs = xml.substring(idx + 13, end);
        return fs.trim();
      } catch (Exception ioe) {
        Engine.log(ioe);
        return null;
      }
    } else {
      return null;
    }
  }

  public String getTranslucency() {
    if (settings != null && settings.length > 0) {
      try {
        String xml = new String(settings);
        String xl = xml.toLowerCase();
        int idx = xl.indexOf("<translucency>".toLowerCase());
        if (idx <= 0)
          return null;
        int end = xl.indexOf("</translucency>".toLowerCase());
        if (end <= idx)
          return null;
        // 14 is the length of "<translucency>".
        String fs = xml.substring(idx + 14, end);
        return fs.trim();
      } catch (Exception ioe) {
        Engine.log(ioe);
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Uses the same tag search as the other getters, but passes the untrimmed text between the tags
   * to Base64Utility.decode and returns the resulting bytes. An exception from decoding is logged
   * and yields null.
   */
  public byte[] getImageBytes() {
    if (settings != null && settings.length > 0) {
      try {
        String xml = new String(settings);
        String xl = xml.toLowerCase();
        int idx = xl.indexOf("<imageBytes>".toLowerCase());
        if (idx <= 0)
          return null;
        int end = xl.indexOf("</imageBytes>".toLowerCase());
        if (end <= idx)
          return null;
        String fs = xml.substring(idx + 12, end);
        return Base64Utility.decode(fs);
      } catch (Exception ioe) {
        Engine.log(ioe);
        return null;
      }
    } else {
      return null;
    }
  }

  public String getLineHeight() {
    if (settings != null && settings.length > 0) {
      try {
        String xml = new String(settings);
        String xl = xml.toLowerCase();
        int idx = xl.indexOf("<lineheight>");
        if (idx <= 0)
          return null;
        int end = xl.indexOf("</lineheight>");
        if (end <= idx)
          return null;
        String fs = xml.substring(idx + 12, end);
        return fs.trim();
      } catch (Exception ioe) {
        Engine.log(ioe);
        return null;
      }
    } else {
      return null;
    }
  }

  public String getLineTextGapHeight() {
    if (settings != null && settings.length > 0) {
      try {
        String xml = new String(settings);
        String xl = xml.toLowerCase();
        int idx = xl.indexOf("<linetextgapheight>");
        if (idx <= 0)
          return null;
        int end = xl.indexOf("</linetextgapheight>");
        if (end <= idx)
          return null;
        // 19 is the length of "<linetextgapheight>", so the value begins right after the tag.
        String fs = xml.substring(idx + 19, end);
        return fs.trim();
      } catch (Exception ioe) {
        Engine.log(ioe);
        return null;
      }
    } else {
      return null;
    }
  }

  @Override
  public void setId(Id value) {
    super.setId(value);
    // Tags a non-null Id with type code 9. The overlay and text subclasses keep this tag because
    // their setId only delegates here.
    if (value != null)
      value.setType(9);
  }
}
