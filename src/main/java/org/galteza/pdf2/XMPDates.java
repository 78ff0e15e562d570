package org.galteza.pdf2;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Reads the two date formats of PDF metadata: the Info dictionary's "D:YYYYMMDDHHmmSSOHH'mm'"
 * and XMP's "YYYY-MM-DDThh:mm:ss.sTZD". Parts left off at the end take their first value, and a
 * date with no time zone is in the local one.
 */
final class XMPDates {

    private XMPDates() {
    }

    /**
     * Read a date of the Info dictionary, such as "D:20240131120000+01'00'".
     * @throws ParseException if the text is not such a date
     */
    static Calendar parseInfoDate(String s) throws ParseException {
        String t = s.startsWith("D:") ? s.substring(2) : s;
        int[] f = { 0, 1, 1, 0, 0, 0 };
        int[] len = { 4, 2, 2, 2, 2, 2 };
        int pos = 0;
        for (int i=0;i<f.length && pos < t.length() && Character.isDigit(t.charAt(pos));i++) {
            f[i] = number(s, t, pos, len[i]);
            pos += len[i];
        }
        if (pos < 4) {
            throw new ParseException("Invalid date \""+s+"\"", 0);
        }
        TimeZone zone = TimeZone.getDefault();
        if (pos < t.length()) {
            char c = t.charAt(pos);
            if (c == '+' || c == '-') {
                int hh = number(s, t, pos+1, 2), mm = 0;
                int p = pos + 3;
                if (p < t.length() && t.charAt(p) == '\'') {
                    p++;
                }
                if (p+2 <= t.length() && Character.isDigit(t.charAt(p))) {
                    mm = number(s, t, p, 2);
                }
                zone = zone(c, hh, mm);
            } else if (c == 'Z') {
                zone = TimeZone.getTimeZone("UTC");
            } else {
                throw new ParseException("Invalid date \""+s+"\"", pos);
            }
        }
        return calendar(zone, f);
    }

    /**
     * Read an XMP date, such as "2024-01-31T12:00:00+01:00".
     * @throws ParseException if the text is not such a date
     */
    static Calendar parseXMPDate(String s) throws ParseException {
        if (s == null) {
            throw new ParseException("No date", 0);
        }
        String t = s.trim();
        int[] f = { 0, 1, 1, 0, 0, 0 };
        int[] at = { 0, 5, 8, 11, 14, 17 };
        int[] len = { 4, 2, 2, 2, 2, 2 };
        int pos = 0;
        for (int i=0;i<f.length && at[i] < t.length() && (i < 5 || t.charAt(at[i]-1) == ':');i++) {
            f[i] = number(s, t, at[i], len[i]);
            pos = at[i] + len[i];
        }
        if (pos < 4) {
            throw new ParseException("Invalid date \""+s+"\"", 0);
        }
        if (pos < t.length() && t.charAt(pos) == '.') {
            pos++;
            while (pos < t.length() && Character.isDigit(t.charAt(pos))) {
                pos++;
            }
        }
        TimeZone zone = TimeZone.getDefault();
        if (pos < t.length()) {
            char c = t.charAt(pos);
            if (c == '+' || c == '-') {
                zone = zone(c, number(s, t, pos+1, 2), number(s, t, pos+4, 2));
            } else if (c == 'Z') {
                zone = TimeZone.getTimeZone("UTC");
            } else {
                throw new ParseException("Invalid date \""+s+"\"", pos);
            }
        }
        return calendar(zone, f);
    }

    private static int number(String s, String t, int pos, int len) throws ParseException {
        if (pos + len > t.length()) {
            throw new ParseException("Invalid date \""+s+"\"", pos);
        }
        try {
            return Integer.parseInt(t.substring(pos, pos+len));
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid date \""+s+"\"", pos);
        }
    }

    private static TimeZone zone(char sign, int hh, int mm) {
        return TimeZone.getTimeZone(String.format("GMT%c%02d:%02d", sign, hh, mm));
    }

    private static Calendar calendar(TimeZone zone, int[] f) {
        Calendar c = new GregorianCalendar(zone);
        c.clear();
        c.set(f[0], f[1]-1, f[2], f[3], f[4], f[5]);
        return c;
    }
}
