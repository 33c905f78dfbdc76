/*
 * Registry of running drivers. start runs a driver and keeps it only on success, the health check
 * visits each kept driver, and stop halts all of them and then waits for each one.
 */
package z9.drivers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.*;

import z9.daemon.Z9DaemonGlobals;

public class DriverContainers {
    private static final Logger logger = LogManager.getLogger(DriverContainers.class);
    /**
     * Copy-on-write, so the scheduled health check can iterate while start adds a driver on
     * another thread.
     */
    private final List<DriverBase> drivers = new CopyOnWriteArrayList<>();

    /** A driver whose run() throws is logged and stopped. */
    public void start(DriverBase driver, Z9DaemonGlobals daemonGlobals) {
        try {
            // Each driver gets its own thread group named after its class, e.g. "AssaDsrDriver".
            driver.run(daemonGlobals, new ThreadGroup(driver.getClass().getSimpleName()));
            // Added only after run returns, so a failed driver is never health-checked, found, or
            // stopped again at shutdown.
            drivers.add(driver);
        } catch (Exception e) {
            logger.error(String.format("%s failed to start: %s", driver.getClass().getSimpleName(), e));
            driver.stop();
        }
    }

    public <T> T findDriver(Class<T> driverClass) {
        // Returns the first registered driver of that type, or null.
        return drivers.stream().filter(driverClass::isInstance).map(driverClass::cast).findFirst().orElse(null);
    }

    public void healthCheck() {
        for (DriverBase driver : drivers) {
            // A failure in one driver is logged and does not skip the others.
            try {
                driver.healthCheck();
            } catch (Exception e) {
                logger.error(String.format("%s failed its health check: %s", driver.getClass().getSimpleName(), e));
            }
        }
    }

    public void stop() {
        // All drivers are stopped before any is joined, so they wind down together rather than one
        // after another.
        drivers.forEach(DriverBase::stop);
        try {
            for (DriverBase driver : drivers) {
                driver.join(0);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; drivers later in the list are then not joined.
            Thread.currentThread().interrupt();
        }
    }
}
