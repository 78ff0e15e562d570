package org.galteza.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Simple lock on a mutual object, used for cases where you only want
 * a simple lock on an arbitrary object (ie you only ever need a single
 * lock on the object). 
 */
public class SimpleLock {

    private Thread owner;
    /**
     * Threads holding a shared lock. It is a set, so repeated getSharedLock calls need only one
     * unlock.
     */
    private final Set<Thread> sharedHolders = new HashSet<Thread>();

    /**
     * Get an exclusive lock. This will block until there are no other
     * threads holding a shared or exclusive lock. If any thread terminates 
     * and the wasn't unlocked, the lock will be removed.
     */
    public synchronized void getExclusiveLock() throws InterruptedException {
        purgeDeadThreads();
        // Drop the caller's own shared lock so it can upgrade instead of waiting on itself. It
        // holds nothing while it waits.
        sharedHolders.remove(Thread.currentThread());
        while (owner!=null || !sharedHolders.isEmpty()) {
            // The wait is timed so that holders which died without unlocking are purged even
            // if nobody notifies. An interrupt ends the wait and is passed to the caller.
            wait(1000);
            purgeDeadThreads();
        }
        owner = Thread.currentThread();
    }

    /**
     * Get a shared lock. This will block until there are no other
     * threads holding an exclusive lock. If any thread terminates 
     * and the wasn't unlocked, the lock will be removed.
     */
    public synchronized void getSharedLock() throws InterruptedException {
        purgeDeadThreads();
        // The exclusive owner already shuts everyone else out, so it is not added as a shared
        // holder. One unlock releases it.
        if (owner==Thread.currentThread())
            return;
        while (owner!=null) {
            wait(1000);
            purgeDeadThreads();
        }
        sharedHolders.add(Thread.currentThread());
    }

    /**
     * Check if any dead threads are in the set
     */
    private synchronized void purgeDeadThreads() {
        if (owner!=null && !owner.isAlive()) {
            owner = null;
            notifyAll();
        }
        for (Iterator<Thread> i = sharedHolders.iterator(); i.hasNext(); ) {
            if (!i.next().isAlive()) {
                i.remove();
                notifyAll();
            }
        }
    }

    /**
     * Unlock the object if the thread holds the lock.
     */
    public synchronized void unlock() {
        // Does nothing if the caller holds no lock.
        if (owner==Thread.currentThread()) {
            owner = null;
            notifyAll();
        } else if (sharedHolders.contains(Thread.currentThread())) {
            sharedHolders.remove(Thread.currentThread());
            notifyAll();
        }
    }

    /**
     * Returns true if the current Thread has an exclusive lock
     */
     public synchronized boolean hasExclusiveLock() {
        return owner==Thread.currentThread();
     }

    /**
     * Returns true if the current Thread has a shared lock
     */
     public synchronized boolean hasSharedLock() {
        return sharedHolders.contains(Thread.currentThread());
     }
    
}
