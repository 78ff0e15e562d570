package org.galteza.util;

import java.util.Iterator;

/**
 * A class for performing tasks on a pool of worker threads. <i>If a subclass alters any shared data, it must
 * perform its own synchronization</i>.
 * <p>
 * A Worker instance works in one of two ways - with a predefined iteration of items to process, or with 
 * a queue that is populated dynamically.
 * <p>
 * In the first case - where an iteration of items to process is known in advance - <code>#action</code> is
 * called with each item. Processing stops when every item has been processed, or when 
 * <code>#isActive</code> returns false or one of its worker threads throws an exception.
 * <p>
 * In the second case - where no iteration is supplied - the items are those added via the <code>#enqueue</code>
 * or <code>#enqueuePriority</code> methods. If the queue is empty and no items are being processed, processing stops.
 * <p>
 * In the first case, some items may not be processed, either if isActive() returned false, or one of the
 * #action calls threw an exception.
 * <p>
 * The number of threads in use is determined by the threads argument to the constructor:
 * <ol>
 * <li>If it is less than or equal to one, the work is done in the calling thread. <code>#initialize</code>,
 *     <code>#action</code> and <code>#completed</code> will all get a threadIndex argument of 0.
 * <li>If it is greater than one, that many threads will be used. <code>#initialize</code> will get a threadIndex of
 *     between 0 and <code>threads-1</code>, and <code>#action</code> will be called simultaneously in that number of
 *     threads. 
 * </ol>
 * Finally, if <code>#start</code> is called from a <code>{@link SoftInterruptibleThread}</code> then this Worker
 * is treated as interrupted whenever that thread reports that it has been soft-interrupted.
 */
public abstract class Worker {
    
    /**
     * Private sentinel meaning no more work, so null items can still be passed to action.
     */
    private static final Object NONE = new Object();
    private final Queue<Object> queue;
    private final Iterator<? extends Object> source;
    private final int threadCount;

    /**
     * In queue mode, the number of items handed out whose action has not finished; while non-zero,
     * running actions may still enqueue more, so an empty queue does not end processing.
     */
    private volatile int busy;
    private Throwable failure;
    private SoftInterruptibleThread softThread;
    private volatile boolean interrupted = false;
    
    /**
     * Create a new Worker with the specified number of threads. It has no information about the precise
     * items it has to process - these must be supplied dynamically by <code>#enqueue</code>
     */
    public Worker(int threads) {
        this(threads, null);
    }
    
    /**
     * Create a new Worker with the specified number of threads and the specified iteration of objects.
     * Note that in this case <code>#enqueue</code> is not supported and will raise an Exception. 
     */
    public Worker(int threads, Iterator<? extends Object> source) {
        // Values below one run the work in the calling thread.
        this.threadCount = Math.max(threads, 1);
        this.source = source;
        // The queue exists only when there is no source; enqueue is rejected otherwise.
        this.queue = (source == null) ? new Queue<Object>() : null;
    }

    private Object nextItem() {
        // All threads take items under this lock, so the source iterator and the queue are never
        // used concurrently.
        synchronized(this) {
            if (!isActive()) {
                return NONE;
            }
            if (source != null) {
                if (failure != null || !source.hasNext()) {
                    return NONE;
                }
                return source.next();
            } else {
                // Wait for something in the queue, or for no items to be in progress, or for a failure,
                // an interrupt or isActive() turning false (in which case the loop ends)
                while (failure == null && isActive() && !isInterrupted()) {
                    if (!queue.isEmpty()) {
                        // Raised before the lock is released so other threads waiting here do not
                        // stop while this item is in progress.
                        busy++;
                        return queue.pop();
                    } else if (busy == 0) {
                        return NONE;
                    } else {
                        try {
                            // Woken by notifyAll from enqueue, enqueuePriority, or a thread
                            // finishing an action.
                            wait();
                        } catch (InterruptedException e) {
                            // ignored; keep waiting
                        }
                    }
                }
                // A recorded failure, an interrupt or isActive() turning false stops every thread
                // even if items remain.
                return NONE; 
            }
        }
    }

    /**
     * Only valid on instances with no iteration of objects  
     */
    public void enqueue(Object o) {
        if (source != null) {
            throw new UnsupportedOperationException();
        }
        synchronized(this) {
            queue.push(o);
            notifyAll();
        }
    }
    
    /**
     * Only valid on instances with no iteration of objects  
     */
    public void enqueuePriority(Object o) {
        if (source != null) {
            throw new UnsupportedOperationException();
        }
        synchronized(this) {
            // unpop puts the item at the front, so it is the next one taken.
            queue.unpop(o);
            notifyAll();
        }
    }

    /**
     * Return true if this Worker class should continue to work. This will be called every time before
     * a new object is pulled from the iterator, or an element is popped from the queue to be processed.
     * The default implementation always returns true.
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Start up the required number of threads, wait for them to all finish, and throw any exceptions they raise.
     */
    public void start() throws Exception {
        Thread t = Thread.currentThread();
        // Remembered so isInterrupted also follows the calling thread's soft interrupt.
        if (t instanceof SoftInterruptibleThread) {
            softThread = (SoftInterruptibleThread)t;
        }
        // Single-thread mode: an exception from initialize, action or completed propagates
        // directly, and interruption ends the loop without an InterruptedException.
        if (threadCount == 1) {
            initialize(0);
            Object o;
            while (!isInterrupted() && (o = nextItem()) != NONE) {
                action(o, 0);
                // No lock needed; only this thread changes busy.
                busy--;
            }
            completed(0);
        } else {
            Thread[] threads = new Thread[threadCount];
            for (int i=0;i<threadCount;i++) {
                threads[i] = new WorkerThread(i);
                threads[i].start();
            }
            for (int i=0;i<threadCount;i++) {
                try {
                    threads[i].join();
                } catch (InterruptedException e) {
                    // Wait for this thread again so none is left running.
                    i--;
                }
            }
            // Interruption is reported only when no other failure was recorded.
            if (interrupted && failure == null) {
                failure = new InterruptedException(); 
            }
            if (failure != null) {
                if (failure instanceof Exception) {
                    throw (Exception)failure;
                } else {
                    throw (Error)failure;
                }
            }
        }
    }

    /**
     * Called on each worker thread before it starts processing data.
     * @param threadIndex the index of the worker thread, which will be between 0 and <code>threadCount-1</code>,
     *   or 0 in the case where <code>threadCount = 1</code>  
     */
    public void initialize(int threadIndex) throws Exception { }

    /**
     * Called on each worker thread after it has finished processing data
     * @param threadIndex the index of the worker thread, which will be between 0 and <code>threadCount-1</code>,
     *   or 0 in the case where <code>threadCount = 1</code>  
     */
    public void completed(int threadIndex) throws Exception { }

    /**
     * Perform an action for the specified object. 
     * @param o an object, which may be of any type
     * @param threadIndex the index of the worker thread, which will be between 0 and <code>threadCount-1</code>,
     *   or 0 in the case where <code>threadCount = 1</code> 
     */
    public abstract void action(Object o, int threadIndex) throws Exception;

    /**
     * Interrupt this Worker. This will stop any new items being sent to <code>#action</code>. When more than one
     * thread is used, the call to <code>#start</code> will terminate with an InterruptedException once all threads
     * have completed their current task.
     */
    public void interrupt() {
        interrupted = true;
    }
    
    /**
     * Return true if <code>#interrupt</code> has been called, or if the thread that called <code>#start</code>
     * is a SoftInterruptibleThread that has been soft-interrupted.
     */
    public boolean isInterrupted() {
        if (interrupted) {
            return true;
        } else if (softThread == null) {
            return false;
        } else {
            return softThread.isSoftInterrupted();
        }
    }

    private class WorkerThread extends SoftInterruptibleThread {
        private final int index;
        
        WorkerThread(int index) {
            this.index = index;
        }
        
        public void run() {
            try {
                // A failure here is recorded; nextItem then returns NONE at once, but completed is
                // still called.
                initialize(index);
            } catch (Throwable t) {
                failure = t;
            }
            Object o;
            // super.isInterrupted is the thread's own interrupt flag; isSoftInterrupted is
            // overridden below to report this Worker's interrupt state.
            while (!super.isInterrupted() && !isSoftInterrupted() && (o = nextItem()) != NONE) {
                try {
                    action(o, index);
                } catch (Throwable t) {
                    // Once a failure is recorded, nextItem() returns NONE and the loop ends
                    failure = t;
                } finally {
                    // Decrement and notify under the lock so threads waiting in nextItem re-check
                    // whether work has run out.
                    synchronized(Worker.this) {
                        busy--;
                        Worker.this.notifyAll();
                    }
                }
            }
            try {
                completed(index);
            } catch (Throwable t) {
                failure = t;
            }
        }
        /**
         * Lets code running in action see Worker interrupts through the current thread's
         * soft-interrupt check.
         */
        public boolean isSoftInterrupted() {
            return Worker.this.isInterrupted();
        }
    }
}
