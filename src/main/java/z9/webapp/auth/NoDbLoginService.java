/*
 * Jetty hash login service fed from a realm properties file, or left empty when no file is
 * configured.
 */
package z9.webapp.auth;

import org.eclipse.jetty.security.*;
import org.eclipse.jetty.util.resource.ResourceFactory;

import z9.daemon.Z9DaemonGlobals;

public class NoDbLoginService extends HashLoginService {
    public NoDbLoginService(String realm, String realmProperties, Z9DaemonGlobals daemonGlobals, boolean useCache) {
        super(realm);
        if (realmProperties == null) {
            // Empty store, so every login through this service fails.
            setUserStore(new UserStore());
        } else {
            // Jetty's root resource factory resolves the string as a path or URI.
            setConfig(ResourceFactory.root().newResource(realmProperties));
        }
    }
}
