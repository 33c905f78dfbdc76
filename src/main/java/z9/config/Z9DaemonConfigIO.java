/*
 * Loads the daemon config from a JSON file and picks typed driver settings out of it.
 */
package z9.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.metamodel.Metamodel;

import java.io.*;

import org.hibernate.Session;

public class Z9DaemonConfigIO {
    public static Z9DaemonConfig read(String path) throws IOException {
        // Jackson's parse errors are IOExceptions too, so a missing file and a malformed file fail
        // the same way.
        return new ObjectMapper().readValue(new File(path), Z9DaemonConfig.class);
    }

    public static <T> T getDriverConfig(Z9DaemonConfig daemonConfig, String[] commandLine, Metamodel objectModel, Session session, Class<T> configClass) {
        // Returns the first entry that is an instance of configClass, or null when there is none;
        // with two matching entries, the later one is ignored.
        return daemonConfig.driverConfigs.stream().filter(configClass::isInstance).map(configClass::cast).findFirst().orElse(null);
    }
}
