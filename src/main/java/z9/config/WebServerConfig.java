/*
 * Per-server settings read from the daemon's JSON config: listen port, enabled flag, realm file
 * path, role restriction, allowed roles and HTTPS flag, plus a log prefix built from the port.
 */
package z9.config;

import java.util.Set;

import z9.om.cred.priv.AppPrivRole;

public class WebServerConfig {
    private int listenPort;
    /**
     * Boxed, so an absent key leaves null rather than false, and readers must handle null.
     */
    private Boolean enabled;
    private String realmProperties;
    private Boolean restrictAppPrivRoles;
    private Set<AppPrivRole> appPrivRoles;
    private boolean useHttps;

    public int getListenPort() {
        return listenPort;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getRealmProperties() {
        return realmProperties;
    }

    public Boolean getRestrictAppPrivRoles() {
        return restrictAppPrivRoles;
    }

    public Set<AppPrivRole> getAppPrivRoles() {
        return appPrivRoles;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    /**
     * Example: port 8443 gives "[port 8443] ", with a trailing space so a message can follow
     * directly.
     */
    public String logPrefix() {
        return String.format("[port %d] ", listenPort);
    }
}
