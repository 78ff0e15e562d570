package org.galteza.util;

/**
 * A Thread that is soft-interruptible, for use by threads
 * that need to implement their own version of interruption.
 */
public abstract class SoftInterruptibleThread extends Thread {

    /**
     * With no Runnable, run does nothing unless a subclass overrides it.
     */
    public SoftInterruptibleThread() {
    }

    public SoftInterruptibleThread(Runnable r) {
        super(r);
    }

    public SoftInterruptibleThread(Runnable r, String s) {
        super(r, s);
    }

    public SoftInterruptibleThread(String s) {
        super(s);
    }

    public SoftInterruptibleThread(ThreadGroup g, Runnable r) {
        super(g, r);
    }

    public SoftInterruptibleThread(ThreadGroup g, Runnable r, String s) {
        super(g, r, s);
    }

    /**
     * l is the requested stack size, passed on as in Thread's own constructor.
     */
    public SoftInterruptibleThread(ThreadGroup g, Runnable r, String s, long l) {
        super(g, r, s, l);
    }

    public SoftInterruptibleThread(ThreadGroup g, String s) {
        super(g, s);
    }

    /**
     * Returns true if this Thread has been sent a soft interrupt request.
     * <p>
     * Note that this is distinct from the standard Java Thread interrupt.
     */
    public abstract boolean isSoftInterrupted();

}
