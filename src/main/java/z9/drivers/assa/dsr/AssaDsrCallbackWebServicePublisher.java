/*
 * Runs a driver that hosts a SOAP callback endpoint for the DSR platform on one or more embedded
 * Jetty servers and passes each incoming event and access-point update to the AssaDsrDriver found
 * in the daemon's driver container. run checks the licence and platform, then start reads the
 * driver config inside a database session. For each usable server entry, start builds the server,
 * installs a CXF servlet on a dedicated bus, starts the server, and publishes a callback
 * implementation whose listener is this object. The servers and buses collected in start are what
 * stop shuts down, and join may only be called after stop.
 */
package z9.drivers.assa.dsr;

import com.assaabloy.xml.dsr._2.AccessPoint;
import com.assaabloy.xml.dsr._2.LogEntry;
import com.sun.net.httpserver.HttpContext;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import jakarta.servlet.Servlet;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.cxf.wsdl.WSDLManager;
import org.apache.cxf.wsdl11.WSDLManagerImpl;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.http.spi.JettyHttpServer;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.hibernate.Session;

import z9.config.AssaDsrCallbackWebServicePublisherConfig;
import z9.config.WebServerConfig;
import z9.config.Z9DaemonConfigIO;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.drivers.DriverBase;
import z9.drivers.TrackingThreadFactory;
import z9.drivers.assa.dsr.client.callback.AssaDsrCallbackListener;
import z9.drivers.assa.dsr.client.callback.DsrCallbackInterfaceImpl;
import z9.license.LicenseFacade;
import z9.obfuscation.Obfuscate;
import z9.om.cred.priv.AppPrivRole;
import z9.om.dev.DevPlatform;
import z9.platform.DevPlatformMgr;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.Threads;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.auth.LdapLoginService;
import z9.webapp.auth.NoDbLoginService;
import z9.webapp.auth.WebAppLoginService;
import z9.webserver.ChainedLoginService;
import z9.webserver.WebServer;

@Obfuscate
public class AssaDsrCallbackWebServicePublisher extends DriverBase implements AssaDsrCallbackListener {
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(AssaDsrCallbackWebServicePublisher.class, "z9.drivers.assa.dsr", "AssaDsrCallbackWebServicePublisher");

    public static final DevPlatform PLATFORM = DevPlatform.ASSA_DSR;

    /** <code>"Assa Abloy DSR Callback Web Service Publisher"</code> */
    public static final String NAME = "Assa Abloy DSR Callback Web Service Publisher";

    private static final String NAME_OF_PUBLISHED = "Assa Abloy DSR Callback Web Service";
    /**
     * start adds each server here right after createServer, before the servlet and endpoint steps,
     * so stop can still reach a server that was created before a later step threw.
     */
    private List<WebServer> webServers = new ArrayList<WebServer>();
    /**
     * Holds one CXF bus per configured server; stop shuts each one down after all servers have
     * been stopped.
     */
    private List<Bus> buses = new ArrayList<Bus>();
    private AssaDsrCallbackWebServicePublisherConfig webServicePublisherDriverConfig;
    /**
     * Volatile so that stop and join, which may run on other threads, see the flag; it makes stop
     * run only once and lets join reject calls made before stop.
     */
    private volatile boolean stopping = false;
    private TrackingThreadFactory executorThreadFactory;
    /**
     * A single-thread scheduled executor that start creates, stop shuts down, join waits on and
     * healthCheck inspects.
     */
    private ScheduledExecutorService executor;
    /**
     * Timeout in milliseconds, used by stop and as the fallback wait in join.
     */
    static final int EXECUTOR_TERMINATE_TIMEOUT = 5000;
    
    public static final String CALLBACK_URI = "/DsrCallback";
    static final String CALLBACK_SERVLET_PATH = CALLBACK_URI + "/*";


    /** Constructor, initializes driver-specific logger. */
    public AssaDsrCallbackWebServicePublisher() {
        super(logger);
    }


    /** Starts driver. */
    @Override
    public void run(final Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {
        // These checks run before anything is created; if either one throws, no server, executor
        // or session exists yet.
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM);
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM);
        start(daemonGlobals, threadGroup);
    }

    /** Starts the web servers; run() calls it behind the licence and platform checks. */
    void start(final Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {
        final long start = System.currentTimeMillis();
        logger.info(String.format("Starting %s", NAME));
        // Sets the inherited daemonGlobals field, which the callback methods later use to find the
        // DSR driver.
        this.daemonGlobals = daemonGlobals;

        dbFacade = new DbFacade(logger, daemonGlobals);

        executorThreadFactory = new TrackingThreadFactory(threadGroup, "<" + NAME + ">");
        executor = Threads.newScheduledExecutorService(executorThreadFactory, 1);

        // One session covers the whole loop and is closed in the finally block even if setting up
        // a server throws; any servers started before the failure stay in webServers for stop.
        final Session session = dbFacade.openSession();
        try {
            webServicePublisherDriverConfig = Z9DaemonConfigIO.getDriverConfig(daemonGlobals.daemonConfig, daemonGlobals.commandLine, dbFacade.getDbMgr().getObjectModel(), session, AssaDsrCallbackWebServicePublisherConfig.class);
            // Without a config there is nothing to serve, so start fails here instead of starting
            // an empty driver.
            if (webServicePublisherDriverConfig  == null) {
                throw new NullPointerException("No AssaDsrCallbackWebServicePublisherConfig");
            }
            logger.info(String.format("%d %s", webServicePublisherDriverConfig.getWebServerConfigs().size(), "AssaDsrCallbackWebServicePublisherConfig"));

            for (WebServerConfig webServerConfig : webServicePublisherDriverConfig.getWebServerConfigs()) {
                // An entry is skipped only when its enabled flag equals false.
                if (NullSafe.equals(webServerConfig.getEnabled(), false)) {
                    continue;
                }
                // A port of zero or below is logged and the entry is skipped instead of failing
                // start.
                if (webServerConfig.getListenPort() <= 0) {
                    logger.info("Invalid port, skipping: " + webServerConfig.getListenPort());
                    continue;
                }
                // An anonymous subclass supplies the authentication for this server and captures
                // this entry's daemonGlobals.
                WebServer webServer = new WebServer(AssaDsrCallbackWebServicePublisher.NAME_OF_PUBLISHED, logger, webServerConfig.logPrefix()) {
                    @Override
                    protected LoginService createLoginService(String realm, WebServerConfig webServerConfig) {
                        final boolean useCache = true;
                        // ChainedLoginService gets three services in this order: realm properties
                        // without the database, web-app users, then LDAP. Roles are restricted
                        // only when restrictAppPrivRoles is true. In that case the configured
                        // roles are passed, or an empty set when none are configured. Otherwise
                        // null is passed.
                        LoginService[] loginServices = new LoginService[] {
                            new NoDbLoginService(realm, webServerConfig.getRealmProperties(), daemonGlobals, useCache),
                            new WebAppLoginService(realm, webServerConfig.logPrefix(), daemonGlobals, useCache,
                                    NullSafe.equals(webServerConfig.getRestrictAppPrivRoles(), true) ? (webServerConfig.getAppPrivRoles() != null ? webServerConfig.getAppPrivRoles() : new HashSet<AppPrivRole>()) : null),
                            new LdapLoginService(realm, daemonGlobals, useCache)
                        };
                        return new ChainedLoginService(realm, loginServices);
                    }
                };
                if (webServerConfig.isUseHttps()) {
                    // configure webServer.getServer()
                }

                // Create and start jetty server
                webServer.createServer(webServerConfig, threadGroup);
                webServers.add(webServer); // add immediately

                // Optional request logging handler (enable via log level TRACE)
                Handler.Abstract.NonBlocking requestLogger = new Handler.Abstract.NonBlocking() {
                    // Logs only the method and URI. It is installed only when trace logging is on
                    // during start, so changing the level later neither adds nor removes it.
                    // Returning false means it declines the request and the next handler in the
                    // sequence handles it.
                    public boolean handle(Request request, Response response, Callback callback) {
                        logger.trace("Request received: {} {}", request.getMethod(), request.getHttpURI());
                        return false; // Let other handlers process the request
                    }
                };                

                // --- CXF/JAX-WS setup (uses a dedicated bus) ---
                Bus dedicatedBus = BusFactory.newInstance().createBus();
                // Recorded before the rest of the setup so stop shuts this bus down even if a
                // later step throws.
                buses.add(dedicatedBus);
                // Clear the default bus so this bus is not used as the global default
                BusFactory.setDefaultBus(null);

                // Ensure WSDLManager is registered in the dedicatedBus
                WSDLManager wsdlManager = dedicatedBus.getExtension(WSDLManager.class);
                // The WSDL location set further down is resolved through this bus, so a missing
                // manager is registered here. If that fails, start is aborted with a
                // RuntimeException.
                if (wsdlManager == null) {
                    logger.info("WSDLManager not found in bus, registering WSDLManagerImpl");
                    try {
                        dedicatedBus.setExtension(new WSDLManagerImpl(), WSDLManager.class);
                    } catch (Exception e) {
                        logger.error("Failed to create WSDLManagerImpl: " + e.getMessage(), e);
                        throw new RuntimeException("Failed to initialize WSDLManager", e);
                    }
                }
                
                // Install CXF servlet to expose CallbackInterface operations
                CXFNonSpringServlet cxfServlet = new CXFNonSpringServlet();
                // Binding the servlet to the same bus the endpoint is published on later is how
                // SOAP requests under the callback path reach the implementation.
                cxfServlet.setBus(dedicatedBus);
                // The request logger is passed only when trace logging is enabled; otherwise the
                // server's handler chain stays as it is.
                installCallbackServlet(webServer, cxfServlet, logger.isTraceEnabled() ? requestLogger : null);

                // Finally start the jetty server after we added servlet
                webServer.run();

                // Create the service instance and wrap it for publishing
                DsrCallbackInterfaceImpl implementor = new DsrCallbackInterfaceImpl();
                // Registering this object makes the implementation's callbacks arrive in
                // onNewEvent and onAccessPointUpdated, which pass them on to the DSR driver.
                implementor.addCallbackListener(this);
                logger.info("Publishing " + implementor.getClass().getSimpleName() + " endpoint: " + CALLBACK_URI);
                EndpointImpl ep = new EndpointImpl(dedicatedBus, implementor);

                // Locate the packaged WSDL resource and set WSDL location match namespace and service/port/operation names
                URL wsdlUrl = getClass().getClassLoader().getResource("z9/drivers/assa/dsr/DsrCallbackInterface.wsdl");
                // A missing WSDL resource aborts start. The server started just above is already
                // in webServers, so stop can still shut it down.
                if (wsdlUrl == null) {
                    logger.error("WSDL file for CallbackInterface is missing!");
                    throw new RuntimeException("WSDL file for CallbackInterface is missing!");
                } else {
                    logger.info("WSDL file for CallbackInterface found at: " + wsdlUrl);
                    // The endpoint then uses the packaged WSDL, whose namespace and service, port
                    // and operation names match the implementation.
                    ep.setWsdlLocation(wsdlUrl.toString());
                }
                // Minimal address (actual address determined by servlet container)
                ep.publish("/");
                logger.info("Publishing " + implementor.getClass().getSimpleName() + " endpoint: " + CALLBACK_URI);
            }
        } finally {
            // Runs whether or not the loop threw, so the session never outlives start.
            dbFacade.closeSession(session);
        }

        logger.info(String.format("Started %s in %s", NAME, Logging.formatElapsedTime(start)));
    }
    
    /**
     * Wraps an existing Jetty server in the adapter for the JDK's com.sun.net.httpserver API and
     * creates a context at the given path on it.
     */
    public static HttpContext build(Server server, String contextString) throws Exception {
        JettyHttpServer jettyHttpServer = new JettyHttpServer(server, true);
        return jettyHttpServer.createContext(contextString);
    }

    @Override
    public void stop() {
        // A second call returns at once, so stop is safe to call more than once.
        if (stopping) {
            return;
        }
        stopping = true;
        final long start = System.currentTimeMillis();
        logger.info(String.format("Stopping %s...", NAME));

        try {
            if (executor != null) {
                logger.info("Shutting down executor");
                // shutdownNow interrupts running tasks, and the wait that follows is capped at
                // 5000 ms. Any exception here, including an interruption, is logged and not
                // rethrown, so the servers and buses below are still stopped.
                executor.shutdownNow();
                executor.awaitTermination(EXECUTOR_TERMINATE_TIMEOUT, TimeUnit.MILLISECONDS);
                if (!executor.isTerminated()) {
                    logger.warn(String.format("Executor did not close in %s millis.", EXECUTOR_TERMINATE_TIMEOUT));
                }
            }
        } catch (Exception e) {
            logger.warn(e, e);
        }

        // Each server is stopped on its own; if one fails, the error is logged and the remaining
        // servers are still stopped.
        for (WebServer webServer : webServers) {
            try {
                if (webServer != null) {
                    webServer.stop();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        // Buses are shut down only after every server has stopped.
        for (Bus bus : buses) {
            bus.shutdown(true);
        }
        logger.info(String.format("Stopped %s in %s.", NAME, Logging.formatElapsedTime(start)));
    }


    /** Waits up to the specified amount of time for the executor to terminate.
     * If the specified time is <code>0</code>, waits up to
     * <code>EXECUTOR_TERMINATE_TIMEOUT</code> milliseconds.
     * @param millis time, in milliseconds, to wait before returning */
    @Override
    public void join(int millis) throws InterruptedException {
        // Precondition: stop must have been called first.
        if (!stopping) {
            throw new IllegalStateException("Not stopping");
        }
        // If start never created the executor, join returns at once without waiting.
        if (executor != null) {
            executor.awaitTermination(millis == 0 ? EXECUTOR_TERMINATE_TIMEOUT : millis, TimeUnit.MILLISECONDS);
        }
    }


    @Override
    public void onNewEvent(LogEntry logEntry) {
        // The driver is looked up on every call rather than cached. If it is absent, the event is
        // logged and dropped instead of throwing back into the SOAP call.
        AssaDsrDriver assaDsrDriver = daemonGlobals.driverContainers.findDriver(AssaDsrDriver.class);
        if (assaDsrDriver == null) {
            logger.warn("onNewEvent: no AssaDsrDriver");
            return;
        }
        assaDsrDriver.onNewEvent(logEntry);
    }    

    @Override
    public void healthCheck() throws Exception {
        super.healthCheck();
        // Besides the base checks, this also verifies the executor and the threads from its
        // factory.
        healthCheck(executor, executorThreadFactory);
    }
    
    @Override
    public void onAccessPointUpdated(AccessPoint accessPoint) {
        // Same lookup as onNewEvent: the driver is found on each call, and the update is dropped
        // with a warning if no driver is present.
        AssaDsrDriver assaDsrDriver = daemonGlobals.driverContainers.findDriver(AssaDsrDriver.class);
        if (assaDsrDriver == null) {
            logger.warn("onAccessPointUpdated: no AssaDsrDriver");
            return;
        }
        assaDsrDriver.onAccessPointUpdated(accessPoint);
    }
    
    /**
     * Registers the callback servlet at <code>CALLBACK_SERVLET_PATH</code> on the
     * web server's context and, if a logging handler is given, puts it in front
     * of the server's current handler.
     */
    static void installCallbackServlet(WebServer webServer, Servlet callbackServlet, @CheckForNull Handler loggingHandler) {
        ServletHolder soap = new ServletHolder(callbackServlet);
        webServer.getContext().addServlet(soap, CALLBACK_SERVLET_PATH);
        if (loggingHandler != null) {
            // The sequence runs the logging handler first and the previous handler second. Because
            // the logger returns false, every request still falls through to the original handler.
            webServer.getServer().setHandler(new Handler.Sequence(loggingHandler, webServer.getServer().getHandler()));
        }
    }
}
