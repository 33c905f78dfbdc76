/*
 * Builds the daemon's single Hibernate session factory from the configured JDBC URL, with
 * WebAppUser as the only mapped entity.
 */
package z9.db;

import jakarta.persistence.metamodel.Metamodel;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.*;

import z9.om.cred.WebAppUser;

public class DbMgr {
    private final SessionFactory sessionFactory;

    public DbMgr(String jdbcUrl) {
        // With hbm2ddl set to update, building the factory creates or alters the WebAppUser tables
        // to match the entity, so rows can be inserted right after construction.
        sessionFactory = new Configuration().addAnnotatedClass(WebAppUser.class).setProperty(AvailableSettings.JAKARTA_JDBC_URL, jdbcUrl)
                .setProperty(AvailableSettings.HBM2DDL_AUTO, "update").buildSessionFactory();
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public Metamodel getObjectModel() {
        return sessionFactory.getMetamodel();
    }
}
