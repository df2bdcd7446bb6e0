package com.elranix.glam.service;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.test.TestServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Session;

/**
 * Rows and calls shared by the tests of the schedule resources (/schedule, /dynamic, /transaction,
 * /supervisor, /access-request, ...): locks, keyholders and keys saved through the server's own
 * session factory, SQL cleanup by id prefix, and JSON and text calls with HTTP Basic.
 */
public final class ScheduleFixtures {

    private ScheduleFixtures() {
    }

    /** Saves the given entities in one transaction of the server's session factory. */
    public static void save(Object... entities) throws Exception {
        Session s = TestServer.sessionFactory().openSession();
        try {
            s.beginTransaction();
            for (Object e : entities) {
                s.save(e);
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /** Updates the given detached entities in one transaction. */
    public static void update(Object... entities) throws Exception {
        Session s = TestServer.sessionFactory().openSession();
        try {
            s.beginTransaction();
            for (Object e : entities) {
                s.update(e);
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /** The system details row, created when missing (as the resources do). */
    public static GlamSystemDetails systemDetails() throws Exception {
        SystemDetailDao dao = new SystemDetailDao();
        dao.setSessionFactory(TestServer.sessionFactory());
        return dao.findFirstAndOnlyCreate();
    }

    /** A commissioned static lock that is not shared. */
    public static GlamAccessPoint lock(String id, String description, long rfId) {
        GlamAccessPoint lock = new GlamAccessPoint(id);
        lock.setAccessPointDescription(description);
        lock.setAccessPointRfId(rfId);
        lock.setAccessPointType(0);
        lock.setAccessPointStatus(Lock.eLockState.CLOSED);
        lock.setAccessPointComStatus(Lock.eLockCommissionState.COMMISSIONED);
        lock.setIsDeleted(false);
        return lock;
    }

    /** An active keyholder of this system. */
    public static GlamObjholder keyholder(String id, String first, String last) {
        GlamObjholder holder = new GlamObjholder(id);
        holder.setUsrUsername(id);
        holder.setUsrFirstname(first);
        holder.setUsrLastname(last);
        holder.setUsrIsActive(true);
        holder.setIsDeleted(false);
        holder.setObjholderIsOwner(true);
        return holder;
    }

    /** A key assigned to the keyholder. */
    public static GlamAccessObjectKey key(String id, int serialNo, String keyholderId) {
        GlamAccessObjectKey key = new GlamAccessObjectKey(id);
        key.setAccessObjSerialNo(serialNo);
        key.setUserId(keyholderId);
        key.setIsDeleted(false);
        key.setAoValidated(true);
        return key;
    }

    /** Runs each SQL statement with the one parameter given (e.g. an id prefix with %). */
    public static void sql(String parameter, String... statements) throws Exception {
        Session s = TestServer.sessionFactory().openSession();
        try {
            s.beginTransaction();
            for (String statement : statements) {
                s.createSQLQuery(statement).setString(0, parameter).executeUpdate();
            }
            s.getTransaction().commit();
        } finally {
            s.close();
        }
    }

    /** Counts the rows of the query, with the one parameter given. */
    public static int count(String query, Object parameter) throws Exception {
        Session s = TestServer.sessionFactory().openSession();
        try {
            s.beginTransaction();
            Number n = (Number) s.createSQLQuery(query).setParameter(0, parameter).uniqueResult();
            return n.intValue();
        } finally {
            s.getTransaction().rollback();
            s.close();
        }
    }

    /** Removes the schedules of the locks whose ids start with the prefix, with their transactions and history. */
    public static void deleteSchedules(String prefix) throws Exception {
        sql(prefix + "%",
                "delete from glam_transaction_schedule_option where access_point_id like ?",
                "delete from glam_transaction_schedule where access_point_id like ?",
                "delete from glam_his_transaction where transaction_id in (select transaction_id from glam_his_transaction_schedule where access_point_id like ?)",
                "delete from glam_transaction where transaction_id in (select transaction_id from glam_his_transaction_schedule where access_point_id like ?)",
                "delete from glam_his_transaction_schedule where access_point_id like ?");
    }

    /** Removes the locks, keys and keyholders whose ids start with the prefix. */
    public static void deleteRows(String prefix) throws Exception {
        sql(prefix + "%",
                "delete from glam_access_object_key where access_object_id like ?",
                "delete from glam_access_object where access_object_id like ?",
                "delete from glam_access_point where access_point_id like ?",
                "delete from glam_objholder where user_id like ?",
                "delete from krf_user where usr_id like ?");
    }

    /** The answer of a JSON call: HTTP status and the body read as a map (null when none). */
    public static final class Reply {
        public final int status;
        public final Map<?, ?> body;

        Reply(int status, Map<?, ?> body) {
            this.status = status;
            this.body = body;
        }

        public Object result() {
            return body.get("result");
        }

        public int resultCode() {
            return ((Number) body.get("resultCode")).intValue();
        }
    }

    /** Calls the server with a JSON body (or none), as the given user (password = user name) or anonymously. */
    public static Reply call(String method, String path, String user, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json");
        if (user != null) {
            String basic = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
            c.setRequestProperty("Authorization", "Basic " + basic);
        }
        ObjectMapper mapper = new ObjectMapper();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream out = c.getOutputStream();
            try {
                mapper.writeValue(out, body);
            } finally {
                out.close();
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        Map<?, ?> map = null;
        if (in != null) {
            try {
                String text = new String(readAll(in), StandardCharsets.UTF_8);
                if (text.trim().startsWith("{")) {
                    map = mapper.readValue(text, Map.class);
                }
            } finally {
                in.close();
            }
        }
        return new Reply(status, map);
    }

    /** A GET as the given user answered with text (e.g. a KML download): status, content disposition and body. */
    public static String[] text(String path, String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
        String basic = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
        c.setRequestProperty("Authorization", "Basic " + basic);
        int status = c.getResponseCode();
        if (status >= 400) {
            return new String[] {String.valueOf(status), null, null};
        }
        InputStream in = c.getInputStream();
        try {
            return new String[] {String.valueOf(status), c.getHeaderField("content-disposition"),
                    new String(readAll(in), StandardCharsets.UTF_8)};
        } finally {
            in.close();
        }
    }

    public static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
