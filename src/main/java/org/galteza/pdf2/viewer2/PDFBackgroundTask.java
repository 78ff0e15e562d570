package org.galteza.pdf2.viewer2;

/**
 * A background task that can be paused and resumed.
 */
public interface PDFBackgroundTask {

    /**
     * Temporarily halt execution
     */
    void pause() throws InterruptedException;

    /**
     * Resume execution
     */
    void unpause();

    /**
     * Return true if this task is currently paused
     */
    boolean isPaused();

    /**
     * Return true if this task is currently running
     */
    boolean isRunning();
}
