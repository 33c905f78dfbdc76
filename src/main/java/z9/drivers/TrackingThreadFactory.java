/*
 * Thread factory that records every thread it creates, so DriverBase.healthCheck can spot one that
 * has terminated.
 */
package z9.drivers;

import java.util.List;
import java.util.concurrent.*;

public class TrackingThreadFactory implements ThreadFactory {
    private final ThreadGroup threadGroup;
    private final String name;
    /**
     * Never pruned; package-private so that DriverBase can read it.
     */
    final List<Thread> threads = new CopyOnWriteArrayList<>();

    public TrackingThreadFactory(ThreadGroup threadGroup, String name) {
        this.threadGroup = threadGroup;
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Every thread gets the same name and joins the given group.
        Thread thread = new Thread(threadGroup, runnable, name);
        threads.add(thread);
        return thread;
    }
}
