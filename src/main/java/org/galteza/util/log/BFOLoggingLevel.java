package org.galteza.util.log;

/**
 * The level of a logging message. <p>The purpose of these levels isn't exactly to
 * line up with a "severity" attribute received with an incoming message (although
 * there's a rough equivalence). Log messages are sent to listeners at 4 levels: <ul>
 * <li><b>trace</b>: "runtime" messages that indicate where in the processing a message
 * is, eg. "Parsing element", "Loading table About". Also includes advisory messages, eg. validation.</li>
 * <li><b>debug</b>: messages useful for general debugging, eg. "found matching evaluation rule
 * type element", "ABCDEF123 element unused - has not been laid out"</li>
 * <li><b>warning</b>: messages that indicate output could be incorrect, perhaps not in the way
 * intended, eg. "Graphic scaled larger than its original size", "Evaluation error - cell value
 * was an error token", "Wrong column count", "Bad "onPrint" script value ABCDEF"</li>
 * <li><b>error</b>: messages that indicate fatal errors, eg "Bad XML", "Table could parse document"</li>
 * </ul>
 * <p>For detail beyond these levels, {@link BFOLoggingListener#loggingEvent} can pass an arbitrary Object which
 * will also be available to the {@link BFOLoggingListener} process.
 */
public class BFOLoggingLevel {

        /**
         * Package-private, so code outside this package cannot add levels; listeners here compare
         * against these four constants by identity.
         */
        BFOLoggingLevel(String s) { name=s; }
        
        /**
         * The non-warning/error but intormational level used to show less important state, for
         * instance indicating where in the processing a message is being generated. 
         */ 
        public static final BFOLoggingLevel TRACE = new BFOLoggingLevel("trace");

        /**
         * The "debug" level used to show meaningful state.  
         */ 
        public static final BFOLoggingLevel DEBUG = new BFOLoggingLevel("debug");

        /**
         * Level for "something is definitely wrong" warnings, that are likely to be
         * the warning level in a different library.
         */ 
        public static final BFOLoggingLevel WARNING = new BFOLoggingLevel("warning");

        /**
         * Default error level for exception messages, this is likely to be the
         * error level in a different library.
         */ 
        public static final BFOLoggingLevel ERROR = new BFOLoggingLevel("error");
                
        private final String name;

        /**
         * The name is also a segment of configuration keys and Log4j logger names, e.g. "debug" in
         * "name.debug.context", so changing it changes which settings apply.
         */
        public String toString() {
            return name;
        }
}
