/*
 * Base for Jetty servers that require HTTP Basic login on every path. createServer wires the port,
 * thread pool, security and a root context; subclasses supply the login service and add servlets
 * through getContext. createServer must run before run, stop or either getter is used.
 */
package z9.webserver;

import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.security.*;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import z9.config.WebServerConfig;

public abstract class WebServer {
    /**
     * Used as the Basic realm name and passed to createLoginService.
     */
    private final String name;
    private Server server;
    private ServletContextHandler context;

    protected WebServer(String name, Logger logger, String logPrefix) {
        this.name = name;
    }

    protected abstract LoginService createLoginService(String realm, WebServerConfig webServerConfig);

    public void createServer(WebServerConfig webServerConfig, ThreadGroup threadGroup) {
        // Between 8 and 200 threads, with idle ones dropped after 60000 ms; they are created in
        // the given group so they belong with the owning driver.
        server = new Server(new QueuedThreadPool(200, 8, 60000, -1, null, threadGroup));
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(webServerConfig.getListenPort());
        server.addConnector(connector);
        SecurityHandler.PathMapped security = new SecurityHandler.PathMapped();
        // Any authenticated user may reach any path and no role is needed, which is why the login
        // services return no roles.
        security.put("/*", Constraint.ANY_USER);
        security.setAuthenticator(new BasicAuthenticator());
        security.setRealmName(name);
        // Called once per server, so each server gets its own login service built from its own
        // config.
        security.setLoginService(createLoginService(name, webServerConfig));
        context = new ServletContextHandler("/");
        context.setSecurityHandler(security);
        server.setHandler(context);
    }

    public Server getServer() {
        return server;
    }

    public ServletContextHandler getContext() {
        return context;
    }

    public void run() throws Exception {
        // The port is bound here, so a port already in use makes start fail.
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
