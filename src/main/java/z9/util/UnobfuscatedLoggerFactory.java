/*
 * Gets a log4j logger named from the given strings; e.g. "z9.util" and "Logging" give
 * "z9.util.Logging".
 */
package z9.util;

import org.apache.logging.log4j.*;

public class UnobfuscatedLoggerFactory {
    public static Logger getLogger(Class<?> c, String packageName, String simpleName) {
        return LogManager.getLogger(packageName + "." + simpleName);
    }
}
