/*
 * Shared state handed to every driver: the raw command line, the parsed config, the database
 * manager and the driver registry.
 */
package z9.daemon;

import z9.config.*;
import z9.db.DbMgr;
import z9.drivers.DriverContainers;

public class Z9DaemonGlobals {
    public final String[] commandLine;
    public final Z9DaemonConfig daemonConfig;
    public final DbMgr dbMgr;
    public final DriverContainers driverContainers = new DriverContainers();

    public Z9DaemonGlobals(String[] commandLine) throws Exception {
        this.commandLine = commandLine;
        // args[0] must be the config path; with no arguments this throws
        // ArrayIndexOutOfBoundsException before anything else is built.
        daemonConfig = Z9DaemonConfigIO.read(commandLine[0]);
        dbMgr = new DbMgr(daemonConfig.jdbcUrl);
    }
}
