package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.galteza.util.DateParser;

/**
 * The methods that the core JavaScript engine implements, largely the
 * Acrobat JavaScript support functions. This is a low-level interface and should be used with care.<p>
 * This class is public to make it easier to write JavaScript providers -
 * if you're just using an engine, you don't need to worry about its existence.
 */

public class JSCoreMethods {

	private JSEngine engine;
	/**
	 * getImplementation dereferences the engine, so it must be set before that call.
	 */
	final void setEngine(JSEngine engine) {
		this.engine = engine;
	}

	/**
	 * The console starts hidden, so console output is dropped until consoleShow is called.
	 */
	private boolean consoleVisible = false;

	/**
	 * Return the implementation type of the engine that's using this object
	 */
	public String getImplementation() {
		return engine.getImplementationType();
	}

	/**
	 * Retrieve a block of JavaScript to be run by the engine.
	 *
	 * @param language the language the block is written for
	 * @param version the JavaScript version the block is written for
	 * @return the JavaScript to be executed, or null for none
	 */

	public String getCustomJavaScript(String language, String version) {
		// Null means no extra script is run.
		return null;
	}

	/**
	 * Report a JavaScript exception to the console.
	 * @param t the Throwable to report
	 * @param filename the filename to report as faulty
	 * @param line the line number to report as faulty
	 */
	public void reportThrowable(Throwable t, String filename, int line) {
		if (t == null) {
			consolePrintln("Unknown JavaScript failure at " + filename + ":" + line);
		} else if (t.getCause() instanceof JavaScriptException) {
			JavaScriptException jse = (JavaScriptException)t.getCause();
			consolePrintln("JavaScript " + jse.kind + " at " + filename + ":" + line + ": " + jse.getMessage());
		} else {
			StringWriter writer = new StringWriter();
			// The location header is omitted only when the filename is null and the line is -1.
			if (filename != null || line != -1) {
				writer.append("JavaScript Exception at " + filename + ":" + line + "\n");
			}
			t.printStackTrace(new PrintWriter(writer));
			// Output goes through consolePrintln, so nothing appears unless the console is shown.
			consolePrintln(writer.toString());
		}
	}

	/**
	 * A custom JavaScript exception, reported with its kind by <i>reportThrowable()</i>.
	 */
	private static class JavaScriptException extends Exception {
		final String kind;
		JavaScriptException(String kind, String message) {
			super(message);
			this.kind = kind;
		}
	}

	/**
	 * Throw a JavaScript exception of a custom kind.
	 * See {@link #reportThrowable}.
	 * @param kind the class of exception
	 * @param message the message to use in the error
	 * @exception JavaScriptException the exception!
	 */
	public void throwCustomException(String kind, String message) throws JavaScriptException {
		throw new JavaScriptException(kind, message);
	}

	/**
	 * Number Formatting
	 * @param decimalPlaces from 0 (for no decimal places) to 10 (for ten)
	 * @param sepStyle 0 = 1,234.56, 1 = 1234.56, 2 = 1.234,56, 3 = 1234,56
	 * @param negStyle 0 = MinusBlack, 1 = MinusRed, 2 = ParenBlack, 3 = ParenRed
	 * @param currStyle unused
	 * @param currencyStr the currency string, like "€"
	 * @param prepend true to put <i>currencyStr</i> before the number, false to put it after
	 */
	public final void AFNumber_Format(JSEvent evt, int decimalPlaces, int sepStyle, int negStyle, int currStyle, String currencyStr, boolean prepend) {
		String groupingSeparator = (sepStyle == 1 || sepStyle == 3) ? "#0" : "#,##0";
		// Builds the fraction part from the zero mask: 2 places gives ".00", so the pattern
		// becomes "#,##0.00". decimalPlaces must be 0 to 10; a larger value makes substring throw
		// before the try block is reached.
		String numberPortion = groupingSeparator + (decimalPlaces == 0 ? "" : ".0000000000".substring(0, decimalPlaces + 1));
		if (currencyStr != null && currencyStr.length() > 0) {
			numberPortion = prepend ? currencyStr + numberPortion : numberPortion + currencyStr;
		}

		// Bit 2 of negStyle (styles 2 and 3) selects the bracketed negative subpattern, for
		// example "#,##0.00;(#,##0.00)". Otherwise a leading minus is used.
		String fullPortion = numberPortion + ((negStyle & 2) == 2 ? (";(" + numberPortion + ")") : (";-" + numberPortion));

		// Explicit symbols override the default locale, so the separators always follow sepStyle.
		// Style 2 gives "1.234,56".
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setGroupingSeparator(sepStyle == 2 || sepStyle == 3 ? '.' : ',');
		dfs.setDecimalSeparator(sepStyle == 2 || sepStyle == 3 ? ',' : '.');
		// An empty value is left unchanged.
		if (evt.getValue().length() > 0) {
			try {
				// Turn negative zero into plain zero
				double d = Double.parseDouble(evt.getValue());
				// -0.0 == 0 is true, so negative zero is replaced by plain zero. Without this it
				// would format as "-0.00" and be coloured red.
				if (d == 0) {
					d = 0f;
				}
				evt.setValue(new DecimalFormat(fullPortion, dfs).format(d));
				if (negStyle != 1 && negStyle != 3) {
					return;
				}
				// Any failure here, including a target that is not a WidgetAnnotation, is caught
				// below. The value already set is then blanked.
				PDFStyle style = ((WidgetAnnotation)evt.getTarget()).getTextStyle();
				style.setFillColor(d >= 0 ? Color.black : Color.red);
			} catch(Exception e) {
				evt.setValue("");		// Could happen if field is "D:" or some such
			}
		}
	}

	/**
	 * Percentage Formatting
	 * @param decimalPlaces from 0 (for no decimal places) to 10 (for ten)
	 * @param sepStyle 0 = 1,234.56, 1 = 1234.56, 2 = 1.234,56, 3 = 1234,56
	 */
	public final void AFPercent_Format(JSEvent evt, int decimalPlaces, int sepStyle) {
		AFNumber_Format(evt, decimalPlaces, sepStyle, 0, 0, "%", false);
	}

	/**
	 * Special Formatting for ZIP Codes, phone numbers and SSNs
	 * @param formatType 0 = ZIP code, 1 = ZIP+4, 2 = phone, 3 = SSN
	 */
	public final void AFSpecial_Format(JSEvent evt, int formatType) {
		if (evt.getValue().length() > 0) {
			try {
				// Every non-digit is stripped first, so "(555) 123-4567" parses as 5551234567. If
				// no digits remain, parsing throws and the field is blanked.
				String str = evt.getValue().replaceAll("[^0-9]","");
				if (formatType == 0) {
					// "00000" left-pads short input: "123" becomes "00123".
					evt.setValue(new DecimalFormat("00000").format(Integer.parseInt(str)));
				} else if(formatType == 1) {
					// Pads to nine digits before splitting: "12345678" becomes "012345678", then
					// "01234-5678". Values above Integer.MAX_VALUE throw and blank the field.
					str = new DecimalFormat("000000000").format(Integer.parseInt(str));
					evt.setValue(str.substring(0,5) + "-" + str.substring(5));
				} else if(formatType == 2) {
					str = new DecimalFormat("#0").format(Long.parseLong(str));
					// Ten or more digits become "(555) 123-4567" and shorter ones "123-4567".
					// Fewer than three digits make substring throw, which blanks the field.
					if (str.length() >= 10) {
						evt.setValue("(" + str.substring(0,3) + ") " + str.substring(3,6) + "-" + str.substring(6));
					} else {
						evt.setValue(str.substring(0,3) + "-" + str.substring(3));
					}
				} else if(formatType == 3) {
					str = new DecimalFormat("000000000").format(Integer.parseInt(str));
					// "123456789" becomes "123-45-6789".
					evt.setValue(str.substring(0,3) + "-" + str.substring(3,5) + "-" + str.substring(5));
				}
			} catch(Exception e) {
				evt.setValue("");
			}
		}
	}

	/**
	 * Date Formatting
	 * @param formatStr a format string in the format <i>mmm d, yyyy</i>
	 */
	public final void AFDate_FormatEx(JSEvent evt, String formatStr) {
		Date date = AFParseDateEx(evt.getValue(), formatStr);
		if (date != null) {
			evt.setValue(new SimpleDateFormat(toJavaDateFormat(formatStr)).format(date));
		} else { 
			evt.setValue("");
		}
	}

	/**
	 * Acrobat formats use "m" for month, "M" for minute and "t" for the AM/PM marker. Java uses
	 * the opposite cases and "a". For example, "m/d/yy h:MM tt" becomes "M/d/yy h:mm aa".
	 */
	static final String toJavaDateFormat(String formatStr) {
		StringBuilder b = new StringBuilder(formatStr);	// replace "m" with "M" and vice-versa, "t" with "a"
		for (int i=0;i<b.length();i++) {
			if (b.charAt(i)=='m') {
				b.setCharAt(i,'M');
			} else if (b.charAt(i) == 'M') {
				b.setCharAt(i,'m');
			} else if (b.charAt(i) == 't') {
				b.setCharAt(i,'a');
			}
		}
		return b.toString();
	}

	private static final String[] dateFormats = new String[] {
		/*  0 */  "m/d",
		/*  1 */  "m/d/yy",
		/*  2 */  "mm/dd/yy",
		/*  3 */  "mm/yy",
		/*  4 */  "d-mmm",
		/*  5 */  "d-mmm-yy",
		/*  6 */  "dd-mmm-yy",
		/*  7 */  "yy-mm-dd",
		/*  8 */  "mmm-yy",
		/*  9 */  "mmmm-yy",
		/* 10 */  "mmm d, yyyy",
		/* 11 */  "mmmm d, yyyy",
		/* 12 */  "m/d/yy h:MM tt",
		/* 13 */  "m/d/yy HH:MM"
	};

	/**
	 * Date Formatting
	 * @param formatType a format code between 0 and 13
	 */
	public final void AFDate_Format(JSEvent evt, int formatType) {
		// An out-of-range code blanks the value rather than throwing.
		if (formatType >= 0 && formatType < dateFormats.length) {
			AFDate_FormatEx(evt, dateFormats[formatType]);
		} else {
			evt.setValue("");
		}
	}

	/**
	 * Keystroke Date Validation
	 */
	public final void AFDate_KeystrokeEx(JSEvent evt, String formatStr) {
		// Intermediate keystrokes are never rejected. Only the committed value must parse in the
		// given format.
		if (evt.getWillCommit()) {
			Date date = AFParseDateEx(AFMergeChange(evt), formatStr);
			if (date == null) {
				evt.setRc(false);
			}
		}
	}

	/**
	 * Keystroke Validation for ZIP Codes, phone numbers and SSNs
	 * @param formatType 0 = ZIP code, 1 = ZIP+4, 2 = phone, 3 = SSN
	 */
	public final void AFSpecial_Keystroke(JSEvent evt, int formatType) {
		String val = evt.getValue();
		boolean willCommit = evt.getWillCommit();
		boolean ok = true;
		if (formatType == 0) {
			// While typing, the {0,n} forms accept any prefix of a valid value. On commit, the
			// full form is required.
			ok = val.matches(willCommit ? "\\d{5}" : "\\d{0,5}");
		} else if (formatType == 1) {
			ok = val.matches(willCommit ? "\\d{5}([-. ])?\\d{4}" : "\\d{0,5}([-. ])?\\d{0,4}");
		} else if (formatType == 2) {
			if (willCommit) {
				 ok = val.matches("\\d{3}([-. ])?\\d{4}") ||
				 	  val.matches("\\d{3}([-. ])?\\d{3}([-. ])?\\d{4}") || 
					  val.matches("\\(\\d{3}\\)([-. ])?\\d{3}([-. ])?\\d{4}") ||
					  val.matches("011([-. \\d])*");		// foreign numbers, we can't have them validated
			} else {
				 ok = val.matches("\\d{0,3}([-. ])?\\d{0,3}([-. ])?\\d{0,4}") || 
				 	  val.matches("\\(\\d{0,3}") || 
				 	  val.matches("\\(\\d{0,3}\\)([-. ])?\\d{0,3}([-. ])?\\d{0,4}") || 
				 	  val.matches("\\(\\d{0,3}([-. ])?\\d{0,3}([-. ])?\\d{0,4}") || 
				 	  val.matches("\\d{0,3}\\)([-. ])?\\d{0,3}([-. ])?\\d{0,4}") || 
				 	  val.matches("011([-. \\d])*");	// foreign numbers, we can't validate them easily
			}
		} else if (formatType == 3) {
			ok = val.matches(willCommit ? "\\d{3}([-. ])?\\d{2}([-. ])?\\d{4}" : "\\d{0,3}([-. ])?\\d{0,2}([-. ])?\\d{0,4}");
		}
		evt.setRc(ok);
	}

	/**
	 * Return the value if the keystroke is committed, or the value with the change inserted
	 * if it's a change. 
	 * @return the new value if the keystroke is committed, or the value with the change inserted
	 */
	public final String AFMergeChange(JSEvent evt) {
		String val = evt.getValue();
		if (!evt.getWillCommit() && val != null) {
			StringBuilder b = new StringBuilder();
			int ss = evt.getSelStart();
			int se = evt.getSelEnd();
			// A negative selection start adds no leading part. A selection end outside 0..length
			// adds no trailing part.
			if (ss >= 0) {
				b.append(val.substring(0, ss));
			}
			b.append(evt.getChange());
			if (se >= 0 && se <= val.length()) {
				b.append(val.substring(se));
			}
			return b.toString();
		} else {
			return val;
		}
	}

	/**
	 * Convert to and return a <CODE>Date</CODE> value. The value is converted to a date as
	 * if the format string was passed to <CODE>AFDate_KeystrokeEx()</CODE>.
	 * This JavaScript method is non-standard.
	 * @param s the input string to parse as a date
	 * @param formatString a date format string, like "m / d / yyyy / h / MM / HH / tt", needs to match the one exactly for the date to validate correctly
	 * @return the date, or null if the date didn't validate
	 */
	 public final Date AFParseDateEx(String s, String formatString) {
	 	return DateParser.parse(s, toJavaDateFormat(formatString));
	 }

	/**
	 * Notify this object that the target needs redrawing. Does nothing by default.
	 */
	public void notifyForRedraw(Object target) {
	}

	/**
	 * Convert an AWT <i>Paint</i> Object to JavaScript.
	 * Only colors are supported.
	 */
	public final Object[] colorFromAWT(Paint paint) {
		if (paint instanceof Color) {
			float[] f = ((Color)paint).getColorComponents(null);
			// A zero alpha is reported as transparent "T", whatever the component count.
			if (((Color)paint).getAlpha() == 0) {
				return new Object[] { "T" };
			} else if (f.length == 1) {
				return new Object[] { "G", new Double(f[0]) };
			} else if (f.length == 4) {
				return new Object[] { "CMYK", new Double(f[0]), new Double(f[1]), new Double(f[2]), new Double(f[3]) };
			} else {
				return new Object[] { "RGB", new Double(f[0]), new Double(f[1]), new Double(f[2]) };
			}
		} else {
			// Non-colour paints are reported as gray level 0.
			return new Object[] { "G", new Double(0f) };
		}
	}
	
	/**
	 * Convert an AWT <i>Paint</i> Object from a JavaScript object
	 * Only colors are supported.
	 */
	public final Color colorToAWT(Object[] o) {
		if (o == null) {
			return CalibratedRGBColorSpace.grayColor(0f);
		}
		// o[0] is the kind name and the rest must be Numbers. The colour kind is taken from the
		// count, not the name, so {"RGB", 1, 0, 0} gives red. An empty array makes this size
		// negative and throws.
		float[] f = new float[o.length - 1];
		for (int i=0;i<f.length;i++) {
			f[i] = ((Number)o[i+1]).floatValue();
		}
		if ("T".equals(o[0])) {
			return new Color(0, true);
		} else if (f.length == 3) {
			return new Color(f[0], f[1], f[2]);
		} else if (f.length == 4) {
			return CMYKColorSpace.getColor(f[0], f[1], f[2], f[3]);
		} else {
			return CalibratedRGBColorSpace.grayColor(f.length == 1 ? f[0] : 0f);	// gray, or level 0 for any other component count
		}
	}

// Stuff below here doesn't need implementation, but can be overridden if required

	/**
	 * Play a system sound. Does nothing by default.
	 */

	public void appBeep() {}

	/**
	 * Simple method to show an alert dialog. Obviously nobody will see this unless the 
	 * JavaScript provider implements it.
	 * @param cMsg message to display
	 * @param nIcon icon to display: 0: error, 1: warning, 2: question, 3: status, 4 no icon
	 * @param nType button layout: 0: OK, 1: OKCancel, 2: YesNo, 3: YesNoCancel
	 * @param cTitle title of the Dialog box
	 * @param oDoc unused 
	 * @param oCheckbox an optional check box to show in the dialog
	 * @return the value clicked on: 1 = OK, 2 = Cancel, 3 = No, 4 = Yes
	 */

	public int appAlert(String cMsg, int nIcon, int nType, String cTitle, Object oDoc, Object oCheckbox) {
		// 0 matches none of the button codes listed above.
		return 0; // do nothing
	}

	/**
	 * Simple method to get a user's answer to a question. Obviously nobody will see this unless the 
	 * JavaScript provider implements it.
	 * @param cQuestion The question to ask you
	 * @param cTitle Text to display in the dialog's title bar
	 * @param cDefault the suggested response
	 * @param bPassword Whether the response should be password masked
	 * @param cLabel label for the dialog
	 * @return the user's answer. Null if they cancel.
	 */
	public String appResponse(String cQuestion, String cTitle, String cDefault, boolean bPassword, String cLabel) {
		// Returns an empty answer, never null, so callers cannot see a cancel.
		return "";
	}

	/**
	 * Retrieve the Viewer type.
	 * @return always returns <i>BFOViewer</i>
	 */
	public String appViewerType() {
		return "BFOViewer";
	}

	/**
	 * Retrieve the Viewer variation.
	 * @return always returns <i>Full</i>
	 */
	public String appViewerVariation() {
		return "Full";
	}

	/**
	 * Retrieve the Viewer version.
	 * @return always returns 8
	 */
	public int appViewerVersion() {
		return 8;
	}

	/**
	 * Retrieve whether using a rollover effect to indicate form fields
	 * @return true if we are
	 */
	public boolean getAppRuntimeHighlight() {
		return false;
	}

	/**
	 * Set whether using a rollover effect to highlight form fields
	 */
	public void setAppRuntimeHighlight(boolean b) {
	}

	/**
	 * Set the highlight color when the mouse moves over form fields.
	 */
	public void setAppRuntimeHighlightColor(Color c) {
	}

	/**
	 * Retrieve the highlight color when the mouse moves over form fields.
	 * @return the color in use for highlighting form fields
	 */
	public Color getAppRuntimeHighlightColor() {
		return null;
	}

	/**
	 * Retrieve whether form fields have a focus rectangle.
	 * @return true if they do
	 */
	public boolean getAppFocusRect() {
		return true;
	}

	/**
	 * Set whether form fields have a focus rectangle.
	 */
	public void setAppFocusRect(boolean b) {
	}

	/**
	 * Open the Console.
	 */
	public void consoleShow() {
		consoleVisible = true;
	}

	/**
	 * Close the Console.
	 */
	public void consoleHide() {
		consoleVisible = false;
	}

	/**
	 * Clear the console.
	 */
	public void consoleClear() {
		if (consoleVisible) {
			System.err.println("JS> -------------- Cleared " + new Date() + "----------------");
		}
	}

	/**
	 * Print a string to the console with the <i>console.println</i> method.
	 *
	 * Calls made to this method will only do something if {@link #consoleShow} has 
	 * been called, and <i>consoleHide</i> hasn't been called since. In other 
	 * words, a call of <i>console.show();console.println("Hi");</i> will print "Hi" 
	 * and a call of <i>console.println("Hi");console.show();</i> will not.
	 *
	 * In this implementation, the message is sent to <i>System.err</i>. Each line
	 * is prefixed by "JS&gt;".
	 * 
	 * @param cString the String to display on the console
	 */
	public void consolePrintln(String cString) {
		if (consoleVisible) {
			// StringTokenizer skips empty lines, so blank lines in a stack trace are not printed.
			StringTokenizer myTokens = new StringTokenizer(cString, "\n");
			while(myTokens.hasMoreTokens()) {
				System.err.println("JS> " + myTokens.nextToken());
			}
		}
	}
}
