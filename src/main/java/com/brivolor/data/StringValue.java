package com.brivolor.data;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.GUIDUtility;
import com.brivolor.io.ResourceReader;
import com.brivolor.performance.TimerUtility;
import com.brivolor.security.Env;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A Value object for a String.
 */
public class StringValue extends Value {

    /**
     * Changing this breaks deserialization of StringValue objects that were serialized before the
     * change.
     */
    static final long serialVersionUID = -4755549449415376365L;

    /**
     * The value
     */
    private String value;

    /**
     * The tag name for the long timer value in the expandString method.
     */
    public static final transient String LONG_TIME = "longtime"; 

    /**
     * The tag name for the millisecond value in the expandString method.
     */
    public static final transient String MILLISECOND = "millisecond"; 

    /**
     * The tag name for the hour value in the expandString method.
     */
    public static final transient String HOUR = "hour"; 

    /**
     * The tag name for the second value in the expandString method.
     */
    public static final transient String SECOND = "second"; 

    /**
     * The tag name for the minute value in the expandString method.
     */
    public static final transient String MINUTE = "minute"; 

    /**
     * The tag name for the day value in the expandString method.
     */
    public static final transient String DAY = "day"; 

    /**
     * The tag name for the month value in the expandString method.
     */
    public static final transient String MONTH = "month"; 

    /**
     * The tag name for the year value in the expandString method.
     */
    public static final transient String YEAR = "year"; 

    /**
     * The tag name for the GUID value in the expandString method.
     */
    public static final transient String GUID = "guid"; 

    /**
     * The tag name for the day-of-week value in the expandString method.
     */
    public static final transient String DAY_OF_WEEK = "dayofweek"; 

    /**
     * The tag name for the day-of-year value in the expandString method.
     */
    public static final transient String DAY_OF_YEAR = "dayofyear"; 

    /**
     * The tag name for the week-of-month value in the expandString method.
     */
    public static final transient String WEEK_OF_MONTH = "weekofmonth"; 

    /**
     * The tag name for the week-of-year value in the expandString method.
     */
    public static final transient String WEEK_OF_YEAR = "weekofyear"; 

    /**
     * The tag name for the date value in the expandString method.
     */
    public static final transient String DATE = "date"; 

    /**
     * The tag name for the date and time value in the expandString method.
     */
    public static final transient String DATE_AND_TIME = "datetime"; 

    
    
	/**
	 * Constructor.
	 */
	public StringValue() {
        this(null);
	}

    /**
     * Constructor.
     * @param pValue the value.
     */
    public StringValue(String pValue) {
        setType(Value.STRING);
        setValue(pValue);        
    }

    /**
     * Constructor.
     * @param pStrings an array of strings to combine into this value.
     * @param pDelimiter the delimiter to use between strings.
     */
    public StringValue(String[] pStrings, String pDelimiter) {
        this(pStrings,pDelimiter,0);
    }

    /**
     * Constructor.
     * @param pStrings an array of strings to combine into this value.
     * @param pDelimiter the delimiter to use between strings.
     * @param pTruncateLength if greater than zero, this causes the resulting value string to 
     * be truncated at the specified length and "..." added.
     */
    public StringValue(String[] pStrings, String pDelimiter, int pTruncateLength) {
        setType(Value.STRING);
        if(pStrings != null && pStrings.length > 0) {
            StringBuilder b = new StringBuilder();
            for(int i = 0 ; i < pStrings.length ; i++) {
                // A null entry still gets its delimiter, so ["a",null,"b"] with "," gives "a,,b".
                // A null or empty array leaves the value null.
                if(i > 0)
                    b.append(pDelimiter);
                if(pStrings[i] != null)
                    b.append(pStrings[i]);
            }
            String valString = b.toString();
            // Truncation also happens when the length equals the limit, and "..." is then added.
            // "abcdef" with 3 gives "abc...", and "abc" with 3 gives "abc...".
            if(pTruncateLength > 0 && valString.length() >= pTruncateLength) 
                valString = valString.substring(0, pTruncateLength)+"...";
            
            setValue(valString);
        }
    }
    
    /**
     * Constructor.
     * @param name the name.
     * @param value the value.
     */
    public StringValue(String name, String value) {
        setType(Value.STRING);
        setValue(value);
        setName(name);
    }

    /**
     * Returns the String value of this object.
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the string value.
     * @param value
     *            the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Compares the String value of this object with the specified value. 
     * @param pValue a StringValue or a String.
     */
    public boolean equals(Object pValue) {

        // Equality uses only the string value; the name is not compared. A StringValue also equals
        // a plain String with the same text, and two null values are equal.
        if (pValue == this)
            return true;
        
        if (pValue instanceof StringValue) {
            StringValue v = (StringValue) pValue;
            String s1 = v.getValue();
            String s2 = getValue();
            
            if (s1 == s2)
                return true;

            if (s1 != null)
                return s1.equals(s2);
            
            if(s2 != null)
                return s2.equals(s1);
        }
        else if(pValue instanceof String) {
            String s1 = (String)pValue;
            String s2 = getValue();
          
            if (s1 == s2)
                return true;

            if (s1 != null)
                return s1.equals(s2);
            
            if(s2 != null)
                return s2.equals(s1);            
        }
        
        
        return false;
    }
	
    /**
     * For testing only.
     * @param pArgs
     */
	public static void main(String pArgs[]) {
	    try {
	        // Prints every system property and then the users.root expansion, so the two can be
	        // compared.
	        Env[] r = ResourceReader.getSystemProperties();
	        for(int i = 0; i < r.length; i++)
	            System.out.println(r[i]);
	         
	        System.out.println("users.root: "+expandString("%users.root%"));
	    }
	    catch(Throwable t) {
	        t.printStackTrace();
	    }
	}

    /**
     * Expands a string value, dropping tags that could not be expanded.
     * @param pValue the value.
     * @return the string, or null if the value is null.
     */
    public static String expandString(String pValue) {
        // Unknown tags are dropped, and dates use yyyy-mm-dd and "yyyy-mm-dd hh:mm:ss".
        return expandString(pValue, false, null, null);
    }

    /**
     * Expands a string value.  Text between percent signs, such as <b>%user.name%</b>, is treated
     * as a tag and replaced by its value: time and date parts, <b>endline</b>, <b>tab</b>,
     * <b>space</b>, <b>literal('...')</b>, system properties, <b>guid</b> or <b>longtime</b>.
     * Text outside of tags is placed unchanged in the final string.
     * @param pValue
     *            the value.
     * @param pKeepTagOnFailure
     *            true to keep the tag string in the final output, false to throw
     *            it out if an expansion could not be made.
     * @param pDateFormat
     *            the format for the date tag, or null for yyyy-mm-dd.
     * @param pTimestampFormat
     *            the format for the datetime and timestamp tags, or null for yyyy-mm-dd hh:mm:ss.
     * @return the string.
     */
    public static String expandString(String pValue, boolean pKeepTagOnFailure, String pDateFormat, String pTimestampFormat) {
        if (pValue == null)
            return null;

        StringBuffer b = new StringBuffer("");
        // A time of 0 means "not read yet". The clock is read at the first time tag and reused for
        // every later tag in the same call, so "%hour%:%minute%" cannot mix two different
        // instants.
        long time = 0;
        String timeVal = null;
        String tagValue = "";
        boolean inside = false;
        int percentIndex = -1;
        int z = 0;

        for (z = 0; z < pValue.length(); z++) {

            char ch = pValue.charAt(z);
            if (ch == '%') {
                if (inside) {
                    // turn off
                    inside = false;
                    // print out the tag key value.
                    if (tagValue != null) {

                        boolean found = true;
                        // "%%" is the escape for a single percent. "100%%" gives "100%", and gives
                        // "100%%" when pKeepTagOnFailure is true.
                        if (tagValue.length() == 0) {
                            b.append("%");
                            if (pKeepTagOnFailure)
                                b.append("%");
                        }
                        else if (tagValue.equalsIgnoreCase(MILLISECOND)) {
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getMillisecond(time));
                            // Milliseconds are zero-padded to four digits, so 7 becomes "0007" and
                            // 45 becomes "0045".
                            if (timeVal.length() == 1)
                                b.append("000");
                            else if (timeVal.length() == 2)
                                b.append("00");
                            else if (timeVal.length() == 3)
                                b.append("0");
                            b.append(timeVal);
                        }
                        else if (tagValue.equalsIgnoreCase(SECOND)) {
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getSecond(time));
                            if (timeVal.length() == 1)
                                b.append("0");
                            b.append(timeVal);
                        }
                        else if (tagValue.equalsIgnoreCase(MINUTE)) {
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getMinute(time));
                            if (timeVal.length() == 1)
                                b.append("0");
                            b.append(timeVal);
                        }
                        else if (tagValue.equalsIgnoreCase(HOUR)) {
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getHour(time));

                            if (timeVal.length() == 1)
                                b.append("0");
                            b.append(timeVal);
                        }
                        else if (tagValue.equalsIgnoreCase(DAY)) {
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getDay(time));
                            if (timeVal.length() == 1)
                                b.append("0");
                            b.append(timeVal);
                        }
                        else if (tagValue.equalsIgnoreCase(MONTH)) {
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getMonth(time));

                            if (timeVal.length() == 1)
                                b.append("0");
                            b.append(timeVal);
                        }
                        else if (tagValue.equalsIgnoreCase(DAY_OF_WEEK)) {
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getDayOfWeek(time));
                            b.append(timeVal);
                        }
                        else if (tagValue.equalsIgnoreCase(DAY_OF_YEAR)) {
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getDayOfYear(time));

                            // Day-of-year is padded only to two digits: 5 gives "05", 45 stays
                            // "45" and 123 stays "123".
                            if (timeVal.length() == 1)
                                b.append("0");                        
                            b.append(timeVal);
                        }
                        else if (tagValue.equalsIgnoreCase(WEEK_OF_MONTH)) {
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getWeekOfMonth(time));
                            b.append(timeVal);
                        }
                        else if (tagValue.equalsIgnoreCase(WEEK_OF_YEAR)) {
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getWeekOfYear(time));
                            if (timeVal.length() == 1)
                                b.append("0");
                            b.append(timeVal);
                        }
                        else if (tagValue.equalsIgnoreCase(YEAR)) {
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getYear(time));
                            // Years are zero-padded to four digits, so 987 becomes "0987".
                            if (timeVal.length() == 1)
                                b.append("000");
                            else if (timeVal.length() == 2)
                                b.append("00");
                            else if (timeVal.length() == 3)
                                b.append("0");
                            b.append(new String(timeVal));

                        }
                        else if (tagValue.equalsIgnoreCase(DATE)) {

                            // Builds yyyy-mm-dd from the shared instant, for example "2024-03-07".
                            // When pDateFormat is given, that string is passed to
                            // DateValue.formatDateString rather than formatted again from the
                            // clock.
                            StringBuffer ds = new StringBuffer();
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getYear(time));
                            if (timeVal.length() == 1)
                                ds.append("000");
                            else if (timeVal.length() == 2)
                                ds.append("00");
                            else if (timeVal.length() == 3)
                                ds.append("0");
                            ds.append(new String(timeVal));
                            ds.append("-");

                            timeVal = String.valueOf(TimerUtility.getMonth(time));

                            if (timeVal.length() == 1)
                                ds.append("0");
                            ds.append(timeVal);
                            ds.append("-");

                            timeVal = String.valueOf(TimerUtility.getDay(time));
                            if (timeVal.length() == 1)
                                ds.append("0");
                            ds.append(timeVal);
                            
                            if(pDateFormat != null) 
                                b.append(DateValue.formatDateString(ds.toString(), pDateFormat));
                            else
                                b.append(ds.toString());
                        }
                        else if (tagValue.equalsIgnoreCase(DATE_AND_TIME) || tagValue.equalsIgnoreCase("timestamp")) {

                            // Builds "yyyy-mm-dd hh:mm:ss" from one instant, so the parts always
                            // agree. "datetime" and "timestamp" are both accepted here.
                            StringBuffer ds = new StringBuffer();
                            if (time == 0) {
                                time = TimerUtility.getTime();
                            }
                            timeVal = String.valueOf(TimerUtility.getYear(time));
                            if (timeVal.length() == 1)
                                ds.append("000");
                            else if (timeVal.length() == 2)
                                ds.append("00");
                            else if (timeVal.length() == 3)
                                ds.append("0");
                            ds.append(new String(timeVal));
                            ds.append("-");

                            timeVal = String.valueOf(TimerUtility.getMonth(time));

                            if (timeVal.length() == 1)
                                ds.append("0");
                            ds.append(timeVal);
                            ds.append("-");

                            timeVal = String.valueOf(TimerUtility.getDay(time));
                            if (timeVal.length() == 1)
                                ds.append("0");
                            ds.append(timeVal);

                            ds.append(" ");

                            timeVal = String.valueOf(TimerUtility.getHour(time));
                            if (timeVal.length() == 1)
                                ds.append("0");
                            ds.append(timeVal);                        
                            ds.append(":");

                            timeVal = String.valueOf(TimerUtility.getMinute(time));
                            if (timeVal.length() == 1)
                                ds.append("0");
                            ds.append(timeVal);
                            ds.append(":");

                            timeVal = String.valueOf(TimerUtility.getSecond(time));
                            if (timeVal.length() == 1)
                                ds.append("0");
                            ds.append(timeVal);
                            
                            if(pTimestampFormat != null) 
                                b.append(TimestampValue.formatTimestampString(ds.toString(), pTimestampFormat));
                            else
                                b.append(ds.toString());
                            
                            
                        }                        
                        else if (tagValue.equalsIgnoreCase("endline")) {
                            b.append("\n");
                        }
                        else if (tagValue.equalsIgnoreCase("tab")) {
                            b.append("\t");
                        }
                        else if (tagValue.equalsIgnoreCase("file.separator")) {
                            b.append(File.separator);
                        }
                        else if (tagValue.equalsIgnoreCase("users.root")) {
                            // Expands user.home recursively and outputs the canonical path of its
                            // parent folder. If there is no parent or the path cannot be resolved,
                            // nothing is appended. found stays true in that case, so the tag is
                            // dropped even when pKeepTagOnFailure is set.
                            String ud = expandString("%user.home%");
                            File f = new File(ud);
                            File fp = f.getParentFile();
                            if (fp != null) {
                                try {
                                    b.append(fp.getCanonicalPath());
                                }
                                catch (IOException ioe) {
                                    ;
                                }
                            }
                        }
                        else if (tagValue.equalsIgnoreCase("empty") || tagValue.equalsIgnoreCase("blank"))
                            ;
                        else if (tagValue.equalsIgnoreCase("space"))
                            b.append(" ");
                        else if (tagValue.toLowerCase().startsWith("literal('")) {
                            // get the value
                            String tg = tagValue.substring("literal('".length()); // strip off
                                                                                    // the tag name
                                                                                    // area
                            // find the end of the literal.
                            StringBuffer nb = new StringBuffer();
                            for (int x = 0; x < tg.length(); x++) {
                                char c = tg.charAt(x);
                                char prevc = 0;
                                char nextc = 0;
                                if (x > 0)
                                    prevc = tg.charAt(x - 1);
                                if (x < tg.length() - 1)
                                    nextc = tg.charAt(x + 1);
                                // literal text waits for the end and does not evaluate anything
                                // inside other than \' escapes.
                                if (c == '\\' && nextc == '\'') {
                                    ;
                                }
                                else if (prevc == '\\' || c != '\'') {
                                    nb.append(c);
                                }
                                else {
                                    break;
                                }
                            }
                            b.append(nb.toString());
                        }
                        else {
                            String sysVal = null;
                            try {
                                // System properties are checked before guid and longtime. A
                                // property named "guid" or "longtime" would therefore be expanded
                                // in place of the generated value. A DataResourceException is
                                // printed and treated as "no property".
                                sysVal = ResourceReader.getSystemProperty(tagValue);
                            }
                            catch (DataResourceException des) {
                                des.printStackTrace();
                            }

                            if (sysVal != null) {
                                b.append(sysVal);
                            }
                            else if (tagValue.equalsIgnoreCase(GUID)) {
                                b.append(GUIDUtility.generateGUIDString()); 
                            }
                            else if (tagValue.equalsIgnoreCase(LONG_TIME)) {
                                b.append(TimerUtility.getTime()); 
                            }                            
                            else
                                found = false;
                        }

                        // An unknown tag is either removed or written back in its original form.
                        // With keep, "%nosuch%" stays "%nosuch%"; without it, the tag becomes "".
                        if (!found && pKeepTagOnFailure) {
                            b.append("%");
                            b.append(tagValue);
                            b.append("%");
                        }

                        tagValue = "";
                    }
                }
                else {
                    // turn on capturing
                    inside = true;
                    percentIndex = z;
                    tagValue = "";
                }
            }
            else if (inside) {
                // Everything between two percent signs becomes the tag name, including spaces. Tag
                // names are matched case-insensitively below.
                tagValue += String.valueOf(ch);
            }
            else
                b.append(ch);
        }

        // An unclosed tag is copied raw, starting at its opening percent. "a%b" stays "a%b", and a
        // trailing lone '%' is kept, as in "5%".
        if (inside) {
            // if the inside flag was left on, then the percent was not
            // following by any token.
            if ((percentIndex + 1) == z)
                b.append("%");
            else {
                for (z = percentIndex; z < pValue.length(); z++) {
                    char ch = pValue.charAt(z);
                    b.append(ch);
                }
            }
        }

        return b.toString();

    }
    
	/**
	 * @return the value
	 */
	public String toString() {
		// A null value prints as the text "null", but getValue still returns null.
		if(value == null)
		    return "null";
		return value;
	}


    /**
     * Replaces the char at the specified position, beginning with 0, in this String.
     * 
     * @param pValue
     * @param pChar
     * @param pIndex
     * @return the new string.
     * @throws ArrayIndexOutOfBoundsException
     */
    public static final String replaceCharAt(String pValue, char pChar, int pIndex) {
        if (pValue == null)
            throw new NullPointerException();
        
        // Indexes outside 0 to length-1 are rejected with the index as the message, so an empty
        // string always throws.
        if (pIndex < 0 || pIndex >= pValue.length())
            throw new ArrayIndexOutOfBoundsException(String.valueOf(pIndex));

        String newVal = null;

        // All three branches give the same result as the general form at the end. For example
        // replaceCharAt("cat",'b',0) gives "bat" and replaceCharAt("cat",'r',2) gives "car".
        if (pIndex == 0) {
            newVal = String.valueOf(pChar) + pValue.substring(1, pValue.length());
        }
        else if (pIndex == (pValue.length() - 1)) {
            newVal = pValue.substring(0, pValue.length() - 1) + String.valueOf(pChar);
        }
        else {
            newVal = pValue.substring(0, pIndex) + String.valueOf(pChar) + pValue.substring(pIndex + 1);
        }
        return newVal;
    }

    /**
     * Splits apart the value into rows, based on the carriage returns in the values.
     * @param pValue
     * @return the rows, or null if the value is null.
     */
    public static String[] splitIntoRows(String pValue) {
        // Since the delimiter is a set of characters, both "\r\n" and a lone "\n" end a row, and
        // empty rows are dropped.
        return splitIntoSubstrings(pValue, "\r\n");
    }

    /**
     * Splits apart the value into substrings, based on a delimeter value.
     * @param pValue the value to split.
     * @param pDelimeter the delimeter.
     * @return the substrings, or null if the value is null.
     */
    public static String[] splitIntoSubstrings(String pValue, String pDelimeter) {
        return splitIntoSubstrings(pValue, pDelimeter, false);
    }

    /**
     * Splits apart the value into substrings at each quoted areas, where the text is surrounded by quotes.
     * The quotes are removed, as well as space separations.
     * @param pValue the value to split.
     * @return the substrings, or null if the value is null.
     */
    public static String[] splitIntoQuoteSpaceSubstrings(String pValue) {
        String parms[] = null;
        if(pValue == null)
            return null;
        
        // Splitting on a space with delimiters kept leaves each token's trailing space in place.
        // That lets quoted parts rejoin with their inner spaces intact. For example 'a "b c" d'
        // gives tokens "a ", "\"b ", "c\" ", "d" and the result ["a","b c","d"].
        String spaces[] = splitIntoSubstrings(pValue, " ",true);
        if(spaces != null && spaces.length > 0) {
            parms = new String[0];
            
            boolean insideQuote = false;
            for(int i = 0; i < spaces.length; i++) {
                // Only a quote at the very start of a token opens a quoted part. A token such as
                // x"y is treated as a plain token and keeps its quote.
                if(spaces[i].indexOf('"') == 0) {
                    if(insideQuote == false) {
                        String ss = spaces[i].substring(1);
                        // The opening token has no closing quote, so the following tokens are
                        // joined onto this entry until one contains a quote. If no quote ever
                        // appears, the entire rest of the input becomes one entry.
                        if(ss.indexOf('"') < 0) {
                            insideQuote = true;
                            // just add new part containing the "
                            parms = (String[])ArrayUtility.incrementArraySize(parms);
                            parms[parms.length-1] = ss;
                            
                            for(int j = i+1; j < spaces.length; j++) {
                                // The outer index is advanced together with j, so tokens joined
                                // into the quoted entry are not handled a second time by the outer
                                // loop.
                                i++;
                                if(spaces[j].indexOf('"') == 0) {
                                    // this is the end, break out of the loop after skipping past.
                                    if(spaces[j].length() > 1) 
                                        parms[parms.length-1] += spaces[j].substring(1,spaces[j].length());
                                    break;
                                }
                                else if(spaces[j].indexOf('"') > 0) {
                                    // this is the end, break out of the loop after skipping past.
                                    parms[parms.length-1] += spaces[j].substring(0,spaces[j].indexOf('"'));
                                    break;
                                }
                                else
                                    parms[parms.length-1] += spaces[j];
                            }
                            
                            insideQuote = false;
                        }
                        else {
                            // The opening token also holds the closing quote. Only the text
                            // between the two quotes is kept: "\"x\"" gives "x" and "\"\"" gives
                            // "".
                            if(ss.length() > 0) {
                                // just add new part containing this
                                parms = (String[])ArrayUtility.incrementArraySize(parms);
                                parms[parms.length-1] = ss.substring(0, ss.indexOf('"'));
                            }
                        }
                    }
                }
                else {
                    parms = (String[])ArrayUtility.incrementArraySize(parms);
                    
                    // strip off a trailing blank, which is the delimeter.
                    boolean stripEnd = false;
                    // Removes the single space kept from the split, so "a " becomes "a". A last
                    // token has no trailing space and is taken as is.
                    if(spaces[i].charAt(spaces[i].length()-1)== ' ')
                        stripEnd = true;                        
                    
                    if(stripEnd) 
                        parms[parms.length-1] = spaces[i].substring(0,spaces[i].length()-1);
                    else
                        parms[parms.length-1] = spaces[i];
                }
            }
        }

        return parms;
    }
    
    /**
     * Splits apart the value into substrings, based on the delimiter value.
     * @param pValue the value to split.
     * @param pDelimeter the delimiter character.
     * @param pReturnDelimiterInStrings true to put the delimiters into the resulting strings, otherwise false.
     * @return the substrings, or null if the value is null.
     */
    public static String[] splitIntoSubstrings(String pValue, String pDelimeter, boolean pReturnDelimiterInStrings) {
        
        if(pValue == null)
            return null;
        
        // StringTokenizer treats pDelimeter as a set of single characters, not as one string, so
        // "\r\n" splits at either character. Runs of delimiters give no empty tokens: "a\r\n\r\nb"
        // yields ["a","b"]. Blank rows are therefore never returned.
        StringTokenizer st = new StringTokenizer(pValue,pDelimeter,false);
        String strings[] = new String[16];
        int count = 0;
        while(st.hasMoreTokens()) {
            // The array starts with room for 16 tokens and is grown when full. It is cut down to
            // the token count before it is returned.
            if(count >= strings.length)
                strings = (String[])ArrayUtility.increaseArraySize(strings, 2);
            
            strings[count] = st.nextToken();
            
            if(pReturnDelimiterInStrings) {
                if(st.hasMoreTokens()) {
                    if(strings[count] == null)
                        strings[count] = "";
                    // The whole delimiter string is appended, not the character that actually
                    // ended the token. With "\r\n", the token "a" from "a\rb" still becomes
                    // "a\r\n".
                    strings[count] += pDelimeter;
                }
                else {
                    // if a delimeter exists at the end, make sure it is put in
                    if(pDelimeter.length() <= pValue.length()) {
                        if(pValue.endsWith(pDelimeter)) {
                            if(strings[count] == null)
                                strings[count] = "";
                            strings[count] += pDelimeter;                            
                        }
                    }
                }
            }
            
            // if this string begins with a newline character, then handle it as a special case
            // because we want to start each string with their actual value, even blank ones.
            if (strings[count] != null) {
                if (strings[count].length() > 2) {
                    if (strings[count].charAt(0) == '\r' && strings[count].charAt(1) == '\n') {
                        String temp = strings[count];
                        strings[count] = (char) 0 + "\r\n" + temp.substring(2);
                    }
                    else if (strings[count].charAt(0) == '\n') {
                        String temp = strings[count];
                        strings[count] = (char) 0 + "\n" + temp.substring(1);
                    }
                }
                else if (strings[count].length() > 1 && strings[count].charAt(0) == '\n') {
                    String temp = strings[count];
                    strings[count] = (char) 0 + "\n" + temp.substring(1);
                }
            }
            
            count++;
        }
        
        // trim
        if(count < strings.length)
            strings = (String[])ArrayUtility.changeArraySizeTo(strings, count);

        return strings;

    }

    /**
     * Splits apart the value into substrings, based on the delimiter values.
     * @param pValue the value to split.
     * @param pDelimeters the delimiter strings.
     * @return the substrings, or null if the value is null.
     */
    public static String[] splitIntoSubstrings(String pValue, String pDelimeters[]) {
        return splitIntoSubstrings(pValue, pDelimeters, false);
    }    

    /**
     * Splits apart the value into substrings by the first delimiter, then splits each
     * of the resulting substrings by each following delimiter in turn.
     * @param pValue the value to split.
     * @param pDelimeters the delimiter strings.
     * @param pReturnDelimiterInStrings true to put the delimiters into the resulting strings, otherwise false.
     * @return the substrings.
     */
    public static String[] splitIntoSubstrings(String pValue, String[] pDelimeters, boolean pReturnDelimiterInStrings) {

        String vals[] = null;
        String newVals[] = null;
        String bigVal = pValue;
        String bigVals[] = new String[0];
        StringBuffer word = new StringBuffer();

        // pDelimeters must have at least one entry. Each following delimiter splits every piece
        // from the pass before, and the pieces stay in order. For example "a,b;c" with [",",";"]
        // gives ["a","b;c"] and then ["a","b","c"].
        vals = splitIntoSubstrings(bigVal, pDelimeters[0],pReturnDelimiterInStrings);
        for (int i = 1; vals != null && i < pDelimeters.length; i++) {
            bigVals = new String[0];
            for (int j = 0; j < vals.length; j++) {
                newVals = splitIntoSubstrings(vals[j], pDelimeters[i],pReturnDelimiterInStrings);
                // A null piece contributes nothing, so the flattened result only holds pieces that
                // could be split.
                if(newVals != null)
                    bigVals = (String[])ArrayUtility.appendToArray(bigVals, newVals);
            }
            vals = bigVals;
            if (vals == null)
                break;
        }

        return vals;
    }

    
    /**
     * Replaces text found in a string with new text.  This method is not case-sensitive.
     * <p>
     * @param pValue   the text to replace.
     * @param pOld     the old text to find.
     * @param pNew     the new text to replace it.
     * @return the string that has had the text replaced.
     */
    public static String replaceAll(String pValue, String pOld, String pNew){
        // The three-argument form always ignores case.
        return replaceAll(pValue,pOld,pNew,true);
    }
  
      /**
       * Replaces text found in a string with new text.
       * 
       * @param pValue   the text to replace.
       * @param pOld     the old text to find.
       * @param pNew     the new text to replace it.
       * @param pIgnoreCase ignore case when looking for old text.
       * @return the string that has had the text replaced.
       */
      public static String replaceAll(String pValue, String pOld, String pNew, boolean pIgnoreCase){

          String aInput = pValue;
          String aLowerInput = null;
          String aOldPattern;
          
          if(pIgnoreCase) {
              aOldPattern = pOld.toLowerCase();
              aLowerInput = aInput.toLowerCase();
          }
          else {
              aOldPattern = pOld;
              aLowerInput = aInput;
          }
        
          // An empty pattern is rejected because it would match at every index and startIdx would
          // never advance, so the loop would not end.
          if (aOldPattern.equals(""))
            throw new IllegalArgumentException("Old pattern must have content.");
      
          final StringBuffer result = new StringBuffer();
        
          int startIdx = 0;
          int idxOld = 0;
          // The match is found in the lower-cased copy, but the text between matches is taken from
          // the original input, so unmatched text keeps its case. replaceAll("Hello
          // HELLO","hello","x") gives "x x".
          while ((idxOld = aLowerInput.indexOf(aOldPattern, startIdx)) >= 0){
          // Grab the part before the old pattern's starting position
            result.append(aInput.substring(startIdx, idxOld));
          
            // Add the replacement pattern
            result.append(pNew);
          
            // Continue searching after the matched text
            startIdx = idxOld + aOldPattern.length();
          }
          result.append(aInput.substring(startIdx));

          return result.toString();
        }      
}
