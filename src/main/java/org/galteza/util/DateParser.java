package org.galteza.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses dates that must match a format exactly.
 */
public class DateParser {

    /**
     * Parse a date with a {@link SimpleDateFormat} pattern. The whole string must match the
     * pattern, with no lenient reading of out-of-range fields.
     * @param s the text to parse
     * @param format the pattern, such as "M/d/yy"
     * @return the date, or null if the text is null or does not match
     */
    public static Date parse(String s, String format) {
        if (s == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = f.parse(s, pos);
        return pos.getIndex() == s.length() ? date : null;
    }
}
