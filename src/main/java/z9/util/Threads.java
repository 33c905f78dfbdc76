/*
 * Creates a scheduled pool of the given core size whose threads all come from the given factory,
 * such as TrackingThreadFactory.
 */
package z9.util;

import java.util.concurrent.*;

public class Threads {
    public static ScheduledExecutorService newScheduledExecutorService(ThreadFactory threadFactory, int threads) {
        return Executors.newScheduledThreadPool(threads, threadFactory);
    }
}
