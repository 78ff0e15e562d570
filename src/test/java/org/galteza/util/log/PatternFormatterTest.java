/*
 * Checks PatternFormatter's conversions, its formats for each level and its short exception
 * output. It also checks that JavaUtilLoggingListener passes events into java.util.logging, with
 * the category put in front of the message.
 */
package org.galteza.util.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class PatternFormatterTest {

    @Test
    void formatsLevelMessageLoggerAndParameters() {
        // In this pattern, %p is the level and %m the message. %c{2} keeps the last two dotted
        // parts of the logger name, "pdf2.Reader", and %P{0} is the first parameter. The escaped
        // \t becomes a tab, %% becomes a literal %, and a newline ends the output.
        PatternFormatter f = new PatternFormatter("%p|%m|%c{2}|%P{0}\\t100%%");
        LogRecord r = new LogRecord(Level.WARNING, "bad xref");
        r.setLoggerName("org.galteza.pdf2.Reader");
        r.setParameters(new Object[] { "doc.xml(3:4)" });
        assertEquals("WARNING|bad xref|pdf2.Reader|doc.xml(3:4)\t100%\n", f.format(r));
    }

    @Test
    void levelFormatOverridesDefaultAndExceptionsCanBeShort() {
        PatternFormatter f = new PatternFormatter("%m");
        // The SEVERE format applies only to that level, so the INFO record below still uses the
        // default "%m".
        f.setFormat("SEVERE", "!%m %x{notrace}");
        LogRecord r = new LogRecord(Level.SEVERE, "failed");
        r.setThrown(new IllegalStateException("boom"));
        // %x{notrace} gives the exception's class and message without a stack trace; trim removes
        // the trailing newline.
        assertEquals("!failed java.lang.IllegalStateException: boom", f.format(r).trim());
        assertEquals("plain\n", f.format(new LogRecord(Level.INFO, "plain")));
    }

    @Test
    void listenerLogsThroughJavaLoggingWithItsContext() {
        BFOLoggingListener l = JavaUtilLoggingListener.create("org.galteza.test.jul");
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger("org.galteza.test.jul");
        final LogRecord[] seen = new LogRecord[1];
        // The handler keeps the last record the logger publishes, so the test can read back its
        // message.
        logger.addHandler(new java.util.logging.Handler() {
            public void publish(LogRecord record) { seen[0] = record; }
            public void flush() { }
            public void close() { }
        });
        assertTrue(l.isListening(BFOLoggingLevel.WARNING, "parse"));
        l.loggingEvent(BFOLoggingLevel.WARNING, "parse", "missing value", null, null);
        // The category "parse" is joined to the message with ": ".
        assertEquals("parse: missing value", seen[0].getMessage());
        assertEquals(false, l.isListening(BFOLoggingLevel.DEBUG, "parse"));
    }
}
