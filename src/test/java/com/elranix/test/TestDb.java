package com.elranix.test;

import java.io.File;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.junit.rules.ExternalResource;

/**
 * Rows of a test database, arranged, read and removed each in a transaction of its own.
 * As a JUnit class rule ({@code @ClassRule public static final TestDb DB = new TestDb("name", …)})
 * it is a test class's own database on the local MariaDB (system properties test.db.host,
 * test.db.user, test.db.password; default 127.0.0.1:3306 as root without password), created when
 * missing, with its tables created before the class's tests and dropped after them;
 * {@link TestServer} offers the same on the web service's database.
 */
public class TestDb extends ExternalResource {

    /** The Hibernate settings the server and the daemons load. */
    public static final String SETTINGS = "005_elranix/src/main/resources/hibernate-sog-glam.cfg.xml";

    /** What a test writes (or checks) in a transaction. */
    public interface Writing {
        void on(Session s) throws Exception;
    }

    /** What a test reads in a transaction. */
    public interface Reading<T> {
        T on(Session s) throws Exception;
    }

    /**
     * A run given a server database of its own (system property test.server.db) names the class
     * databases after it too, so that runs side by side do not meet.
     */
    private static final String RUN = System.getProperty("test.server.db") == null ? "" : "_" + System.getProperty("test.server.db");

    private final String database;
    private final Class<?>[] entities;
    private SessionFactory sessionFactory;

    /**
     * The named database with the program's own Hibernate settings (every mapped entity) or, when
     * entities are given, only those entities, listed in an order in which their rows can be deleted.
     */
    public TestDb(String database, Class<?>... entities) {
        // The entity order is kept as given. clear() deletes in that order.
        this.database = database;
        this.entities = entities;
    }

    /** The rows of a session factory that is open already. */
    TestDb(SessionFactory sessionFactory) {
        // The cast picks the String constructor, which otherwise would be ambiguous with a null
        // argument. The database stays null, and the entities are none.
        this((String) null);
        this.sessionFactory = sessionFactory;
    }

    @Override
    protected void before() {
        // The run's suffix is added to the name given.
        sessionFactory = open(database + RUN, entities);
    }

    @Override
    protected void after() {
        // Null when before() never set a factory.
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    public SessionFactory sessionFactory() {
        return sessionFactory;
    }

    /** JDBC URL of the named test database. */
    public static String url(String database) {
        // createDatabaseIfNotExist makes the database on the first connection. useSSL=false suits
        // the local server.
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
        // With no entities, the settings file is read relative to the working directory. The URL,
        // user and password set below replace the file's.
        if (entities.length == 0) {
            cfg.configure(new File(SETTINGS));
        } else {
            cfg.setProperty("hibernate.connection.driver_class", "com.mysql.jdbc.Driver");
            cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
            cfg.setProperty("hibernate.connection.autocommit", "true");
            for (Class<?> entity : entities) {
                cfg.addAnnotatedClass(entity);
            }
        }
        cfg.setProperty("hibernate.connection.url", url(database));
        cfg.setProperty("hibernate.connection.username", user());
        cfg.setProperty("hibernate.connection.password", password());
        // create-drop: the tables are made when the factory is built and dropped when it is
        // closed, so after() drops them.
        cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
        return cfg.buildSessionFactory();
    }

    /** Empties the tables of the entities the database was made with, in their order. */
    public void clear() {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            for (Class<?> entity : entities) {
                // One bulk HQL delete per entity, in the order given. Bulk deletes do not cascade,
                // so referring rows must be listed first.
                s.createQuery("delete from " + entity.getName()).executeUpdate();
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /** Runs the work in a transaction, committed when it is done. */
    public void write(Writing work) throws Exception {
        // When the work throws, nothing is committed, and the session is still closed.
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            work.on(s);
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /**
     * What the work reads, in a transaction of its own. The transaction is committed, not rolled
     * back: a connection of the pool may still hold work the server left uncommitted, and a
     * rollback would undo that work.
     */
    public <T> T read(Reading<T> work) throws Exception {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            T value = work.on(s);
            s.getTransaction().commit();
            return value;
        } finally {
            s.close();
        }
    }

    /** Saves the rows in one transaction. */
    public void save(Object... rows) {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            for (Object row : rows) {
                s.save(row);
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /** Updates the detached rows in one transaction. */
    public void update(Object... rows) {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            for (Object row : rows) {
                s.update(row);
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /** The stored row of the entity with the id, or null. */
    public <T> T get(Class<T> entity, Serializable id) {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            // A missing row stays null through the cast.
            T row = entity.cast(s.get(entity, id));
            s.getTransaction().commit();
            return row;
        } finally {
            s.close();
        }
    }

    /** Deletes, in one transaction, those rows of the entity with the ids that are stored. */
    public void delete(Class<?> entity, Serializable... ids) {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            for (Serializable id : ids) {
                Object row = s.get(entity, id);
                if (row != null) {
                    s.delete(row);
                    // Flushed per row, so each DELETE runs before the next id is looked up.
                    s.flush();
                }
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /**
     * Deletes, in a transaction of its own, every row the query lists ("from Entity where …", with
     * positional parameters), one by one, so that the tables of subclasses and cascades are handled.
     */
    public void remove(String query, Object... parameters) {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            Query q = s.createQuery(query);
            // HQL positional parameters count from 0 here. JDBC counts from 1 in bind.
            for (int i = 0; i < parameters.length; i++) {
                q.setParameter(i, parameters[i]);
            }
            // A query that lists no rows deletes nothing.
            for (Object row : q.list()) {
                s.delete(row);
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /** Runs the SQL statements in one transaction, each ? of them taking the one parameter given. */
    public void sql(final Object parameter, final String... statements) {
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            // Runs on the session's own JDBC connection, inside the same transaction.
            s.doWork(con -> {
                for (String statement : statements) {
                    try (PreparedStatement st = con.prepareStatement(statement)) {
                        bind(st, statement, parameter);
                        st.executeUpdate();
                    }
                }
            });
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /** The one value the SQL query selects, each ? of it taking the one parameter given; null when no row. */
    public Object value(final String query, final Object parameter) {
        final Object[] value = new Object[1];
        Session s = sessionFactory.openSession();
        try {
            s.beginTransaction();
            s.doWork(con -> {
                try (PreparedStatement st = con.prepareStatement(query)) {
                    bind(st, query, parameter);
                    ResultSet rs = st.executeQuery();
                    // Only the first column of the first row is read. Further rows are ignored.
                    value[0] = rs.next() ? rs.getObject(1) : null;
                }
            });
            s.getTransaction().commit();
            return value[0];
        } finally {
            s.close();
        }
    }

    /** The count the SQL query selects, each ? of it taking the one parameter given. */
    public int count(String query, Object parameter) {
        // The query must select a row. A null value cannot be unboxed.
        return ((Number) value(query, parameter)).intValue();
    }

    private static void bind(PreparedStatement st, String sql, Object parameter) throws java.sql.SQLException {
        // Each ? counts as a mark, so there are as many marks as removing the ? characters
        // shortens the text. For example, "a = ? or b = ?" gives 2, and both take the same
        // parameter.
        int marks = sql.length() - sql.replace("?", "").length();
        for (int i = 1; i <= marks; i++) {
            st.setObject(i, parameter);
        }
    }
}
