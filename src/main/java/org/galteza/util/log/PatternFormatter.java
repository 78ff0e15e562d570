package org.galteza.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * A {@link Formatter} that formats based on format strings similar to those used for C's <tt>printf</tt> function.
 * <p>
 * {@link LogRecord}s are formatted according to the<em>format</em> string. This can include any standard
 * characters, for newlines and tabs the character combinations \n \r \t and \\ are supported. The 
 * following characters are replaced with values from the {@link LogRecord} itself in a similar 
 * way to the formatstring used in <tt>printf()</tt>:
 * <div class="box"><dl>
 *
 * <dt>%c</dt><dd>the logger name for the LogRecord. If a value is also specified
 * (i.e. <tt>%{2}c</tt>) then only the last two entries in the classname should be used. For the
 * classname <tt>com.foo.bar.some.package.Main</tt>, <tt>%c{2}</tt> gives <em>package.Main</em> and <tt>%c{4}</tt>
 * gives <em>bar.some.package.Main</em>.</dd>
 *
 * <dt>%C</dt><dd>a class more likely to be the location that generated the message. This is the 
 * name of the class generating the log message, where available.</dd>
 *
 * <dt>%d</dt><dd>the time at which the LogRecord was generated. The time formatting can be set
 * as a <tt>{}</tt> pattern (this follows the same syntax as the pattern string in {@link java.text.SimpleDateFormat SimpleDateFormat})
 * immediately following the <tt>%d</tt> (i.e. <tt>%d{h:mm:ss}</tt>. If no format is set 
 * then the default format <tt>dd-MMM-yyyy HH:mm:ss</tt> is used.</dd>
 *
 * <dt>%i</dt><dd>the sequence number of the LogRecord.</dd>
 *
 * <dt>%m</dt><dd>the message being logged.</dd>
 *
 * <dt>%M</dt><dd>the name of the method generating the message.</dd>
 *
 * <dt>%n</dt><dd>a newline, equivalent to <tt>\n</tt>.</dd>
 *
 * <dt>%p</dt><dd>the logging level of the record (e.g. INFO or WARNING).</dd>
 *
 * <dt>%P</dt><dd>a <tt>{}</tt> pattern (i.e. <tt>%P{1}</tt>)may be followed this character
 * to refer to the parameters of the LogRecord. The number in the <tt>{}</tt> pattern is
 * the (zero-based) index of the parameter to use. If omitted, all the parameters are returned</dd>
 *
 * <dt>%r</dt><dd>the number of milliseconds since this formatter was created.</dd>
 *
 * <dt>%t</dt><dd>the id of the Thread the message was logged from.</dd>
 *
 * <dt>%x</dt><dd>the stack trace of any exception thrown with the logging record, or nothing if 
 * there was no exception. If <tt>%x{notrace}</tt> is specified then only the toString() value 
 * of the Exception (not the full stack trace) is included in the log.</dd>
 *
 * </dl></div>
 * <tt>%%</tt> gives a single <tt>%</tt>; any other character preceded by a <tt>%</tt> produces no output.
 * A string within curly braces
 * may follow the letter, this string can be used as a formatting string for the value.
 * <p>
 * <b>Miscellaneous</b><br>
 * The format used is set in the log file properties 
 * using the key <tt>org.galteza.util.log.PatternFormatter.format</tt>. The formatting string can  
 * also be set separately for each logging level. The property should use the same name with 
 * the log level appended, e.g. <tt>org.galteza.util.log.PatternFormatter.WARNING.format</tt>.
 */
public class PatternFormatter extends Formatter {

    /**
     * Only these standard level names are checked for per-level format properties.
     */
    private static final String LEVEL_NAMES[] = new String[] { "FINEST", "FINER", "FINE", "CONFIG", "INFO", "WARNING", "SEVERE" };
    private Map<String,ThreadLocal<DateFormat>> dateFormats;
    private Map<String,String> formatsByLevel;
    private String defaultFormat = "%d %p: %m %x";
    private final long startTime = System.currentTimeMillis();

    /**
     * Construct a new PatternFormatter, with the format defined by the log file properties, using
     * the key <tt>org.galteza.util.log.PatternFormatter.format</tt> (this key also applies to the 
     * logging level as described earlier), if not set this will use the default format.
     */
    public PatternFormatter() {
        LogManager manager = LogManager.getLogManager();
        defaultFormat = "%d %p: %m %x";
        // Each date pattern maps to a per-thread SimpleDateFormat, because one instance cannot be
        // shared across threads. The map itself is synchronized because format() may run
        // concurrently.
        dateFormats = Collections.synchronizedMap(new HashMap<String,ThreadLocal<DateFormat>>());
        String str = manager.getProperty(getClass().getName() + ".format");
        // A blank property is ignored and keeps the built-in default.
        if (str != null && str.trim().length() > 0)
            setFormat(null, str);
        for (int i=0;i<LEVEL_NAMES.length;i++) {
            str = manager.getProperty(getClass().getName() + "." + LEVEL_NAMES[i] + ".format");
            if (str != null && str.trim().length() > 0)
                setFormat(LEVEL_NAMES[i], str);
        }
    }

    /**
     * Create a new PatternFormatter with a specified <em>format</em> - this overrides the default
     * format (if any).
     */
    public PatternFormatter(String format) {
        this();
        // The explicit format replaces any default read from properties in this(), but per-level
        // property formats still take precedence.
        setFormat(null, format);
    }

    /**
     * Set the <em>format</em> that will be used when formatting logs to use for a specific
     * log level. If <em>level</em> is <tt>null</tt> then the default format is changed.
     * <p>
     * This overrides any log file setting.
     * @param level the log level to apply, may be null
     * @param format the format to use
     * @see {@link #format(LogRecord)} for a complete description of the <em>format</em> 
     * string.
     */
    public synchronized void setFormat(String level, String format) {
        if (level == null) {
            this.defaultFormat = format;
        }
        else {
            if (formatsByLevel == null)
                formatsByLevel = new HashMap<String,String>();
            formatsByLevel.put(level, format);
        }
    }

    /**
     * Returns the formatted String representation of the LogRecord. The
     * {@link #setFormat(String,String) setFormat} method is used to define the format for 
     * each log level, if a log level isn't defined then the default format (defined with 
     * the format key in the logging properties) is used.
     * @param record The Log Record to be formatted.
     * @return The formatted log record
     */
    @Override
    public String format(LogRecord record) {
        StringWriter w = new StringWriter();
        PrintWriter out = new PrintWriter(w);
        StringBuffer sb = new StringBuffer();

        String format = null;
        // This reads under the same lock as setFormat, because the map may be created or changed
        // concurrently.
        synchronized(this) {
            if (formatsByLevel != null)
                format = formatsByLevel.get(record.getLevel().getName());
        }
        if (format == null)
            format = defaultFormat;

        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i++);
            // Unrecognized escape characters are consumed and produce no output.
            if (c == '\\' && i < format.length()) {
                c = format.charAt(i++);
                switch(c) {
                    case 'n':
                        out.write('\n');
                        break;
                    case 't':
                        out.write('\t');
                        break;
                    case 'r':
                        out.write('\r');
                        break;
                    case '\\':
                        out.write('\\');
                        break;
                }
                continue;
            }
            if (c == '%' && i < format.length()) {
                c = format.charAt(i++);
                // Flag and width characters such as "-5" in "%-5p" are skipped, so the conversion
                // letter is still found. They have no effect on the output.
                while ((c == '-' || c == '.' || Character.isDigit(c)) && i < format.length()) {
                    sb.append(c);
                    c = format.charAt(i++);
                }
                String fmt = null;
                if (i < format.length() && format.charAt(i) == '{') {
                    int i2=i+2;
                    while (i2 < format.length() && format.charAt(i2) != '}') 
                        i2++;
                    // A brace with no closing brace leaves fmt null, and the brace text is then
                    // copied literally.
                    if (i2 != format.length()) {
                        fmt = format.substring(i+1, i2);
                        i = i2+1;
                    }
                }
                switch(c) {
                    case '%':
                        out.print("%");
                        break;
                        
                    case 'c':
                        String classname = record.getLoggerName();
                        try {
                        	// "%c{2}" on "com.foo.bar.Main" steps back over two dots and prints
                        	// "bar.Main". If there are fewer dots than requested, the full name is
                        	// printed. A non-numeric argument is ignored.
                        	if (classname != null && fmt != null) {
                        		int l = Integer.parseInt(fmt);
                        		int p = classname.length();
                        		for (int i2=0;i2<l && p >= 0;i2++)
                        			p = classname.lastIndexOf(".", p-1);
                        		if (p != -1)
                        			classname = classname.substring(p+1);
                        	}
                        }
                        catch(Exception e) { 
                        }
                        out.print(classname);
                        break;

                    case 'C':
                        classname = record.getSourceClassName();
                        // If no source class was found, %C prints nothing rather than "null".
                        if (classname == null)
                            break;
                        try {
                            if (fmt != null) {
                                int l = Integer.parseInt(fmt);
                                int p = classname.length();
                                for (int i2=0;i2<l && p >= 0;i2++)
                                    p = classname.lastIndexOf(".", p-1);
                                if (p != -1)
                                    classname = classname.substring(p+1);
                            }
                        }
                        catch(Exception e) { 
                        }
                        out.print(classname);
                        break;

                    case 'd':
                        if (fmt == null)
                            fmt = "dd-MMM-yyyy HH:mm:ss";
                        // Two threads may create the same pattern's entry at once. Either entry
                        // formats identically, so the last put winning is harmless.
                        ThreadLocal<DateFormat> f = dateFormats.get(fmt);
                        if (f == null) {
                        	final String datePattern = fmt;
                        	f = new ThreadLocal<DateFormat>() { 
                        		protected synchronized DateFormat initialValue() { return new SimpleDateFormat(datePattern); }
                        	};
                            dateFormats.put(fmt, f);
                        }
                        out.print(f.get().format(new Date(record.getMillis())));
                        break;
                        
                    case 'r':
                        out.print(System.currentTimeMillis()-startTime);
                        break;
                    
                    case 't':
                        out.print(record.getThreadID());
                        break;
                    
                    case 'i':
                        out.print(record.getSequenceNumber());
                        break;

                    case 'm':
                        out.print(formatMessage(record));
                        break;

                    case 'M':
                        if (record.getSourceMethodName() != null) {
                            out.print(record.getSourceMethodName());
                        }
                        break;

                    case 'n':
                        out.print("\n");
                        break;

                    case 'p':
                        out.print(record.getLevel().getName());
                        break;
                    
                    case 'P':
                        try {
                            Object[] params = record.getParameters();
                            if (fmt != null) {
                                // An index that is out of range or not a number prints nothing.
                                // With no index, all parameters print as a list like "[a, b]", or
                                // "null" when there are none.
                                int n = Integer.parseInt(fmt);
                                if (params != null && params.length > n) 
                                    out.print(params[n]);
                            }
                            else {
                                if (params == null)
                                    out.print((String)null);
                                else
                                    out.print(Arrays.asList(params));
                            }
                        }
                        catch(Exception e) {
                        }
                        break;
            
                    case 'x':
                        if (record.getThrown() != null) {
                            // "%x{notrace}" prints only the exception's toString(). Otherwise the
                            // full stack trace is printed.
                            if ("notrace".equals(fmt)) {
                                out.print(record.getThrown());
                            }
                            else {
                                record.getThrown().printStackTrace(out);
                            }
                        }
                        break;

                }
                sb.setLength(0);
                continue;
            }
            out.write(c);
        }
        out.close();
        // Trimming removes the trailing newline of a stack trace and the space left by an empty
        // %x. Every record then ends with exactly one newline.
        return w.toString().trim()+"\n";
    }
    
}
