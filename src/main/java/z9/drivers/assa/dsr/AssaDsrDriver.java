/*
 * Driver for the DSR platform that only logs: start, stop, each new event and each access point
 * update each become a log line.
 */
package z9.drivers.assa.dsr;

import com.assaabloy.xml.dsr._2.*;

import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.drivers.DriverBase;
import z9.util.UnobfuscatedLoggerFactory;

public class AssaDsrDriver extends DriverBase {
    /**
     * The logger name is the package plus the simple name, here
     * "z9.drivers.assa.dsr.AssaDsrDriver".
     */
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(AssaDsrDriver.class, "z9.drivers.assa.dsr", "AssaDsrDriver");

    public AssaDsrDriver() {
        super(logger);
    }

    @Override
    public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) {
        logger.info("Started AssaDsrDriver");
    }

    @Override
    public void stop() {
        logger.info("Stopped AssaDsrDriver");
    }

    @Override
    public void join(int millis) {
    }

    public void onNewEvent(LogEntry logEntry) {
        // Logs the access point id, event type and time, separated by spaces.
        logger.info(String.format("New event: %s %s %s", logEntry.getAccessPointId(), logEntry.getEventType(), logEntry.getTime()));
    }

    public void onAccessPointUpdated(AccessPoint accessPoint) {
        logger.info(String.format("Access point updated: %s %s %s", accessPoint.getId(), accessPoint.getName(), accessPoint.isOnline()));
    }
}
