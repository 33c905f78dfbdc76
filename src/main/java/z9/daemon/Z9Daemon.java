/*
 * Daemon entry point: loads the globals from the config path in args[0] and publishes the enabled
 * device platforms. It then starts the DSR driver followed by the callback publisher, checks
 * driver health every minute, and stops all drivers on JVM shutdown.
 */
package z9.daemon;

import java.util.concurrent.*;

import z9.drivers.DriverContainers;
import z9.drivers.assa.dsr.*;
import z9.platform.DevPlatformMgr;

public class Z9Daemon {
    public static void main(String[] args) throws Exception {
        Z9DaemonGlobals daemonGlobals = new Z9DaemonGlobals(args);
        DevPlatformMgr.setDevPlatforms(daemonGlobals.daemonConfig.devPlatforms);
        DriverContainers driverContainers = daemonGlobals.driverContainers;
        // A start failure is logged rather than thrown, so the publisher is still tried.
        driverContainers.start(new AssaDsrDriver(), daemonGlobals);
        driverContainers.start(new AssaDsrCallbackWebServicePublisher(), daemonGlobals);
        // The scheduler's thread is not a daemon thread, so the JVM keeps running after main
        // returns.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(driverContainers::healthCheck, 1, 1, TimeUnit.MINUTES);
        Runtime.getRuntime().addShutdownHook(new Thread(driverContainers::stop));
    }
}
