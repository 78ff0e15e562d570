package org.galteza.pdf2.viewer;

import javax.swing.SwingUtilities;

/**
 * Performs time-intensive work on a background thread, and calls
 * <code>finished()</code> on the event dispatch thread once the
 * work is done.
 *
 */
public abstract class SwingWorker {
    private Object value;  // see getValue(), setValue()
    private ThreadHolder threadHolder_;

    /**
     * Performs the work on the background thread.
     *
     * @return The result of the calculations.
     */
    public abstract Object construct();


    /**
     * Stores the object returned by <code>construct()</code>, which
     * is then returned by <code>get()</code>.
     *
     * @param x The object returned by <code>construct()</code>.
     */
    private synchronized void setValue(Object x) {
        value = x;
    }


    /**
     * Retrieves the return value from <code>construct</code>.
     *
     * @return The return object, or null if the work has not completed.
     */
    protected synchronized Object getValue() {
        return value;
    }


    /**
     * Called on the event dispatch thread after <code>construct()</code>
     * has returned. The default implementation does nothing.
     */
    public void finished() { }


    /**
     * Interrupts the worker thread and forgets it.
     */
    public void interrupt() {
        Thread t = threadHolder_.getThread();
        if (t != null) {
            t.interrupt();
        }
        threadHolder_.clearThread();
    }


    /**
     * Waits for the worker thread to finish.
     *
     * @return The value returned by <code>construct()</code>, or null if
     * the calling thread is interrupted while waiting.
     */
    public Object get() {
        while (true) {
            Thread t = threadHolder_.getThread();
            if (t == null) {
                return getValue();
            }
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // propagate
                return null;
            }
        }
    }

    public SwingWorker() {

        final Runnable doFinished = new Runnable() {
            public void run() {
                finished();
            }
        };

        Runnable doConstruct = new Runnable() {
            public void run() {
                try {
                    setValue(construct());
                } finally {
                    threadHolder_.clearThread();
                }
                SwingUtilities.invokeLater(doFinished);
            }
        };

        Thread t = new Thread(doConstruct);
        threadHolder_ = new ThreadHolder(t);
    }


    /**
     * Starts the thread.
     */
    public void start() {
        Thread t = threadHolder_.getThread();
        if (t != null) {
            t.start();
        }
    }

    private static class ThreadHolder {
        private Thread thread;

        ThreadHolder(Thread thread) {
            this.thread = thread;
        }

        synchronized Thread getThread() {
            return thread;
        }

        synchronized void clearThread() {
            thread = null;
        }
    }
}
