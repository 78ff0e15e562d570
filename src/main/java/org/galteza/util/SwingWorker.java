package org.galteza.util;

import javax.swing.SwingUtilities;

/**
 * An abstract class that you subclass to perform GUI-related
 * work in a dedicated thread.
 */
public abstract class SwingWorker {
    private Object value;  // see getValue(), setValue()
    private ThreadHolder threadHolder; // Reference to thread

    //
    // Class to maintain reference to current worker thread
    // under separate synchronization control.
    private static class ThreadHolder
    {
      private Thread thread;
      
      ThreadHolder(Thread t)
        { thread = t; }
      
      synchronized Thread getThread()
        { return thread; }
      
      synchronized void clear()
        { thread = null; }
      
    }

    /**
     * Get the value produced by the worker thread, or null if it 
     * hasn't been constructed yet.
     */
    protected synchronized Object getValue() { 
        return value; 
    }

    /** 
     * Set the value produced by worker thread 
     */
    private synchronized void setValue(Object x) { 
        value = x; 
    }

    /** 
     * Compute the value to be returned by the <code>get</code> method. 
     */
    public abstract Object construct();

    /**
     * Called on the event dispatching thread (not on the worker thread)
     * after the <code>construct</code> method has returned.
     */
    public void finished() {
    }

    /**
     * Interrupts the worker thread.  Call this method
     * to force the worker to stop what it's doing.
     */
    public void interrupt() {
      Thread t = threadHolder.getThread();
      if (t != null) {
        t.interrupt();
      }
      threadHolder.clear();
    }

    /**
     * Return the value created by the <code>construct</code> method.  
     * Returns null if the current thread was interrupted while waiting.
     * 
     * @return the value created by the <code>construct</code> method
     */
    public Object get() {
      while (true) {  
        Thread t = threadHolder.getThread();
        if (t == null) {
          return getValue();
        }
        try {
          t.join();
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt(); // propagate
          return null;
        }
      }
    }
        

    /**
     * Create the thread that will call the <code>construct</code> method
     * and then exit; it is started by <code>start</code>.
     */
    public SwingWorker() {
           final Runnable doFinished = new Runnable() {
               public void run() { finished(); }
           };
   
           Runnable doConstruct = new Runnable() { 
               public void run() {
                   try {
                           setValue(construct());
                   }
                   finally {
                           threadHolder.clear();
                   }
   
                   SwingUtilities.invokeLater(doFinished);
               }
           };
   
           Thread t = new Thread(doConstruct);
           threadHolder = new ThreadHolder(t);
    }
    
    /**
     * Start the worker thread.
     */
    public void start() {
        Thread t = threadHolder.getThread();
        if (t != null) {
            t.start();
        }
    }
}
