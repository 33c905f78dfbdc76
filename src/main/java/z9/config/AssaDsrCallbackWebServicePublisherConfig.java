/*
 * Config entry holding one settings object for each web server the DSR callback publisher may run.
 */
package z9.config;

import java.util.List;

public class AssaDsrCallbackWebServicePublisherConfig {
    private List<WebServerConfig> webServerConfigs;

    public List<WebServerConfig> getWebServerConfigs() {
        return webServerConfigs;
    }
}
