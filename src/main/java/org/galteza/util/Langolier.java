package org.galteza.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs clean-up actions once the objects they belong to are no longer reachable: a daemon
 * thread waits for each object to be collected and then runs its action.
 */
public final class Langolier {

    private static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    private static final Map<Reference<?>,Runnable> actions = new HashMap<Reference<?>,Runnable>();
    private static Thread thread;

    private Langolier() {
    }

    /**
     * Run the action once the object has been garbage collected. The action must not hold
     * the object, or it will never be collected.
     */
    public static synchronized void cleanup(Object object, Runnable action) {
        actions.put(new PhantomReference<Object>(object, queue), action);
        if (thread == null) {
            thread = new Thread("Langolier") {
                public void run() {
                    while (true) {
                        try {
                            Reference<?> ref = queue.remove();
                            Runnable action;
                            synchronized (Langolier.class) {
                                action = actions.remove(ref);
                            }
                            if (action != null) {
                                action.run();
                            }
                        } catch (InterruptedException e) {
                            return;
                        } catch (RuntimeException e) {
                            // One failing action does not stop the others
                        }
                    }
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Forget an action registered with {@link #cleanup}, so it is not run.
     */
    public static synchronized void remove(Runnable action) {
        for (Iterator<Runnable> i = actions.values().iterator(); i.hasNext();) {
            if (i.next() == action) {
                i.remove();
            }
        }
    }
}
