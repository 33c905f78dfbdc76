/*
 * Root of the daemon's JSON config, which Jackson fills into public fields.
 */
package z9.config;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import z9.om.dev.DevPlatform;

public class Z9DaemonConfig {
    public String jdbcUrl;
    public String ldapUrl;
    public String ldapUserDn;
    public List<DevPlatform> devPlatforms = List.of();
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    public List<Object> driverConfigs = List.of();
}
