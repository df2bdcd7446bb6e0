package com.elranix.glam.dao;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Session factory over a few glam entities for tests, on the MariaDB named by the system
 * properties glam.test.db.url / .user / .password (default: database test on 127.0.0.1 as root
 * without password). The tables are created when it is built and dropped when it is closed.
 */
public final class GlamTestDb {

    private GlamTestDb() {
    }

    public static SessionFactory open(Class<?>... entities) {
        Configuration cfg = new Configuration();
        for (Class<?> entity : entities) {
            cfg.addAnnotatedClass(entity);
        }
        cfg.setProperty("hibernate.connection.driver_class", "com.mysql.jdbc.Driver");
        cfg.setProperty("hibernate.connection.url",
                System.getProperty("glam.test.db.url", "jdbc:mysql://127.0.0.1:3306/test?useSSL=false"));
        cfg.setProperty("hibernate.connection.username", System.getProperty("glam.test.db.user", "root"));
        cfg.setProperty("hibernate.connection.password", System.getProperty("glam.test.db.password", ""));
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        return cfg.buildSessionFactory();
    }

    /**
     * Empties the tables of the given entities.
     */
    public static void clear(SessionFactory sessionFactory, Class<?>... entities) {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            for (Class<?> entity : entities) {
                s.createQuery("delete from " + entity.getSimpleName()).executeUpdate();
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }
}
