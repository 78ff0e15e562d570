package org.galteza.util.log;

/**
 * Listener for logger events received at runtime. 
 */
public interface BFOLoggingListener
{
     /**
      * Process a single logging event
      * @param level the level of the message, defined in {@link BFOLoggingLevel}
      * @param context the context code where this log message was generated
      * @param message the message
      * @param exception the exception (which may be null)
      * @param detail arbitrary extra information (which may be null)
      */
     public boolean loggingEvent(BFOLoggingLevel level, String context, String message, Throwable exception, Object detail);

     /**
      * Return true if this listener is interested in the given logging level in
      * the given context. 
      * @param level the level of the message, defined in {@link BFOLoggingLevel}
      * @param context the context code where this log message was generated
      * @return true if this listener wishes to receive messages
      */
     public boolean isListening(BFOLoggingLevel level, String context);
}
