package com.elranix.glam.service;

import com.elranix.glam.api.Lock;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamDomainAccessPoint;
import com.elranix.glam.dbo.GlamDomainAccessPointPK;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.test.TestServer;

/**
 * Rows shared by the tests of the schedule resources (/schedule, /dynamic, /transaction,
 * /supervisor, /access-request, ...): locks, keyholders and keys to save through
 * {@link TestServer#save}, a lock in a domain of its own, and their SQL cleanup by id prefix.
 */
public final class ScheduleFixtures {

    /**
     * Holds only static helpers.
     */
    private ScheduleFixtures() {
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
        // The username equals the id, so deleteRows finds the user row through the same prefix.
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

    /** Saves the lock in a new domain of the given name (and in no other). */
    public static void saveInDomain(String domainName, GlamAccessPoint lock) throws Exception {
        // The domain is saved first so its generated id can go into the link key.
        GlamDomain domain = new GlamDomain();
        domain.setDomainName(domainName);
        domain.setIsDeleted(false);
        TestServer.save(domain);
        // The lock and its link are saved together. The link names both ids, so the lock is in
        // this domain only.
        TestServer.save(lock, new GlamDomainAccessPoint(new GlamDomainAccessPointPK(domain.getDomainId(), lock.getAccessPointId())));
    }

    /** Removes the schedules of the locks whose ids start with the prefix, with their transactions and history. */
    public static void deleteSchedules(String prefix) throws Exception {
        // The prefix takes '%' for LIKE; a '_' in it would also match any character. The schedule
        // history is deleted last because the two subqueries before it select through it.
        TestServer.sql(prefix + "%",
                "delete from glam_transaction_schedule_option where access_point_id like ?",
                "delete from glam_transaction_schedule where access_point_id like ?",
                "delete from glam_his_transaction where transaction_id in (select transaction_id from glam_his_transaction_schedule where access_point_id like ?)",
                "delete from glam_transaction where transaction_id in (select transaction_id from glam_his_transaction_schedule where access_point_id like ?)",
                "delete from glam_his_transaction_schedule where access_point_id like ?");
    }

    /** Removes the locks, keys and keyholders whose ids start with the prefix. */
    public static void deleteRows(String prefix) throws Exception {
        // Key rows go before access objects, and keyholders before their users, so dependent rows
        // always go first.
        TestServer.sql(prefix + "%",
                "delete from glam_access_object_key where access_object_id like ?",
                "delete from glam_access_object where access_object_id like ?",
                "delete from glam_access_point where access_point_id like ?",
                "delete from glam_objholder where user_id like ?",
                "delete from krf_user where usr_id like ?");
    }
}
