/*
 * Starts an in-memory LDAP directory, an H2 database and the callback publisher with four web
 * server entries. It then checks daemon startup failures, SOAP callbacks, WSDL serving, the login
 * chain and shutdown. Setup order matters: the config must be parsed first so that Hibernate
 * creates the tables the test rows go into. All tests share one publisher, which is started once
 * and stopped in the teardown.
 */
package z9.drivers.assa.dsr;

import static org.junit.jupiter.api.Assertions.*;

import com.assaabloy.xml.dsr._2.LogEntry;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.*;
import java.net.http.*;
import java.nio.file.*;
import java.sql.DriverManager;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.junit.jupiter.api.*;

import z9.daemon.*;

class AssaDsrCallbackWebServicePublisherTest {
    static final AssaDsrCallbackWebServicePublisher publisher = new AssaDsrCallbackWebServicePublisher();
    /**
     * Two ports found free at setup: one with the realm file and the role restriction, and one
     * open to any login.
     */
    static int restricted, open;

    @BeforeAll
    static void start() throws Exception {
        // Base DN dc=z9 with one user, carol, whose password the LDAP checks use.
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer("uid=carol,dc=z9");
        ldap.add("dn: uid=carol,dc=z9", "objectClass: inetOrgPerson", "cn: c", "sn: c", "userPassword: lpw");
        ldap.startListening();
        // The config below reuses this port for a disabled third entry via %2$d; the fourth entry
        // has port 0 and is expected to be skipped.
        restricted = freePort();
        open = freePort();
        // Not skipped, the disabled server would fail the start: its port is taken.
        Z9DaemonGlobals globals = new Z9DaemonGlobals(new String[] {write(String.format("""
                {'jdbcUrl': 'jdbc:h2:mem:t', 'ldapUrl': 'ldap://localhost:%d', 'ldapUserDn': 'uid={0},dc=z9',
                 'driverConfigs': [{'@class': 'z9.config.AssaDsrCallbackWebServicePublisherConfig', 'webServerConfigs': [
                  {'listenPort': %d, 'realmProperties': 'realm.properties', 'restrictAppPrivRoles': true, 'appPrivRoles': ['OPERATOR']},
                  {'listenPort': %d}, {'listenPort': %2$d, 'enabled': false}, {'listenPort': 0}]}]}""", ldap.getListenPort(), restricted, open))});
        // Runs after the globals are built, because building them creates the tables through
        // Hibernate's update mode; role rows store enum names.
        DriverManager.getConnection("jdbc:h2:mem:t").createStatement().execute("""
                INSERT INTO WebAppUser VALUES ('op', 'opw'), ('ad', 'adpw');
                INSERT INTO WebAppUser_appPrivRoles VALUES ('op', 'OPERATOR'), ('ad', 'ADMIN')""");
        // Registered so the callbacks that the publisher receives reach a driver that logs them.
        globals.driverContainers.start(new AssaDsrDriver(), globals);
        publisher.start(globals, null);
    }

    static String write(String text) throws Exception {
        // Single quotes become double quotes, so the JSON can be written inline in Java text
        // blocks.
        return Files.writeString(Files.createTempFile("z9", null), text.replace('\'', '"')).toString();
    }

    static int freePort() throws Exception {
        // Binds an ephemeral port and frees it on return, leaving a port the OS has just reported
        // as unused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void assertLogged(String text) throws Exception {
        // Reads the whole log file on each call, so it also passes for text logged by an earlier
        // test.
        assertTrue(Files.readString(Path.of("target/test.log")).contains(text), text);
    }

    static HttpResponse<String> send(int port, String credentials, String envelope) throws Exception {
        // Without an envelope, this is a GET for the WSDL; the trailing slash is kept in both
        // cases.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/DsrCallback/" + (envelope == null ? "?wsdl" : "")));
        if (credentials != null) {
            // Example: "dsr:secret" becomes "Basic ZHNyOnNlY3JldA==".
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
        }
        if (envelope != null) {
            // Posts the bytes of the envelope file as text/xml.
            request.header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofFile(Path.of(envelope)));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static int status(int port, String credentials) throws Exception {
        // A GET of the WSDL, used only for its status code.
        return send(port, credentials, null).statusCode();
    }

    @Test
    void daemonRunsTheDriverAndThePublisherIsRefusedOrFailsWithoutConfig() throws Exception {
        // No driverConfigs and no LDAP URL, but ASSA_DSR is enabled, so startup reaches the
        // licence check.
        String config = write("{'jdbcUrl': 'jdbc:h2:mem:d', 'devPlatforms': ['ASSA_DSR']}");
        // main also replaces the JVM-wide platform list and leaves its health-check thread
        // running.
        Z9Daemon.main(new String[] {config});
        // DriverContainers logs the refusal rather than letting it escape from main.
        assertLogged("AssaDsrCallbackWebServicePublisher failed to start: java.lang.IllegalStateException: No licence");
        AssaDsrCallbackWebServicePublisher other = new AssaDsrCallbackWebServicePublisher();
        Z9DaemonGlobals globals = new Z9DaemonGlobals(new String[] {config});
        // start is called directly rather than through DriverContainers, and with no publisher
        // config it throws this exception.
        assertEquals("No AssaDsrCallbackWebServicePublisherConfig", assertThrows(NullPointerException.class, () -> other.start(globals, null)).getMessage());
        // These globals have no registered driver, so the event is only logged as undeliverable.
        other.onNewEvent(new LogEntry());
        assertLogged("onNewEvent: no AssaDsrDriver");
    }

    @Test
    void wsdlAndCallbacksAreServed() throws Exception {
        // POSTs to the restricted port with realm-file credentials; the publisher forwards each
        // callback to AssaDsrDriver, which logs it.
        assertEquals(200, send(restricted, "dsr:secret", "newEvent.xml").statusCode());
        assertEquals(200, send(restricted, "dsr:secret", "accessPointUpdated.xml").statusCode());
        assertLogged("New event: AP-1 DOOR_OPENED 2026-01-02T03:04:05Z");
        assertLogged("Access point updated: AP-1 Front door true");
        assertLogged("Request received: POST");
        // The open port serves the WSDL to a database user, because that port has no role
        // restriction.
        assertTrue(send(open, "ad:adpw", null).body().contains("name=\"CallbackInterface\""));
        // The port 0 entry was skipped during start rather than making the start fail.
        assertLogged("Invalid port, skipping: 0");
    }

    @Test
    void loginChainAsksRealmFileDatabaseAndLdap() throws Exception {
        // As the test name says, the restricted port asks the realm file, then the database, then
        // LDAP.
        assertEquals(401, status(restricted, null));
        assertEquals(401, status(restricted, "dsr:wrong"));
        assertEquals(200, status(restricted, "op:opw"));
        // ad exists in the database but holds only ADMIN, which is disjoint from the OPERATOR
        // restriction.
        assertEquals(401, status(restricted, "ad:adpw"));
        // The open port has no realm file and no restriction, so LDAP decides.
        assertEquals(200, status(open, "carol:lpw"));
        assertEquals(401, status(open, "carol:wrong"));
        // An empty password is refused even though the LDAP bind itself may succeed.
        assertEquals(401, status(open, "carol:"));
    }

    @Test
    void buildAnswersThroughAnHttpHandler() throws Exception {
        // Port 0 lets Jetty pick a free port, which is read back through getURI.
        Server server = new Server(0);
        server.setHandler(new ContextHandlerCollection());
        // The handler answers 204 with a length of -1, which means no body.
        AssaDsrCallbackWebServicePublisher.build(server, "/DsrCallback").setHandler(exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        // The request has no credentials yet gets 204, so this context has no Basic login.
        assertEquals(204, status(server.getURI().getPort(), null));
        server.stop();
    }

    @AfterAll
    static void stop() throws Exception {
        // join with a timeout fails while the publisher is still running.
        assertThrows(IllegalStateException.class, () -> publisher.join(1));
        // Passes while the publisher's threads are alive.
        publisher.healthCheck();
        publisher.stop();
        // After stop, the health check fails.
        assertThrows(IllegalStateException.class, publisher::healthCheck);
        // The port is closed, so the connection is refused.
        assertThrows(ConnectException.class, () -> status(restricted, null));
    }
}
