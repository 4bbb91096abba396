/*
 * Wraps a java.sql.Timestamp as a Value of type TIMESTAMP, with an optional output pattern.
 * toString renders the timestamp as yyyy-MM-dd HH:mm:ss. When a pattern is set, toString passes
 * that text through forceTimestampFormat, which reorders the date and time fields and copies the
 * separators from the pattern. parsedTimestamp turns text back into a Timestamp by trying three
 * patterns, from most to least precise. getMask, getDisplayMask and isContextSensitiveValid drive
 * a keystroke-level input mask laid out as MM/DD/YYYY HH:MM:SS, and isValid is the final check on
 * the filled-in text.
 */
package com.brivolor.data;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * TimestampValue holds a value for a single timestamp concept. 
 * The underlying value is always a java.sql.Timestamp object.
 */

public class TimestampValue extends Value { 
    
    /**
     * Fixed serialization id; changing it makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = -2539876576533332648L;
    
    /**
     * Wrapped timestamp; it may be null, and toString then returns the text null.
     */
    private Timestamp value = null;
    /**
     * Optional lowercase output pattern in which mm is month, dd day, yyyy year, hh hour, ii
     * minute and ss second; null keeps toString output as yyyy-MM-dd HH:mm:ss.
     */
    private String timestampFormat = null;
    
    public TimestampValue() {
        // The cast selects the Timestamp constructor, since a bare null would also match the
        // DateValue constructor.
        this((Timestamp)null);
    }
    public TimestampValue(Timestamp value) {
        setType(Value.TIMESTAMP);
        setValue(value);
    }
    /**
     * Same as the one-argument form plus an output pattern used by toString; forceTimestampFormat
     * reads the pattern letters.
     */
    public TimestampValue(Timestamp value, String dateFormat) {
        setType(Value.TIMESTAMP);
        setValue(value);
        setTimestampFormat(dateFormat);
    }
    /**
     * Copies both the value and the date pattern from the DateValue; a null argument leaves both
     * fields null but still sets the type.
     */
    public TimestampValue(DateValue value) {
        setType(Value.TIMESTAMP);
        if (value != null) {
            setValue(value.getValue());
            setTimestampFormat(value.getDateFormat());
        }
    }
    public void setTimestampFormat(String format) {
        timestampFormat = format;
    }
    /**
     * Named variant; the name is stored through the Value superclass and plays no part in toString
     * or equals here.
     */
    public TimestampValue(String name, Timestamp value) { 
        setType(Value.TIMESTAMP);
        setValue(value);
        setName(name);
    }
    public Timestamp getValue() {
        return value;
    }
    public void setValue(Timestamp value) {
        this.value = value;
    }
    /**
     * Only another TimestampValue can compare equal; null or an object of any other type gives
     * false.
     */
    public boolean equals(Object value) {
        if (value == this) {
            // Instance Equality Implies Value Equality
            return true;
        }
        else if (value instanceof TimestampValue) {
            // Content Equality
            TimestampValue otherValue = (TimestampValue) value;
            Timestamp otherTimestamp = otherValue.getValue();
            Timestamp thisTimestamp = getValue();
            if (otherTimestamp == thisTimestamp) {
                return true;
            }
        }
        return false;
    }
    public String toString() {
        // Example: with the pattern dd.mm.yyyy hh:ii:ss, a base text of YYYY-MM-DD HH:MM:SS comes
        // back from forceTimestampFormat as DD.MM.YYYY HH:MM:SS.
        if (value != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String result = sdf.format(value);
            // The base text is in the year-first layout that forceTimestampFormat tries to read
            // first.
            if (timestampFormat != null) {
                result = forceTimestampFormat(result, timestampFormat);
            }
            return result;
        }
        return "null";
    }
    
    /**
     * Returns null when no pattern matches, and also for null input, because the exception thrown
     * by parse is caught like any parse failure.
     */
    public static Timestamp parsedTimestamp(String value) {
        // Parse Date With Millis
        try {
            // Trying the millisecond pattern first matters because DateFormat.parse accepts a
            // matching prefix. The seconds-only pattern would also accept text with milliseconds
            // and silently drop them.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date parsedDate = dateFormat.parse(value);
            return new java.sql.Timestamp(parsedDate.getTime());
        }
        catch (Exception e) {
            // Ignore
        }
        // Parse Date
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date parsedDate = dateFormat.parse(value);
            return new java.sql.Timestamp(parsedDate.getTime());
        }
        catch (Exception e) {
            // Ignore
        }
        // Try DateOnly
        try {
            // Date-only text yields midnight in the default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date parsedDate = dateFormat.parse(value);
            return new java.sql.Timestamp(parsedDate.getTime());
        }
        catch (Exception e) {
            // Ignore
        }
        return null;
    }
    /**
     * With a null pattern, forceTimestampFormat returns its input unchanged, so only the date part
     * is normalized.
     */
    public static String formatTimestampString(String value) {
        return formatTimestampString(value, null);
    }
    public static String formatTimestampString(String value, String dateFormat) {
        // Value must not be null, or indexOf throws. A space at index 10 or later is taken to
        // separate a date part from a time part; without one, the whole text goes straight to
        // forceTimestampFormat.
        int idx = value.indexOf(" ");
        if (idx>=10) {
            String front = DateValue.formatDateString(value, "yyyy-mm-dd");
            // The reformatted date is cut to 10 characters so the time part, appended from the
            // space onward, keeps its offset of 10.
            if (front.length()>10) front = front.substring(0, 10);
            value = front + value.substring(idx);
        }
        // value must be a format YYYY-MM-DD but we need to coerce it to dateFormat
        return forceTimestampFormat(value, dateFormat);
    }
    /**
     * Returns value unchanged when the pattern or value is null, when the pattern equals
     * yyyy-mm-dd hh:ii:ss ignoring case, when value is not 19 characters long, when the date
     * fields cannot be read, or when the pattern lacks any of the six lowercase tokens mm, dd,
     * yyyy, hh, ii and ss.
     */
    private static String forceTimestampFormat(String value, String format) {
        if (format!=null && value!=null && !format.equalsIgnoreCase("yyyy-mm-dd hh:ii:ss")) {
            if (value.length() == 19) {
                String yr = value.substring(0,4);
                String mo = value.substring(5,7);
                String da = value.substring(8,10);
                int yt = -1;
                int mt = -1;
                int dt = -1;
                int mm = format.indexOf("mm");
                int dd = format.indexOf("dd");
                int yyyy = format.indexOf("yyyy");
                // The text is first read as year-first (YYYY-MM-DD); if the integers fail to
                // parse, the catch block re-reads it month-first.
                try {
                    yt = Integer.parseInt(yr);
                    mt = Integer.parseInt(mo);
                    dt = Integer.parseInt(da);
                }
                catch (Exception ex) {
                    // Fallback for the MM/DD/YYYY layout of the input mask; if this also fails,
                    // the text is returned untouched.
                    mo = value.substring(0,2);
                    da = value.substring(3,5);
                    yr = value.substring(6,10);
                    try {
                        yt = Integer.parseInt(yr);
                        mt = Integer.parseInt(mo);
                        dt = Integer.parseInt(da);
                    }
                    catch (Exception ex2) {
                        return value;
                    }
                }
                // Both layouts put the time at the same offsets, so hour, minute and second are
                // cut once here; sec takes everything from index 17 on.
                String hour = value.substring(11,13);
                String min = value.substring(14,16);
                String sec = value.substring(17);
                StringBuilder r = new StringBuilder();
                int ii = format.indexOf("ii");
                int hh = format.indexOf("hh");
                int ss = format.indexOf("ss");
                String one = null;
                String two = null;
                String three = null;
                String oneChars = "";
                String twoChars = "";
                String threeChars = "";
                String fourChars = "";
                String fiveChars = "";
                String sixChars = "";
                char c;
                boolean lastWasNumber = false;
                int pos = 0;
                // Each run of the letters m, d, y, i, h or s counts as one field, and the
                // non-letter characters that follow a field are gathered into the separator slot
                // for that gap. Trace for dd.mm.yyyy hh:ii:ss: oneChars is a dot, twoChars a dot,
                // threeChars a space, fourChars and fiveChars colons, and sixChars stays empty.
                // Characters before the first field fall into sixChars, because pos is still 0.
                for (int i=0; i<format.length(); i++) {
                    c = format.charAt(i);
                    if (c == 'm' || c == 'd' || c == 'y' || c == 'i' || c == 'h' || c == 's') {
                        lastWasNumber = true;
                    }
                    else {
                        if (lastWasNumber) {
                            pos++;
                        }
                        lastWasNumber = false;
                        if (pos == 1) {
                            oneChars = oneChars + String.valueOf(c);
                        }
                        else if (pos == 2) {
                            twoChars = twoChars + String.valueOf(c);
                        }
                        else if (pos == 3) {
                            threeChars = threeChars + String.valueOf(c);
                        }
                        else if (pos == 4) {
                            fourChars = fourChars + String.valueOf(c);
                        }
                        else if (pos == 5) {
                            fiveChars = fiveChars + String.valueOf(c);
                        }
                        else {
                            sixChars = sixChars + String.valueOf(c);
                        }
                    }
                }
                // All six tokens must be present in lowercase; a pattern written with HH or MM,
                // for example, leaves the value as it was.
                if (mm >=0 && dd >= 0 && yyyy >= 0 && hh >= 0 && ii >= 0 && ss >= 0) {
                    // The three tests compare token positions, so whichever of year, month and day
                    // appears first in the pattern goes first, and so on. Since the tokens sit at
                    // different indexes, exactly one of the three blocks matches.
                    if (yyyy < mm && yyyy < dd) {
                        one = yr;
                        if (mm < dd) {
                            two = mo;
                            three = da;
                        }
                        else {
                            two = da;
                            three = mo;
                        }
                    }
                    if (mm < yyyy && mm < dd) {
                        one = mo;
                        if (dd < yyyy) {
                            two = da;
                            three = yr;
                        }
                        else {
                            two = yr;
                            three = da;
                        }
                    }
                    if (dd < yyyy && dd < mm) {
                        one = da;
                        if (mm < yyyy) {
                            two = mo;
                            three = yr;
                        }
                        else {
                            two = yr;
                            three = mo;
                        }
                    }
                    // The date fields are joined with the first and second separators, and the
                    // third separator (a space in the example) divides the date from the time.
                    r.append(one);
                    if (oneChars.length()>0) r.append(oneChars);
                    r.append(two);
                    if (twoChars.length()>0) r.append(twoChars);
                    r.append(three);
                    if (threeChars.length()>0) r.append(threeChars);
                    // Do hh, ii, ss
                    if (hh < ii && hh < ss) {
                        one = hour;
                        if (ii < ss) {
                            two = min;
                            three = sec;
                        }
                        else {
                            two = sec;
                            three = min;
                        }
                    }
                    if (ii < hh && ii < ss) {
                        one = min;
                        if (ss < hh) {
                            two = sec;
                            three = hour;
                        }
                        else {
                            two = hour;
                            three = sec;
                        }
                    }
                    if (ss < hh && ss < ii) {
                        one = sec;
                        if (hh < ii) {
                            two = hour;
                            three = min;
                        }
                        else {
                            two = min;
                            three = hour;
                        }
                    }
                    // The time fields are placed in the order their tokens appear in the pattern,
                    // chosen by the same position comparisons as for the date.
                    r.append(one);
                    if (oneChars.length()>0) r.append(fourChars);
                    r.append(two);
                    if (twoChars.length()>0) r.append(fiveChars);
                    r.append(three);
                    if (threeChars.length()>0) r.append(sixChars);
                    value = r.toString();
                }
            }
        }
        return value;
    }
    
    /**
     * Return the format for the value.
     * Separators are escaped with a '~'.
     *
     * @return  the format for the data type.
     */
    public String getMask() {
        // Each # is a digit slot and ~ marks a separator, giving 19 positions that line up one for
        // one with getDisplayMask.
        return "##" + String.valueOf('~') + "##" + String.valueOf('~') + "####" + String.valueOf('~') +
        "##" + String.valueOf('~') + "##" + String.valueOf('~') + "##";
    }
    
    /**
     * The presentation of a timestamp type.
     *
     * @return  the presentation of the timestamp.
     */
    public String getDisplayMask() {
        // Blank form of the month-first layout; isContextSensitiveValid and isValid cut fields at
        // these same offsets (month 0-1, day 3-4, year 6-9, hour 11-12, minute 14-15, second 17
        // on).
        return "__/__/____ __:__:__";
    }
    /**
     * Return a flag indicating whether the context sensitive mask is 
     * enabled.
     *
     * @return  true if enabled and false otherwise.
     */
    public boolean isContextSensitiveMaskEnabled() {
        // Turns on the per-keystroke checks in isContextSensitiveValid, in place of the false
        // default in Value.
        return true;
    }
    /**
     * Return true if the value in text at the specified index
     * is valid as a datatype.
     *
     * @param   text the value the user is attempting to enter.
     * @param   newPosition the index where the keystroke occured.
     * @return  true if it is valid and false otherwise.
     */
    public boolean isContextSensitiveValid(String text, char newChar, int newPosition) {
        // Null text is refused. Otherwise the text must be at least 17 characters long for the
        // fixed-offset substrings, and newPosition must index into it.
        if (text == null) return false;
        String display = getDisplayMask();
        boolean typeInMonth = false;
        boolean typeInDay = false;
        boolean typeInYear = false;
        boolean typeInHour = false;
        boolean typeInMinute = false;
        boolean typeInSecond = false;
        // This part is determining what is being input
        if (newPosition >=0 && newPosition <= 2) {
            typeInMonth = true;
        }
        else if (newPosition >=3 && newPosition <= 5) {
            typeInDay = true;
        }
        else if (newPosition >=6 && newPosition <= 10) {
            typeInYear = true;
        }
        else if (newPosition >=11 && newPosition <= 13) {
            typeInHour = true;
        }
        else if (newPosition >=14 && newPosition <= 16) {
            typeInMinute = true;
        }
        else if (newPosition >=17) {
            typeInSecond = true;
        }
        String mo = text.substring(0, 2);
        String da = text.substring(3, 5);
        String yr = text.substring(6, 10);
        String hour = text.substring(11, 13);
        String minute = text.substring(14, 16);
        String second = text.substring(17);
        boolean moValid = false;
        boolean daValid = false;
        boolean yrValid = false;
        boolean hourValid = false;
        boolean minuteValid = false;
        boolean secondValid = false;
        boolean yearHasUnderscore = false;
        Integer moi = null;
        Integer dai = null;
        Integer yri = null;
        if (mo.equals("__")) {
            moValid = true;
        }
        else {
            try {
                moi = new Integer(mo);
                moValid = true;
            }
            catch (Throwable t) {
                // Ignore
            }
        }
        if (da.equals("__")) {
            daValid = true;
        }
        else {
            try {
                dai = new Integer(da);
                daValid = true;
            }
            catch (Throwable t) {
                // Ignore
            }
        }
        if (yr.equals("____")) {
            yrValid = true;
        }
        else {
            try {
                yri = new Integer(yr);
                yrValid = true;
            }
            catch (Throwable t) {
                // Ignore
            }
        }
        if (hour.equals("__")) {
            hourValid = true;
        }
        else {
            try {
                dai = new Integer(hour);
                if (dai.intValue() <= 23) {
                    hourValid = true;
                }
            }
            catch (Throwable t) {
                // Ignore
            }
        }
        if (minute.equals("__")) {
            minuteValid = true;
        }
        else {
            try {
                dai = new Integer(minute);
                if (dai.intValue() <= 59) {
                    minuteValid = true;
                }
            }
            catch (Throwable t) {
                // Ignore
            }
        }
        if (second.equals("__")) {
            secondValid = true;
        }
        else {
            try {
                dai = new Integer(second);
                if (dai.intValue() <= 59) {
                    secondValid = true;
                }
            }
            catch (Throwable t) {
                // Ignore
            }
        }
        // The number of empty year slots decides below whether the keystroke is written into the
        // year and whether a placeholder year is put in.
        int numYearUnderscores = 0;
        if (yr.charAt(0) == '_') {
            yearHasUnderscore = true;
            numYearUnderscores++;
        }
        if (yr.charAt(1) == '_') {
            yearHasUnderscore = true;
            numYearUnderscores++;
        }
        if (yr.charAt(2) == '_') {
            yearHasUnderscore = true;
            numYearUnderscores++;
        }
        if (yr.charAt(3) == '_') {
            yearHasUnderscore = true;
            numYearUnderscores++;
        }
        boolean newCharIsYearChar = false;
        // Offsets 6 to 9 are the four year digits of the mask.
        if (newPosition >= 6 && newPosition <= 9) {
            newCharIsYearChar = true;
        }
        // A keystroke is accepted only if it lands on an empty underscore slot; typing over a
        // digit already entered falls through to false.
        if (text.charAt(newPosition) == '_') {
            // Starting to fill in the mask
            String copy = text;
            // Populate all the underscores with smart text
            for (int i=0; i<copy.length(); i++) {
                // Each pass fills the first underscore only when it sits at index 0, 1, 3 or 4.
                // Once the first underscore is elsewhere, the remaining passes change nothing.
                // Trace: typing 0 at position 3 into a blank mask gives month 11, day 01, year
                // 1996 and time 00:00:00, and that candidate then goes to isValid.
                int underscoreIndex = copy.indexOf('_');
                switch (underscoreIndex) {
                    case 0:
                        // Date format - MM/DD/YYYY
                        // Month - Need to force down a first slot value
                    case 1:
                        // Second slot of month can really be anything
                        copy = StringValue.replaceCharAt(copy, '1', underscoreIndex);
                    break;
                    case 3:
                        // First slot of day can be a 0
                        if (newPosition == 3 && newChar == '0') {
                            copy = StringValue.replaceCharAt(copy, newChar, underscoreIndex);
                        }
                        else {
                            copy = StringValue.replaceCharAt(copy, '1', underscoreIndex);
                        }
                    break;
                    case 4:
                        // Depending on first slot - the second slot will change
                        if (copy.charAt(3) == '0') {
                            copy = StringValue.replaceCharAt(copy, '1', underscoreIndex);
                        }
                        else {
                            copy = StringValue.replaceCharAt(copy, '0', underscoreIndex);
                        }
                    break;
                    default:
                        // Year has no format
                    break;
                }
            }
            // When two or more year slots are still empty, the whole year is replaced by 1996
            // below, so the keystroke is not written. When at most one slot is empty, it is
            // written and checked as part of the real year.
            if (newCharIsYearChar) {
                if (numYearUnderscores>1) {
                    // Don't Add Anything Yet - Still Adding Underscores
                }
                else {
                    copy = StringValue.replaceCharAt(copy, newChar, newPosition);
                }
            }
            else {
                // Fill character in according to key stroke because it is either minute, hour, month or day
                copy = StringValue.replaceCharAt(copy, newChar, newPosition);
            }
            if (numYearUnderscores>1) {
                // If there are more than 1 underscores in it then auto set leap year
                copy = copy.substring(0, 6) + "1996" + copy.substring(10);
            }
            // Now if Min Hour and Second is All Underscores Auto Insert 0
            int underscoreIndex = copy.indexOf('_');
            // If the first remaining underscore is in the time part, every remaining underscore
            // becomes 0. An underscore left earlier, such as the one year slot still empty while
            // another field is typed, makes isValid refuse the candidate.
            if (underscoreIndex >= 11) {
                copy = copy.replaceAll("_", "0");
            }
            // The keystroke is accepted only if this filled-in candidate passes isValid.
            if (isValid(copy)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isValid(String value) {
        // Dashes and dots become slashes first, so the locale parsers below and the fixed-offset
        // checks see one separator style.
        value = StringValue.replaceAll(value, "-", "/");
        value = StringValue.replaceAll(value, ".", "/");
        // Underscores mean the mask is not complete, so the text is refused before any parsing.
        if (value.indexOf("_") >= 0) {
            return false;
        }
        // Try Locale Specific
        boolean dateOk = false;
        try {
           // The date part must parse non-leniently under at least one of the four locale styles.
           // DateFormat.parse accepts a matching prefix, so the trailing time does not block it,
           // but the outcome depends on the default locale's date patterns.
           java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
           df.setLenient(false);
           df.parse(value);
           dateOk = true;
        }
        catch (Throwable t) {
            // Ignore
        }
        try {
           java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
           df.setLenient(false);
           df.parse(value);
           dateOk = true;
        }
        catch (Throwable t) {
           // Ignore
        }
        try {
           java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG);
           df.setLenient(false);
           df.parse(value);
           dateOk = true;
        }
        catch (Throwable t) {
           // Ignore
        }
        try {
           java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL);
           df.setLenient(false);
           df.parse(value);
           dateOk = true;
        }
        catch (Throwable t) {
           // Ignore
        }
        if (!dateOk) return false;
        // Any length other than 19 fails. The fields are then cut at the display-mask offsets and
        // checked by range.
        if (value.length() == 19) {
            String mo = value.substring(0, 2);
            String da = value.substring(3, 5);
            String yr = value.substring(6, 10);
            String hour = value.substring(11, 13);
            String minute = value.substring(14, 16);
            String second = value.substring(17);
            boolean moValid = false;
            boolean daValid = false;
            boolean yrValid = false;
            boolean hourValid = false;
            boolean minuteValid = false;
            boolean secondValid = false;
            boolean yearHasUnderscore = false;
            Integer moi = null;
            Integer dai = null;
            Integer yri = null;
            if (mo.equals("__")) {
                moValid = true;
            }
            else {
                try {
                    moi = new Integer(mo);
                    moValid = true;
                }
                catch (Throwable t) {
                    // Ignore
                }
            }
            if (da.equals("__")) {
                daValid = true;
            }
            else {
                try {
                    dai = new Integer(da);
                    daValid = true;
                }
                catch (Throwable t) {
                    // Ignore
                }
            }
            if (yr.equals("____")) {
                yrValid = true;
            }
            else {
                try {
                    yri = new Integer(yr);
                    yrValid = true;
                }
                catch (Throwable t) {
                    // Ignore
                }
            }
            if (hour.equals("__")) {
                hourValid = true;
            }
            else {
                // The hour must be 0 to 23, and minute and second 0 to 59 below; ranges for month
                // and day come only from the non-lenient locale parse above.
                try {
                    dai = new Integer(hour);
                    if (dai.intValue()<=23) {
                        hourValid =true;
                    }
                }
                catch (Throwable t) {
                    // Ignore
                }
            }
            if (minute.equals("__")) {
                minuteValid = true;
            }
            else {
                try {
                    dai = new Integer(minute);
                    if (dai.intValue()<=59) {
                        minuteValid =true;
                    }
                }
                catch (Throwable t) {
                    // Ignore
                }
            }
            if (second.equals("__")) {
                secondValid = true;
            }
            else {
                try {
                    dai = new Integer(second);
                    if (dai.intValue()<=59) {
                        secondValid =true;
                    }
                }
                catch (Throwable t) {
                    // Ignore
                }
            }
            if (moValid && daValid && yrValid && hourValid && minuteValid && secondValid) return true;
        }
        return false;
    }

}
