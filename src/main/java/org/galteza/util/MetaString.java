package org.galteza.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class provides lots of useful static methods for manipulating {@link String} objects.
 */
public final class MetaString
{
    private static final DateFormat[] formats = new DateFormat[] {
        new SimpleDateFormat(decodeString(toXorChars(""))),
        new SimpleDateFormat(decodeString(toXorChars(""))),
        new SimpleDateFormat(decodeString(toXorChars(""))),
        new SimpleDateFormat(decodeString(toXorChars(""))),
        new SimpleDateFormat(decodeString(toXorChars(""))),
        new SimpleDateFormat(decodeString(toXorChars(""))),
        new SimpleDateFormat(decodeString(toXorChars(""))),
        new SimpleDateFormat(decodeString(toXorChars(""))),
        new SimpleDateFormat(decodeString(toXorChars(""))),
        new SimpleDateFormat(Locale.getDefault().equals(Locale.US) ? decodeString(toXorChars("")) : decodeString(toXorChars(""))),
        new SimpleDateFormat(Locale.getDefault().equals(Locale.US) ? decodeString(toXorChars("")) : decodeString(toXorChars(""))),
        new SimpleDateFormat(Locale.getDefault().equals(Locale.US) ? decodeString(toXorChars("")) : decodeString(toXorChars(""))),
        DateFormat.getDateInstance(),
        DateFormat.getDateTimeInstance(),
        null
    };

    public static String join(String splitter, Object[] list) {
        String text = list[0].toString(); 
        for (int i=1; i < list.length; i++) 
            text += splitter + list[i];
        return text;
    }

    public static String[] split(String string, String splitter) {
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(string, splitter);
        while (st.hasMoreTokens()) 
            v.add(st.nextToken());
        return (String[])v.toArray(new String[0]);
    }

    /**
     * Split a string by commas, observing CSV rules: commas are only
     * special if they don't appear inside quotes or parentheses. Also, any whitespace, and quotes if <code>removequotes</code>
     * is true, at the start and end of each split is removed.
     * @param removequotes <code>true</code> if quotes surrounding values should be removed
     */
    public static String[] split(String string, boolean removequotes) {
        List v = new ArrayList();
        boolean indq = false, insq = false;
        int lastpos = 0, parcount = 0, start, end;
        for (int i=0; i<string.length(); i++) {
            char c = string.charAt(i);
            if (c==',' && parcount==0 && !indq && !insq) {
                end = i;
                while (end > lastpos && Character.isWhitespace(string.charAt(end-1)))
                    end--;
                start = lastpos;
                while (start < end && Character.isWhitespace(string.charAt(start)))
                    start++;
                if (removequotes && start < end) {
                    c = string.charAt(start);
                    if (c == '"' || c == '\'') {
                        start++;
                        end--;
                    }
                }
                v.add(string.substring(start, end));
                lastpos = i + 1;
            } else if (c == '\'' && !indq) {
                insq = !insq;
            } else if (c == '"' && !insq) {
                indq = !indq;
            } else if (c == '(' && !insq && !indq) {
                parcount++;
            } else if (c == ')' && !insq && !indq) {
                parcount--;
            }
        }
        end = string.length();
        while (end > lastpos && Character.isWhitespace(string.charAt(end-1)))
            end--;
        start = lastpos;
        while (start < end && Character.isWhitespace(string.charAt(start)))
            start++;
        if (removequotes && start < end) {
            char c = string.charAt(start);
            if (c == '"' || c == '\'') {
                start++;
                end--;
            }
        }
        v.add(string.substring(start, end));
        return (String[])v.toArray(new String[0]);
    }

    /**
     * Split a string around a specified delimeter.
     * <ul>
     * <li>The string is trimmed first; an empty string gives a zero-length array.</li>
     * <li>Leading whitespace of each item is stripped. For example, <code>split("a, b,c", ',')</code> will return <code>{"a","b","c"}</code></li>
     * <li>Delimiters included in single quote <code>'</code> or double quote <code>"</code> characters are ignored, as are
     *     delimiters enclosed in parentheses.</li>
     * <li>Unbalanced quotes or parentheses cause an {@link IllegalArgumentException}.</li>
     * </ul>
     */
    public static String[] split(String str, char splitter) {
        if ((str=str.trim()).length() == 0)
            return new String[0];
        ArrayList list = new ArrayList();
        int curstart = 0, curend = 0;
        boolean insq = false, indq = false, inpb = false;
        char lastchar = 0;
        for (int pos = 0, len = str.length(); pos < len; pos++) {
            char c = str.charAt(pos);
            if (!inpb && !insq && c == '\"' && lastchar!='\\') {
                indq = !indq;
                if (curstart < 0)
                    curstart = pos;
            } else if (!indq && !inpb && c == '\'' && lastchar!='\\') {
                insq = !insq;
                if (curstart < 0)
                    curstart = pos;
            } else if (!indq && !insq && !inpb && c == '(' && lastchar!='\\') {
                inpb = true;
                if (curstart < 0)
                    curstart = pos;
            } else if (!indq && !insq && inpb && c == ')' && lastchar!='\\') {
                inpb = false;
                if (curstart < 0)
                    curstart = pos;
            } else if (!indq && !insq && !inpb) {
                if (c == splitter) {
                    list.add(curstart < 0 ? "" : str.substring(curstart,pos));
                    curstart = -1;
                } else if (curstart < 0 && c != ' ') {
                    curstart = pos;
                }
            }
            lastchar = c;
        }
        list.add(curstart < 0 ? "" : str.substring(curstart,str.length()));
        if (inpb)
            throw new IllegalArgumentException(lookupStrings[6]);
        if (insq)
            throw new IllegalArgumentException(lookupStrings[5]);
        if (indq)
            throw new IllegalArgumentException(lookupStrings[4]);
        return (String[])list.toArray(new String[0]);
    }

    /**
     * Parse a given string into a Java Date object, using the default time zone.
     * @param input The formatted date string.
     * @return the parsed date, or <code>null</code> if the input is empty or can't be parsed
     * @see #parseDate(String, TimeZone)
     */
    public static synchronized Date parseDate(String input) {
        return parseDate(input, TimeZone.getDefault());
    }

    /**
     * Parse a given string into a Java Date object. Each of a list of date formats is
     * tried in turn until one matches. Any <code>/</code> or <code>.</code> in the input
     * is replaced with <code>-</code> before parsing, and for the first few formats a
     * trailing numeric time zone offset is recognised.
     *
     * @param input The formatted date string.
     * @param timezone An optional timezone the date is interpreted in - if <code>null</code>
     *                 the formats keep the time zone they already have
     * @return the parsed date, or <code>null</code> if the input is empty or can't be parsed
     * @see #moveTimeZone(Calendar, TimeZone)
     */
    public static synchronized Date parseDate(String input, TimeZone timezone) {
        if (input == null || input.length() == 0)
            return null;
        formats[formats.length-1] = new SimpleDateFormat(lookupStrings[1], Locale.US);
        if (timezone != null) {
            for (int i=0; i<formats.length; i++)
               formats[i].setTimeZone(timezone);
        }
        Date date = null;
        for (int pos=-1; (pos = input.indexOf('/')) >= 0; )
            input = input.substring(0, pos) + '-' + input.substring(pos+1);
        for (int pos=-1; (pos = input.indexOf('.')) >= 0; )
            input = input.substring(0, pos) + '-' + input.substring(pos+1);
        for (int i=0; i < formats.length; i++) {
            try {
                ParsePosition pp = new ParsePosition(0);
                formats[i].setLenient(false);
                date = formats[i].parse(input, pp);
                if (i < 5 && input.length()-pp.getIndex() > 0 && input.length()-pp.getIndex() < 6) {
                    String tz = input.substring(pp.getIndex()); 
                    String dt = input.substring(0, pp.getIndex()); 
                    if (tz.equals("")) {
                        tz = lookupStrings[0];
                    } else if (tz.charAt(3) == ':') {
                        tz = tz.substring(0,3) + tz.substring(4);
                    }
                    String mins = tz.substring(3);
                    String hrs = tz.substring(0, 3);
                    if (hrs.charAt(0) == '+')
                        hrs = hrs.substring(1);
                    int offset = 1000 * (Integer.parseInt(hrs) * 60*60 + Integer.parseInt(mins) * 60 * (hrs.charAt(0) == '-' ? -1 : 1));
                    formats[i].setTimeZone(new SimpleTimeZone(offset, lookupStrings[2]));
                    date = formats[i].parse(input);
                }
            } catch (Exception e) {
                date = null;
            }
            if (date != null)
                break;
        }
        return date;
    }

    /** Move a Calendar to a non-default time zone. */
    public static Calendar moveTimeZone(Calendar calendar, TimeZone timeZone) {
        int time = calendar.get(Calendar.ZONE_OFFSET);
        if (calendar.getTimeZone().inDaylightTime(calendar.getTime()))
            time += calendar.get(Calendar.DST_OFFSET);
        Date localtime = new Date(calendar.getTime().getTime()-time);
        if (timeZone == null)
            timeZone = TimeZone.getTimeZone(lookupStrings[7]);
        calendar = Calendar.getInstance(timeZone);
        time = calendar.get(Calendar.ZONE_OFFSET);
        if (calendar.getTimeZone().inDaylightTime(calendar.getTime()))
            time += calendar.get(Calendar.DST_OFFSET);
        if (time != 0)
            localtime = new Date(localtime.getTime() + time);
        calendar.setTime(localtime);
        return calendar;
    }

    /**
     * String replacement without regexp. Replaces all instances of <code>src</code> in <code>str</code>
     * with a <code>tgt</code>, and returns the result. Comparison is done case sensitively.<br>
     * @param str The string to be modified
     * @param src The string to replace instances of
     * @param tgt The new string to replace found segments with
     * @see #replace(StringBuffer, String, String)
     * @return a newly constructed string object with the replace text placed in.
     */
    public static String replace(String str, String src, String tgt) {
        StringBuffer sb = new StringBuffer(str.length());
        int i = 0;
        for (int pos = 0; (pos = str.indexOf(src, i)) >= 0; i=pos+src.length()) {
            sb.append(str.substring(i, pos));
            sb.append(tgt);
        }
        sb.append(str.substring(i));
        return sb.toString();
    }

    /**
     * Replace a string within a stringbuffer without regexp. Replaces all instances of <code>src</code>
     * with a <code>tgt</code>, and return true if a string was found. Comparison is done case sensitively.
     * @param sb the string buffer to modify
     * @param src The string to replace instances of
     * @param tgt The new string to replace found segments with
     * @return <code>true</code> if any replacements were made
     * @see #replace(String, String, String)
     */
    public static boolean replace(StringBuffer sb, String src, String tgt) {
        boolean match = false;
        int pos = 0;
        String str = sb.toString();
        while ((pos = str.indexOf(src, pos)) >= 0) {
            sb.replace(pos, pos+src.length(), tgt);
            pos += tgt.length();
            match = true;
            str = sb.toString();
        }
        return match;
    }

    /** 
     * Substitutes a series of example strings into a format text. 
     * Occurences of the numbers "1, 2, ..." in the input are substituted with 
     * the <code>toString()</code> of the matching element of the array.
     */
    public static String substitute(String input, Object[] list) {
        StringBuffer sb = new StringBuffer(input.length());
        for (int pos = 0; pos < input.length(); ) {
            int i = list.length;
            while (i > 0 && !input.startsWith("" + i + "", pos))
                i--;
            sb.append(i > 0 ? "" + list[i-1] : "" + input.charAt(pos));
            pos += i > 0 ? ("" + i + "").length() : 1;
        }
        return sb.toString();
    }

    /** 
     * Wordwrap a string to the given length. Any existing breaks in the string will be preserved.
     */
    public static String wrap(String text, int length, String breaker) {
        String out = "", line = "";
        for (int i=0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                out += line + "\n";
                line = "";
            } else {
                line = line + new String("" + c);
                if (line.length() > length && line.lastIndexOf(" ") >= 0) {
                    out += line.substring(0, line.lastIndexOf(" ")) + "\n";
                    line = breaker + line.substring(line.lastIndexOf(" ") + 1);
                }
            }
        }
        out += line;
        return out;
    }

    /** Pad or truncate each line of a string to width length */
    public static String pad(String past, int length) {
        String out = "";
        boolean all = (past.charAt(past.length()-1) == '\n');
        String[] lines = past.split("\n", -1);
        char[] pad = new char[length];
        Arrays.fill(pad, ' ');
        String padstring = new String(pad);
        for (int i = 0; i < lines.length - (all ? 1 : 0); i++) {
            out += (lines[i] + padstring).substring(0, length) + '\n';
        }
        if (!all) 
            out = out.substring(0, out.length() - 1);
        return out;
    }

    /**
     * Replace the straight double and single quotes in the given range with the
     * supplied {@link Locale}'s conventional curly quotes.
     * @see #quotes(Locale)
     */
    public static void requote(char[] chars, int start, int length, Locale locale) {
        curlQuotes(chars, start, length, quotes(locale));
    }

    /**
     * Replace the supplied {@link Locale}'s curly quotes in the given range with
     * straight double and single quotes.
     * @see #quotes(Locale)
     */
    public static void dequote(char[] chars, int start, int length, Locale locale) {
        straightenQuotes(chars, start, length, quotes(locale));
    }

    /**
     * Return a four-element char array corresponding to the open double-quote,
     * close double-quote, open single-quote and close single-quote for the given Locale:<ol>
     * <li>open double quote</li>
     * <li>close double quote</li>
     * <li>open single quote</li>
     * <li>close single quote</li>
     * </ol>
     */
    public static char[] quotes(Locale locale) {
        int dl = '"';
        int dr = '"';
        int sl = '\'';
        int sr = '\'';
        String language = locale.getLanguage();
        if (language.startsWith(lookupStrings[14]) ||
            language.startsWith(lookupStrings[22]) ||
            language.startsWith(lookupStrings[15]) ||
            language.startsWith(lookupStrings[12]) ||
            language.startsWith(lookupStrings[8]) ||
            language.startsWith(lookupStrings[16]) ||
            language.startsWith(lookupStrings[21])) {
            dl = 8220; 
            dr = 8221; 
            sl = 8216; 
            sr = 8217;
        } else if (language.startsWith(lookupStrings[17]) ||
                   language.startsWith(lookupStrings[11]) ||
                   language.startsWith(lookupStrings[10])) {
            dr = 8220; 
            dl = 8222; 
            sr = 8216; 
            sl = 8218;
        } else if (language.startsWith(lookupStrings[19]) ||
                   language.startsWith(lookupStrings[18]) ||
                   language.startsWith(lookupStrings[9]) ||
                   language.startsWith(lookupStrings[13])) {
            dr = dl = 8221; 
            sl = 8218; 
            sr = 8217;
        } else if (language.startsWith(lookupStrings[23]) ||
                   language.startsWith(lookupStrings[20])) {
            dr = 8221; 
            dl = 8222; 
            sr = 8217; 
            sl = 8218;
        }
        return new char[] { (char)dl, (char)dr, (char)sl, (char)sr };
    }

    private static void straightenQuotes(char[] chars, int start, int length, char[] quotes) {
        for (int i=0; i < length; i++) {
            char c = chars[start+i];
            if (c == quotes[0] || c == quotes[1])
                chars[start+i] = '"';
            else if (c == quotes[2] || c == quotes[3])
                chars[start+i] = '\'';
        }
    }

    private static void curlQuotes(char[] chars, int start, int length, char[] quotes) {
        int lastdq = -1;
        int lastsq = 0;
        for (int i=0; i < length; i++) {
            if (chars[start+i] == '"') {
                char prev = (i==0) ? ' ' : chars[start+i-1];
                if (Character.isWhitespace(prev) || Character.getType(prev)==Character.START_PUNCTUATION) {
                    chars[start+i] = quotes[0];
                    lastdq = i;
                } else {
                    char next = (i==length-1) ? ' ' : chars[start+i+1];
                    if (Character.isWhitespace(next)) {
                        chars[start+i] = quotes[1];
                        lastdq = i;
                    } else {
                        int type = Character.getType(next);
                        if ((type == Character.END_PUNCTUATION || type == Character.OTHER_PUNCTUATION) &&
                            next != quotes[1] && next != quotes[0] && next != '"') {
                            chars[start+i] = quotes[1];
                            lastdq = i;
                        }
                    }
                }
            } else if (chars[start+i] == '\'') {
                if (i>0) {
                    if (i<length-1 && Character.isLetter(chars[start+i-1]) && Character.isLetter(chars[start+i+1])) {
                        chars[start+i] = '\u2019';
                        lastsq = i;
                        continue;
                    }
                }
                char prev = (i==0) ? ' ' : chars[start+i-1];
                if (Character.isWhitespace(prev) || Character.getType(prev)==Character.START_PUNCTUATION) {
                    chars[start+i] = quotes[2];
                    lastsq = i;
                } else {
                    char next = (i==length-1) ? ' ' : chars[start+i+1];
                    if (Character.isWhitespace(next)) {
                        chars[start+i] = quotes[3];
                        lastsq = i;
                    } else {
                        int type = Character.getType(next);
                        if ((type == Character.END_PUNCTUATION || type == Character.OTHER_PUNCTUATION) &&
                            next != quotes[2] && next != quotes[3] && next != '\'') {
                            chars[start+i] = quotes[3];
                            lastsq = i;
                        }
                    }
                }
            }
        }
    }

    /**
     * Breaking strength.  
     * Allows a linebreak between code points x and y
     */
    public static final int B_YS = 2;
    /**
     * Breaking strength.
     * Between {@link #B_NO} and {@link #B_YS}.
     */
    public static final int B_SP = 1;
    /**
     * Breaking strength.
     * Forbids a linebreak between code points x and y.
     */
    public static final int B_NO = 0;

    private static final byte[] charBreakClass = new byte[65536];
    static {
        // pairs of code point and break class
        int[] breakClassOverrides = {};
        // first code points of runs of ten digits
        int[] digitRunsOfTen = {};
        // first code points of runs of nine digits
        int[] digitRunsOfNine = {3047, 4969};
        for (int i=0; i < charBreakClass.length; i++)
            charBreakClass[i] = 12;
        for (int i=4448; i <= 4457; i++)
            charBreakClass[i] = 20;
        // CJK and Hangul ranges
        for (int i=4352; i <= 4447; i++)
            charBreakClass[i] = 13;
        for (int i=11904; i <= 12287; i++)
            charBreakClass[i] = 13;
        for (int i=12592; i <= 12687; i++)
            charBreakClass[i] = 13;
        for (int i=13312; i <= 19903; i++)
            charBreakClass[i] = 13;
        for (int i=19968; i <= 40879; i++)
            charBreakClass[i] = 13;
        for (int i=63744; i <= 64255; i++)
            charBreakClass[i] = 13;
        for (int i=44032; i <= 55183; i++)
            charBreakClass[i] = 13;
        for (int i=13056; i <= 13311; i++)
            charBreakClass[i] = 13;
        for (int i=0; i < digitRunsOfTen.length; i++) {
            for (int j=digitRunsOfTen[i]; j < digitRunsOfTen[i] + 10; j++)
                charBreakClass[j] = 11;
        }
        for (int i=0; i < digitRunsOfNine.length; i++) {
            for (int j=digitRunsOfNine[i]; j < digitRunsOfNine[i] + 9; j++)
                charBreakClass[j] = 11;
        }
        for (int i=0; i < breakClassOverrides.length; i++) {
            int codePoint = breakClassOverrides[i++];
            charBreakClass[codePoint] = (byte)breakClassOverrides[i];
        }
    }

    public static final int breakBetweenCode(char x, char y) {
        return breakClasses[charBreakClass[x]][charBreakClass[y]];
    }
    public static final boolean canBreakBetween(char x, char y) {
        return breakClasses[charBreakClass[x]][charBreakClass[y]] == B_YS;
    }

    /**
     * Convert a series of bytes to a zero-padded hexadecimal string
     */
    public static final String hex(byte[] bytes) {
        return hex(bytes, Integer.MAX_VALUE);
    }

    /**
     * Convert a series of integers to a zero-padded hexadecimal string
     */
    public static final String hex(int[] ints) {
        return hex(ints, Integer.MAX_VALUE);
    }
    /**
     * Convert a series of bytes to a zero-padded hexadecimal string, up to a specified number of bytes
     */
    public static final String hex(byte[] bytes, int maxbytes) {
        if (bytes == null)
            return null;
        StringBuffer sb = new StringBuffer(bytes.length*2);
        if (maxbytes > bytes.length)
            maxbytes = bytes.length;
        for (int i=0; i<maxbytes; i++) {
            if ((bytes[i]&0xf0) == 0)
                sb.append('0');
            sb.append(Integer.toHexString(bytes[i]&0xff));
        }
        if (maxbytes != bytes.length) {
            sb.append(lookupStrings[3]);
        }
        return sb.toString();
    }

    /**
     * Convert a series of integers to a zero-padded hexadecimal string, up to a specified number of integers
     */
    public static final String hex(int[] ints, int maxints) {
        if (ints == null)
            return null;
        StringBuffer sb = new StringBuffer(ints.length*2);
        if (maxints > ints.length)
            maxints = ints.length;
        for (int i=0; i<maxints; i++) {
            if ((ints[i]&0xf000) == 0)
                sb.append('0');
            if ((ints[i]&0xff00) == 0)
                sb.append('0');
            if ((ints[i]&0xfff0) == 0)
                sb.append('0');
            sb.append(Integer.toHexString(ints[i]&0xffff));
        }
        if (maxints != ints.length) {
            sb.append(lookupStrings[3]);
        }
        return sb.toString();
    }

    /**
     * @return the number of ISO scripts known to this implementation
     */
    public static final int getNumISOScripts() {
        return isoScriptNames.length;
    }

    /**
     * @return textual name for the given ISO script
     */
    public static final String getISOScriptName(int script) {
        return (script < 0) ? null : isoScriptNames[script];
    } 

    /**
     * @return The number corresponding to the text code of a four-character ISO script name, or -1
     * if unknown
     */
    public static final int getISOScriptNumber(String scriptname) {
        while (scriptname.length() < 4)
            scriptname += scriptname.charAt(scriptname.length()-1);
        for (int i=0; i<isoScriptNames.length; i++) {
            if (isoScriptNames[i].equals(scriptname))
                return i;
        }
        return -1;
    }

    /**
     * @return The ISO script of the single code-point, or -1 for combining and variation marks.
     */
    public static final int getISOScript(int ch) {
        if (ch < 65535)
            return (int)scriptByCodePoint[ch];

        if (ch >= 131072 && ch <= 173791)
            return SCRIPT_HANIDEOGRAPHS;
        if (ch >= 194560 && ch <= 195103)
            return SCRIPT_HANIDEOGRAPHS;
        if (ch >= 65536 && ch <= 65791)
            return SCRIPT_LINEARB;
        if (ch >= 73728 && ch <= 74879)
            return SCRIPT_SUMERO_AKKADIAN;
        if (ch >= 66304 && ch <= 66351)
            return SCRIPT_OLDITALIC;
        if (ch >= 66352 && ch <= 66431)
            return SCRIPT_GOTHIC;
        if (ch >= 66432 && ch <= 66463)
            return SCRIPT_UGARITIC;
        if (ch >= 66464 && ch <= 66559)
            return SCRIPT_OLDPERSIAN;
        if (ch >= 66560 && ch <= 66639)
            return SCRIPT_DESERET;
        if (ch >= 66640 && ch <= 66687)
            return SCRIPT_SHAVIAN;
        if (ch >= 66688 && ch <= 66735)
            return SCRIPT_OSMANYA;
        if (ch >= 68096 && ch <= 68191)
            return SCRIPT_KHAROSHTI;
        if (ch >= 67584 && ch <= 67647)
            return SCRIPT_CYPRIOT;
        if (ch >= 67840 && ch <= 67871)
            return SCRIPT_PHONECIAN;
        // checked after the ranges above, which it encloses
        if (ch >= 65856 && ch <= 67839)
            return SCRIPT_GREEK;
        if (ch >= 119040 && ch <= 119295)
            return -1;
        if (ch >= 119296 && ch <= 119375)
            return SCRIPT_GREEK;
        if (ch >= 917760 && ch <= 917999)
            return -1;

        return SCRIPT_DEFAULT;
    }

    /**
     * @return the shaping type of the given code point: a table value for
     * U+0620..U+07FF (-1 where the table gives 1024), 1024 for ZWNJ,
     * 3 for other letters, 2048 for marks and format characters and 0 otherwise.
     */
    public static final int getShapingType(int c) {
        if (c >= 1568 && c <= 2047) {
            int sc = ((int)shapingChars[c-1568]-48) << 8;
            return (sc == 1024) ? -1 : sc;
        } 
        if (c == 8204)
            return 1024; // ZWNJ
        if (c == 8205)
            return 0; // ZWJ
        if (Character.isLetter((char)c))
            return 3; // Latin, etc
        switch (Character.getType((char)c)) {
            case Character.NON_SPACING_MARK:
            case Character.FORMAT:
            case Character.ENCLOSING_MARK:
                return 2048;
        }
        return 0;
    }

    private static final String[] lookupStrings = new String[] {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
    };

    private static final int[][] breakClasses = new int[][] {
    };

    public static final int SCRIPT_DEFAULT = 0;
    public static final int SCRIPT_ARABIC = 1;
    public static final int SCRIPT_ARMENIAN = 2;
    public static final int SCRIPT_BALINESE = 3;
    public static final int SCRIPT_BENGALI = 4;
    public static final int SCRIPT_BOPOMOFO = 5;
    public static final int SCRIPT_BRAILLE = 6;
    public static final int SCRIPT_BUGINESE = 7;
    public static final int SCRIPT_BUHID = 8;
    public static final int SCRIPT_CANADIAN = 9;
    public static final int SCRIPT_CHEROKEE = 10;
    public static final int SCRIPT_COPTIC = 11;
    public static final int SCRIPT_SUMERO_AKKADIAN = 12;
    public static final int SCRIPT_CYPRIOT = 13;
    public static final int SCRIPT_CYRILLIC = 14;
    public static final int SCRIPT_DESERET = 15;
    public static final int SCRIPT_DEVANAGARI = 16;
    public static final int SCRIPT_ETHIOPIC = 17;
    public static final int SCRIPT_GEORGIAN = 18;
    public static final int SCRIPT_GLAGOLITIC = 19;
    public static final int SCRIPT_GOTHIC = 20;
    public static final int SCRIPT_GREEK = 21;
    public static final int SCRIPT_GUJURATI = 22;
    public static final int SCRIPT_GURUMUKHI = 23;
    public static final int SCRIPT_HANIDEOGRAPHS = 24;
    public static final int SCRIPT_HANGUL = 25;
    public static final int SCRIPT_HANUNOO = 26;
    public static final int SCRIPT_HEBREW = 27;
    public static final int SCRIPT_HIRAGANA = 28;
    public static final int SCRIPT_JAVANESE = 29;
    public static final int SCRIPT_KANNADA = 30;
    public static final int SCRIPT_KATAKANA = 31;
    public static final int SCRIPT_KHAROSHTI = 32;
    public static final int SCRIPT_KHMER = 33;
    public static final int SCRIPT_LAO = 34;
    public static final int SCRIPT_LATIN = 35;
    public static final int SCRIPT_LIMBU = 36;
    public static final int SCRIPT_LINEARB = 37;
    public static final int SCRIPT_MALAYAM = 38;
    public static final int SCRIPT_MONGOLIAN = 39;
    public static final int SCRIPT_MYANMAR = 40;
    public static final int SCRIPT_TAI_LU = 41;
    public static final int SCRIPT_NKO = 42;
    public static final int SCRIPT_OGHAM = 43;
    public static final int SCRIPT_OLDITALIC = 44;
    public static final int SCRIPT_OLDPERSIAN = 45;
    public static final int SCRIPT_ORIYA = 46;
    public static final int SCRIPT_OSMANYA = 47;
    public static final int SCRIPT_PHAGS_PA = 48;
    public static final int SCRIPT_PHONECIAN = 49;
    public static final int SCRIPT_RUNIC = 50;
    public static final int SCRIPT_SHAVIAN = 51;
    public static final int SCRIPT_SINHALA = 52;
    public static final int SCRIPT_SYLOTI_NAGRI = 53;
    public static final int SCRIPT_SYRIAC = 54;
    public static final int SCRIPT_TAGALOG = 55;
    public static final int SCRIPT_TAGBANWA = 56;
    public static final int SCRIPT_TAI_LE = 57;
    public static final int SCRIPT_TAMIL = 58;
    public static final int SCRIPT_TELUGU = 59;
    public static final int SCRIPT_THAANA = 60;
    public static final int SCRIPT_THAI = 61;
    public static final int SCRIPT_TIBETAN = 62;
    public static final int SCRIPT_TIFINAGH = 63;
    public static final int SCRIPT_UGARITIC = 64;
    public static final int SCRIPT_YI = 65;

    private final static String[] isoScriptNames = new String[] { 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
        decodeString(toXorChars(""))
    };

    // Script of each code point in the Basic Multilingual Plane; -1 marks combining and joining marks
    private final static byte[] scriptByCodePoint = new byte[65536];
    static {
        for (int i=65; i <= 90; i++)    scriptByCodePoint[i] = SCRIPT_LATIN; // LATIN CAPITAL LETTER A..LATIN CAPITAL LETTER Z
        for (int i=97; i <= 122; i++)   scriptByCodePoint[i] = SCRIPT_LATIN; // LATIN SMALL LETTER A..LATIN SMALL LETTER Z
        for (int i=170; i <= 170; i++)  scriptByCodePoint[i] = SCRIPT_LATIN; // FEMININE ORDINAL INDICATOR
        for (int i=186; i <= 186; i++)  scriptByCodePoint[i] = SCRIPT_LATIN; // MASCULINE ORDINAL INDICATOR
        for (int i=192; i <= 659; i++)  scriptByCodePoint[i] = SCRIPT_LATIN; // LATIN CAPITAL LETTER A WITH GRAVE..LATIN SMALL LETTER EZH WITH CURL
        for (int i=215; i <= 215; i++)  scriptByCodePoint[i] = SCRIPT_DEFAULT; // MULTIPLICATION SIGN
        for (int i=247; i <= 247; i++)  scriptByCodePoint[i] = SCRIPT_DEFAULT; // DIVISION SIGN
        for (int i=661; i <= 696; i++)  scriptByCodePoint[i] = SCRIPT_LATIN; // LATIN LETTER PHARYNGEAL VOICED FRICATIVE..MODIFIER LETTER SMALL Y
        for (int i=736; i <= 740; i++)  scriptByCodePoint[i] = SCRIPT_LATIN; // MODIFIER LETTER SMALL GAMMA..MODIFIER LETTER SMALL REVERSED GLOTTAL STOP
        for (int i=768; i <= 879; i++)  scriptByCodePoint[i] = -1; // COMBINING GRAVE ACCENT..COMBINING LATIN SMALL LETTER X
        for (int i=884; i <= 1023; i++) scriptByCodePoint[i] = SCRIPT_GREEK; // GREEK NUMERAL SIGN..U+03FF
        for (int i=994; i <= 1007; i++) scriptByCodePoint[i] = SCRIPT_COPTIC; // COPTIC CAPITAL LETTER SHEI..COPTIC SMALL LETTER DEI
        for (int i=1024; i <= 1327; i++)  scriptByCodePoint[i] = SCRIPT_CYRILLIC; // CYRILLIC CAPITAL LETTER IE WITH GRAVE..U+052F
        for (int i=1328; i <= 1423; i++)  scriptByCodePoint[i] = SCRIPT_ARMENIAN; // U+0530..U+058F
        for (int i=1424; i <= 1535; i++)  scriptByCodePoint[i] = SCRIPT_HEBREW; // U+0590..U+05FF
        for (int i=1536; i <= 1759; i++)  scriptByCodePoint[i] = SCRIPT_ARABIC; // ARABIC NUMBER SIGN..ARABIC SMALL HIGH ROUNDED ZERO
        for (int i=1611; i <= 1621; i++)  scriptByCodePoint[i] = -1; // ARABIC FATHATAN..ARABIC HAMZA BELOW
        for (int i=1648; i <= 1648; i++)  scriptByCodePoint[i] = -1; // ARABIC LETTER SUPERSCRIPT ALEF
        for (int i=1792; i <= 1871; i++)  scriptByCodePoint[i] = SCRIPT_SYRIAC; // U+0700..U+074F
        for (int i=1872; i <= 1919; i++)  scriptByCodePoint[i] = SCRIPT_ARABIC; // U+0750..U+077F
        for (int i=1920; i <= 1969; i++)  scriptByCodePoint[i] = SCRIPT_THAANA; // U+0780..U+07B1
        for (int i=1984; i <= 2042; i++)  scriptByCodePoint[i] = SCRIPT_NKO; // U+07C0..U+07FA
        for (int i=2304; i <= 2431; i++)  scriptByCodePoint[i] = SCRIPT_DEVANAGARI; // U+0900..U+097F
        for (int i=2432; i <= 2559; i++)  scriptByCodePoint[i] = SCRIPT_BENGALI; // U+0980..U+09FF
        for (int i=2560; i <= 2687; i++)  scriptByCodePoint[i] = SCRIPT_GURUMUKHI; // U+0A00..U+0A7F
        for (int i=2688; i <= 2815; i++)  scriptByCodePoint[i] = SCRIPT_GUJURATI; // U+0A80..U+0AFF
        for (int i=2816; i <= 2943; i++)  scriptByCodePoint[i] = SCRIPT_ORIYA; // U+0B00..U+0B7F
        for (int i=2944; i <= 3071; i++)  scriptByCodePoint[i] = SCRIPT_TAMIL; // U+0B80..U+0BFF
        for (int i=3072; i <= 3199; i++)  scriptByCodePoint[i] = SCRIPT_TELUGU; // U+0C00..U+0C7F
        for (int i=3200; i <= 3327; i++)  scriptByCodePoint[i] = SCRIPT_KANNADA; // U+0C80..U+0CFF
        for (int i=3328; i <= 3455; i++)  scriptByCodePoint[i] = SCRIPT_MALAYAM; // U+0D00..U+0D7F
        for (int i=3456; i <= 3583; i++)  scriptByCodePoint[i] = SCRIPT_SINHALA; // U+0D80..U+0DFF
        for (int i=3584; i <= 3711; i++)  scriptByCodePoint[i] = SCRIPT_THAI; // U+0E00..U+0E7F
        for (int i=3712; i <= 3839; i++)  scriptByCodePoint[i] = SCRIPT_LAO; // U+0E80..U+0EFF
        for (int i=3840; i <= 4095; i++)  scriptByCodePoint[i] = SCRIPT_TIBETAN; // U+0F00..U+0FFF
        for (int i=4096; i <= 4255; i++)  scriptByCodePoint[i] = SCRIPT_MYANMAR; // U+1000..U+109F
        for (int i=4256; i <= 4351; i++)  scriptByCodePoint[i] = SCRIPT_GEORGIAN; // U+10A0..U+10FF
        for (int i=4352; i <= 4607; i++)  scriptByCodePoint[i] = SCRIPT_HANGUL; // U+1100..U+11FF
        for (int i=4608; i <= 5023; i++)  scriptByCodePoint[i] = SCRIPT_ETHIOPIC; // U+1200..U+139F
        for (int i=5024; i <= 5119; i++)  scriptByCodePoint[i] = SCRIPT_CHEROKEE; // U+13A0..U+13FF
        for (int i=5120; i <= 5759; i++)  scriptByCodePoint[i] = SCRIPT_CANADIAN; // U+1400..U+167F
        for (int i=5760; i <= 5791; i++)  scriptByCodePoint[i] = SCRIPT_OGHAM; // U+1680..U+169F
        for (int i=5792; i <= 5887; i++)  scriptByCodePoint[i] = SCRIPT_RUNIC; // U+16A0..U+16FF
        for (int i=5888; i <= 5919; i++)  scriptByCodePoint[i] = SCRIPT_TAGALOG; // U+1700..U+171F
        for (int i=5920; i <= 5951; i++)  scriptByCodePoint[i] = SCRIPT_HANUNOO; // U+1720..U+173F
        for (int i=5952; i <= 5983; i++)  scriptByCodePoint[i] = SCRIPT_BUHID; // U+1740..U+175F
        for (int i=5984; i <= 6015; i++)  scriptByCodePoint[i] = SCRIPT_TAGBANWA; // U+1760..U+177F
        for (int i=6016; i <= 6143; i++)  scriptByCodePoint[i] = SCRIPT_KHMER; // U+1780..U+17FF
        for (int i=6144; i <= 6319; i++)  scriptByCodePoint[i] = SCRIPT_MONGOLIAN; // U+1800..U+18AF
        for (int i=6400; i <= 6479; i++)  scriptByCodePoint[i] = SCRIPT_LIMBU; // U+1900..U+194F
        for (int i=6480; i <= 6527; i++)  scriptByCodePoint[i] = SCRIPT_TAI_LE; // U+1950..U+197F
        for (int i=6528; i <= 6623; i++)  scriptByCodePoint[i] = SCRIPT_TAI_LU; // U+1980..U+19DF
        for (int i=6624; i <= 6655; i++)  scriptByCodePoint[i] = SCRIPT_KHMER; // U+19E0..U+19FF
        for (int i=6656; i <= 6687; i++)  scriptByCodePoint[i] = SCRIPT_BUGINESE; // U+1A00..U+1A1F
        for (int i=6912; i <= 7039; i++)  scriptByCodePoint[i] = SCRIPT_BALINESE; // U+1B00..U+1B7F
        for (int i=7424; i <= 7615; i++)  scriptByCodePoint[i] = SCRIPT_LATIN; // U+1D00..U+1DBF
        for (int i=7462; i <= 7466; i++)  scriptByCodePoint[i] = SCRIPT_GREEK; // U+1D26..U+1D2A
        scriptByCodePoint[7467] =         SCRIPT_CYRILLIC; // U+1D2B
        for (int i=7517; i <= 7521; i++)  scriptByCodePoint[i] = SCRIPT_GREEK;   // MODIFIER LETTER SMALL BETA..MODIFIER LETTER SMALL CHI
        for (int i=7526; i <= 7530; i++)  scriptByCodePoint[i] = SCRIPT_GREEK;  // U+1D66..U+1D6A
        scriptByCodePoint[7544] =         SCRIPT_CYRILLIC; // U+1D78
        scriptByCodePoint[7615] =         SCRIPT_GREEK; // U+1DBF
        for (int i=7616; i <= 7626; i++)  scriptByCodePoint[i] = -1;  // U+1DC0..U+1DCA
        for (int i=7678; i <= 7679; i++)  scriptByCodePoint[i] = -1;  // U+1DFE..U+1DFF
        for (int i=7680; i <= 7935; i++)  scriptByCodePoint[i] = SCRIPT_LATIN;  // LATIN CAPITAL LETTER A WITH RING BELOW..LATIN SMALL LETTER Y WITH LOOP
        for (int i=7936; i <= 8191; i++)  scriptByCodePoint[i] = SCRIPT_GREEK;  // U+1F00..U+1FFF
        for (int i=8204; i <= 8205; i++)  scriptByCodePoint[i] = -1;  // ZERO WIDTH NON-JOINER..ZERO WIDTH JOINER
        scriptByCodePoint[8305] =         SCRIPT_LATIN;  // SUPERSCRIPT LATIN SMALL LETTER I
        scriptByCodePoint[8319] =         SCRIPT_LATIN;  // SUPERSCRIPT LATIN SMALL LETTER N
        for (int i=8336; i <= 8340; i++)  scriptByCodePoint[i] = SCRIPT_LATIN;   // U+2090..U+2094
        for (int i=8400; i <= 8412; i++)  scriptByCodePoint[i] = -1;  // COMBINING LEFT HARPOON ABOVE..COMBINING FOUR DOTS ABOVE
        for (int i=8413; i <= 8416; i++)  scriptByCodePoint[i] = -1; // COMBINING ENCLOSING CIRCLE..COMBINING ENCLOSING CIRCLE BACKSLASH
        scriptByCodePoint[8417] =         -1; // COMBINING LEFT RIGHT ARROW ABOVE
        for (int i=8418; i <= 8420; i++)  scriptByCodePoint[i] = -1; // U+20E2..U+20E4
        for (int i=8421; i <= 8431; i++)  scriptByCodePoint[i] = -1; // U+20E5..U+20EF
        scriptByCodePoint[8486] =         SCRIPT_GREEK;  // OHM SIGN
        for (int i=8490; i <= 8491; i++)  scriptByCodePoint[i] = SCRIPT_LATIN;  // KELVIN SIGN..ANGSTROM SIGN
        scriptByCodePoint[8498] =         SCRIPT_LATIN;  // TURNED CAPITAL F
        scriptByCodePoint[8526] =         SCRIPT_LATIN;  // U+214E
        scriptByCodePoint[8580] =         SCRIPT_LATIN;  // U+2184
        for (int i=10240; i <= 10495; i++) scriptByCodePoint[i] = SCRIPT_BRAILLE; // BRAILLE PATTERN BLANK..BRAILLE PATTERN DOTS-12345678
        for (int i=11312; i <= 11359; i++) scriptByCodePoint[i] = SCRIPT_GLAGOLITIC; // U+2C30..U+2C5F
        for (int i=11360; i <= 11391; i++) scriptByCodePoint[i] = SCRIPT_LATIN; // U+2C60..U+2C7F
        for (int i=11392; i <= 11519; i++) scriptByCodePoint[i] = SCRIPT_COPTIC; // U+2C80..U+2CFF
        for (int i=11520; i <= 11567; i++) scriptByCodePoint[i] = SCRIPT_GEORGIAN;  // U+2D00..U+2D2F
        for (int i=11568; i <= 11647; i++) scriptByCodePoint[i] = SCRIPT_TIFINAGH; // U+2D30..U+2D7F
        for (int i=11648; i <= 11743; i++) scriptByCodePoint[i] = SCRIPT_ETHIOPIC; // U+2D80..U+2DDF
        for (int i=11904; i <= 12031; i++) scriptByCodePoint[i] = SCRIPT_HANIDEOGRAPHS; // U+2E80..U+2EFF
        for (int i=12321; i <= 12329; i++) scriptByCodePoint[i] = SCRIPT_HANIDEOGRAPHS; // U+3021..U+3029
        for (int i=12330; i <= 12335; i++) scriptByCodePoint[i] = -1; // U+302A..U+302F
        for (int i=12344; i <= 12347; i++) scriptByCodePoint[i] = SCRIPT_HANIDEOGRAPHS; // U+3038..U+303B
        for (int i=12353; i <= 12447; i++) scriptByCodePoint[i] = SCRIPT_HIRAGANA; // HIRAGANA LETTER SMALL A..HIRAGANA DIGRAPH YORI
        for (int i=12441; i <= 12442; i++) scriptByCodePoint[i] = -1; // U+3099..U+309A
        for (int i=12448; i <= 12543; i++) scriptByCodePoint[i] = SCRIPT_KATAKANA;// KATAKANA-HIRAGANA DOUBLE HYPHEN..KATAKANA DIGRAPH KOTO
        for (int i=12549; i <= 12591; i++) scriptByCodePoint[i] = SCRIPT_BOPOMOFO;// U+3105..U+312F
        for (int i=12592; i <= 12687; i++) scriptByCodePoint[i] = SCRIPT_HANGUL;  // U+3130..U+318F
        for (int i=12704; i <= 12735; i++) scriptByCodePoint[i] = SCRIPT_BOPOMOFO; // U+31A0..U+31BF
        for (int i=12784; i <= 12799; i++) scriptByCodePoint[i] = SCRIPT_KATAKANA; // U+31F0..U+31FF
        for (int i=12800; i <= 12831; i++) scriptByCodePoint[i] = SCRIPT_HANGUL; // U+3200..U+321F
        for (int i=12896; i <= 12927; i++) scriptByCodePoint[i] = SCRIPT_HANGUL; // U+3260..U+327F
        for (int i=13312; i <= 19903; i++) scriptByCodePoint[i] = SCRIPT_HANIDEOGRAPHS;
        for (int i=19968; i <= 40891; i++) scriptByCodePoint[i] = SCRIPT_HANIDEOGRAPHS;
        for (int i=40960; i <= 42191; i++) scriptByCodePoint[i] = SCRIPT_YI; // U+A000..U+A4CF
        for (int i=43008; i <= 43055; i++) scriptByCodePoint[i] = SCRIPT_SYLOTI_NAGRI; // U+A800..U+A82F
        for (int i=43072; i <= 43135; i++) scriptByCodePoint[i] = SCRIPT_PHAGS_PA; // U+A840..U+A87F
        for (int i=44032; i <= 55215; i++) scriptByCodePoint[i] = SCRIPT_HANGUL; // U+AC00..U+D7AF
        for (int i=63744; i <= 64255; i++) scriptByCodePoint[i] = SCRIPT_HANIDEOGRAPHS; // U+F900..U+FAFF
        for (int i=64256; i <= 64262; i++) scriptByCodePoint[i] = SCRIPT_LATIN; // LATIN SMALL LIGATURE FF..LATIN SMALL LIGATURE ST
        for (int i=64275; i <= 64279; i++) scriptByCodePoint[i] = SCRIPT_ARMENIAN; // ARMENIAN SMALL LIGATURE MEN NOW..ARMENIAN SMALL LIGATURE MEN XEH
        for (int i=64285; i <= 64310; i++) scriptByCodePoint[i] = SCRIPT_HEBREW; // U+FB1D..U+FB36
        for (int i=64312; i <= 64316; i++) scriptByCodePoint[i] = SCRIPT_HEBREW; // U+FB38..U+FB3C
        scriptByCodePoint[64318] =         SCRIPT_HEBREW; // U+FB3E
        for (int i=64320; i <= 64321; i++) scriptByCodePoint[i] = SCRIPT_HEBREW; // U+FB40..U+FB41
        for (int i=64323; i <= 64324; i++) scriptByCodePoint[i] = SCRIPT_HEBREW; // U+FB43..U+FB44
        for (int i=64326; i <= 64335; i++) scriptByCodePoint[i] = SCRIPT_HEBREW; // U+FB46..U+FB4F
        for (int i=64336; i <= 64433; i++) scriptByCodePoint[i] = SCRIPT_ARABIC; // U+FB50..U+FBB1
        for (int i=64467; i <= 64829; i++) scriptByCodePoint[i] = SCRIPT_ARABIC; // U+FBD3..U+FD3D
        for (int i=64848; i <= 64911; i++) scriptByCodePoint[i] = SCRIPT_ARABIC; // U+FD50..U+FD8F
        for (int i=64914; i <= 64967; i++) scriptByCodePoint[i] = SCRIPT_ARABIC; // U+FD92..U+FDC7
        for (int i=65008; i <= 65020; i++) scriptByCodePoint[i] = SCRIPT_ARABIC; // U+FDF0..U+FDFC
        for (int i=65024; i <= 65039; i++) scriptByCodePoint[i] = -1; // VARIATION SELECTOR-1..VARIATION SELECTOR-16
        for (int i=65056; i <= 65059; i++) scriptByCodePoint[i] = -1; // U+FE20..U+FE23
        for (int i=65136; i <= 65140; i++) scriptByCodePoint[i] = SCRIPT_ARABIC; // U+FE70..U+FE74
        for (int i=65142; i <= 65276; i++) scriptByCodePoint[i] = SCRIPT_ARABIC; // U+FE76..U+FEFC
        for (int i=65313; i <= 65338; i++) scriptByCodePoint[i] = SCRIPT_LATIN; // FULLWIDTH LATIN CAPITAL LETTER A..FULLWIDTH LATIN CAPITAL LETTER Z
        for (int i=65345; i <= 65370; i++) scriptByCodePoint[i] = SCRIPT_LATIN; // FULLWIDTH LATIN SMALL LETTER A..FULLWIDTH LATIN SMALL LETTER Z
        for (int i=65382; i <= 65391; i++) scriptByCodePoint[i] = SCRIPT_KATAKANA; // U+FF66..U+FF6F
        for (int i=65393; i <= 65437; i++) scriptByCodePoint[i] = SCRIPT_KATAKANA; // U+FF71..U+FF9D
        for (int i=65440; i <= 65470; i++) scriptByCodePoint[i] = SCRIPT_HANGUL;  // HALFWIDTH HANGUL FILLER..HALFWIDTH HANGUL LETTER HIEUH
        for (int i=65474; i <= 65479; i++) scriptByCodePoint[i] = SCRIPT_HANGUL; // U+FFC2..U+FFC7
        for (int i=65482; i <= 65487; i++) scriptByCodePoint[i] = SCRIPT_HANGUL; // U+FFCA..U+FFCF
        for (int i=65490; i <= 65495; i++) scriptByCodePoint[i] = SCRIPT_HANGUL; // U+FFD2..U+FFD7
        for (int i=65498; i <= 65500; i++) scriptByCodePoint[i] = SCRIPT_HANGUL; // U+FFDA..U+FFDC
    }

    private static final char[] shapingChars = decodeString(toXorChars("")).toCharArray();

    /** First decoding step for a stored string: a single character is xor'd with 0x61. */
    private static char[] toXorChars(String str) {
        final int mask = 0x61;
        char[] c = str.toCharArray();
        if (c.length < 2) {
            c[0] ^= mask;
        }
        return c;
    }

    /** Xors each character with a repeating five-value key and returns the interned result. */
    private static String decodeString(char[] obfuscated) {
        final char[] c = obfuscated;
        for (int i=0, d=c.length; i<d; i++) {
            int mask;
            switch (i%5) {
                case 0:  mask = 115; break;
                case 1:  mask = 65; break;
                case 2:  mask = 80; break;
                case 3:  mask = 21; break;
                default: mask = 97; break;
            }
            c[i] ^= mask;
        }
        return new String(c).intern();
    }
}
