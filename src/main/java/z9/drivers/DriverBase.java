/*
 * Base for drivers run by DriverContainers; each driver gets a logger, and subclasses implement
 * run, stop and join.
 */
package z9.drivers;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;

public abstract class DriverBase {
    protected final Logger logger;
    protected Z9DaemonGlobals daemonGlobals;
    protected DbFacade dbFacade;

    protected DriverBase(Logger logger) {
        this.logger = logger;
    }

    public abstract void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception;

    public abstract void stop();

    public abstract void join(int millis) throws InterruptedException;

    /**
     * The default health check never fails; drivers with worker threads override it and call the
     * two-argument form.
     */
    public void healthCheck() throws Exception {
    }

    /**
     * Throws when the executor is shut down or when any thread the factory ever made has
     * terminated. Threads still in the NEW state count as alive, while threads that ended normally
     * count as dead, because the factory never drops them.
     */
    protected void healthCheck(ExecutorService executor, TrackingThreadFactory threadFactory) throws Exception {
        if (executor.isShutdown() || threadFactory.threads.stream().anyMatch(t -> t.getState() == Thread.State.TERMINATED)) {
            throw new IllegalStateException("Executor shut down or a thread died");
        }
    }
}
