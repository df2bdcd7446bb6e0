package com.elranix.test;

import java.io.File;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;

/**
 * Session factories for tests on the local MariaDB (system properties test.db.host, test.db.user,
 * test.db.password; default 127.0.0.1:3306 as root without password). Each test class names its
 * own database, which is created when missing; the tables are created when the factory is built
 * and dropped when it is closed.
 */
public final class TestDb {

    /** The Hibernate settings the server and the daemons load. */
    public static final String SETTINGS = "005_elranix/src/main/resources/hibernate-sog-glam.cfg.xml";

    private TestDb() {
    }

    /** JDBC URL of the named test database. */
    public static String url(String database) {
        return "jdbc:mysql://" + System.getProperty("test.db.host", "127.0.0.1:3306") + "/" + database
                + "?createDatabaseIfNotExist=true&useUnicode=true&characterEncoding=UTF-8&useSSL=false";
    }

    public static String user() {
        return System.getProperty("test.db.user", "root");
    }

    public static String password() {
        return System.getProperty("test.db.password", "");
    }

    /**
     * The program's own Hibernate settings (every mapped entity) on the named database, or, when
     * entities are given, only those entities.
     */
    public static SessionFactory open(String database, Class<?>... entities) {
        AnnotationConfiguration cfg = new AnnotationConfiguration();
        if (entities.length == 0) {
            cfg.configure(new File(SETTINGS));
        } else {
            cfg.setProperty("hibernate.connection.driver_class", "com.mysql.jdbc.Driver");
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
            cfg.setProperty("hibernate.connection.isolation", "2");
            for (Class<?> entity : entities) {
                cfg.addAnnotatedClass(entity);
            }
        }
        cfg.setProperty("hibernate.connection.url", url(database));
        cfg.setProperty("hibernate.connection.username", user());
        cfg.setProperty("hibernate.connection.password", password());
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        return cfg.buildSessionFactory();
    }

    /** Empties the tables of the given entities, in the order given. */
    public static void clear(SessionFactory sessionFactory, Class<?>... entities) {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            for (Class<?> entity : entities) {
                s.createQuery("delete from " + entity.getName()).executeUpdate();
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }
}
