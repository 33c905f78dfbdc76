/*
 * Gives a driver access to the shared database manager and opens Hibernate sessions from its
 * session factory.
 */
package z9.db;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.daemon.Z9DaemonGlobals;

public class DbFacade {
    private final DbMgr dbMgr;

    public DbFacade(Logger logger, Z9DaemonGlobals daemonGlobals) {
        dbMgr = daemonGlobals.dbMgr;
    }

    public DbMgr getDbMgr() {
        return dbMgr;
    }

    public Session openSession() {
        // Each call opens a new session; the caller owns it and must pass it to closeSession.
        return dbMgr.getSessionFactory().openSession();
    }

    public void closeSession(Session session) {
        session.close();
    }
}
