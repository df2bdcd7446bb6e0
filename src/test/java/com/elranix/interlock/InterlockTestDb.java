package com.elranix.interlock;

import com.elranix.interlock.dbo.InterlockRequest;
import com.elranix.interlock.dbo.InterlockRequestAccessPoint;
import com.elranix.interlock.dbo.InterlockRequestSchedule;
import com.elranix.interlock.dbo.InterlockSmsIncoming;
import com.elranix.interlock.dbo.InterlockSmsOutgoing;
import com.elranix.interlock.dbo.InterlockSmsStatus;
import com.elranix.interlock.dbo.InterlockSmsSync;
import com.elranix.interlock.dbo.InterlockSystemSettings;
import com.elranix.interlock.dbo.InterlockTicket;
import com.elranix.interlock.dbo.InterlockTicketSchedule;
import com.elranix.interlock.dbo.InterlockUser;
import com.elranix.interlock.dbo.InterlockUserRole;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Session factory over the interlock entities for tests, on the MariaDB named by the system
 * properties interlock.test.db.url / .user / .password (default: database test on 127.0.0.1 as
 * root without password). The tables are created when it is built and dropped when it is closed.
 */
public final class InterlockTestDb {

    /** In an order in which rows can be deleted: rows referring to others come first. */
    private static final Class<?>[] ENTITIES = { InterlockRequestAccessPoint.class, InterlockRequest.class,
            InterlockUserRole.class, InterlockUser.class, InterlockSmsIncoming.class, InterlockSmsOutgoing.class, InterlockSmsStatus.class,
            InterlockSmsSync.class, InterlockTicket.class, InterlockTicketSchedule.class, InterlockRequestSchedule.class,
            InterlockSystemSettings.class };

    private InterlockTestDb() {
    }

    public static SessionFactory open() {
        Configuration cfg = new Configuration();
        for (Class<?> entity : ENTITIES) {
            cfg.addAnnotatedClass(entity);
        }
        cfg.setProperty("hibernate.connection.driver_class", "com.mysql.jdbc.Driver");
        cfg.setProperty("hibernate.connection.url",
                System.getProperty("interlock.test.db.url", "jdbc:mysql://127.0.0.1:3306/test?useSSL=false"));
        cfg.setProperty("hibernate.connection.username", System.getProperty("interlock.test.db.user", "root"));
        cfg.setProperty("hibernate.connection.password", System.getProperty("interlock.test.db.password", ""));
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        return cfg.buildSessionFactory();
    }

    /**
     * Empties every interlock table.
     */
    public static void clear(SessionFactory sessionFactory) {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            for (Class<?> entity : ENTITIES) {
                s.createQuery("delete from " + entity.getSimpleName()).executeUpdate();
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }
}
