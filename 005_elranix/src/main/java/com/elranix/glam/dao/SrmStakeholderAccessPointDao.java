/*
 * Stores and maintains the links between SRM stakeholders and access points (locks), and the lock
 * rows themselves when a lock is shared or transferred. The two sharing methods run one
 * transaction each. They match the incoming DLock against stored locks by RF tag, then by serial
 * number, and then update, rename or create the lock row. The add path then writes the stakeholder
 * mapping plus tag, domain and action-log rows. The transfer path removes the lock's existing
 * stakeholder mappings. The replacement methods swap a lock's serial or RF id for its pending
 * replacement value. The history wrappers pair each write with a history row in the same session.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.converter.ConvertDLock;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamDomainAccessPoint;
import com.elranix.glam.dbo.GlamDomainAccessPointPK;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.glam.dbo.GlamHistoryStakeholderAccessPoint;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPointPK;
import com.elranix.glam.dbo.GlamTagAccessPoint;
import com.elranix.glam.dbo.GlamTagAccessPointPK;
import com.elranix.krest.dao.Dao;

import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

/**
 * Relies on helpers inherited from Dao (getList, getCount, findBy, add, update, delete and the
 * sessionFactory field). Every public method without a Session parameter opens, commits and closes
 * its own session. The overloads that take a Session join the caller's transaction and leave
 * commit and close to the caller.
 */
public class SrmStakeholderAccessPointDao extends Dao<GlamSrmStakeholderAccessPoint> {

    private static final Logger logger = Logger.getLogger(SrmStakeholderAccessPointDao.class);

    /**
     * Returns every mapping for the given lock id, newest first by creation date.
     * Integer.MAX_VALUE as the limit with offset 0 asks getList for all matches in one page.
     */
    public List<GlamSrmStakeholderAccessPoint> findLockOwner(String lockId) {
        return getList(GlamSrmStakeholderAccessPoint.class,
                Integer.MAX_VALUE, 0,
                Order.desc("glamSrmShDateCreated"),
                Expression.eq("glamSrmStakeholderAccessPointPK.glamAccessPointAccessPointId", lockId));
    }

    /**
     * Same query as the overload above, but it runs inside the caller's session so it sees that
     * transaction's uncommitted changes. transferSharedLockFromStakeholder relies on this.
     */
    public List<GlamSrmStakeholderAccessPoint> findLockOwner(String lockId, Session s) {
        return getList(GlamSrmStakeholderAccessPoint.class,
                Integer.MAX_VALUE, 0,
                Order.desc("glamSrmShDateCreated"),
                Expression.eq("glamSrmStakeholderAccessPointPK.glamAccessPointAccessPointId", lockId),
                s);
    }

    /**
     * Counts mappings whose key holds this stakeholder id, using the same criterion as
     * findStakeholderLocks. A caller can size pages from it: a count of 45 with a limit of 20
     * gives offsets 0, 20 and 40.
     */
    public int countStakeholderLocks(String shId, Session s) {
        return getCount(
                GlamSrmStakeholderAccessPoint.class,
                Expression.eq("glamSrmStakeholderAccessPointPK.glamSrmShId", shId),
                s
        );
    }

    /**
     * Pages through one stakeholder's mappings. The order is descending by lock id, so successive
     * offsets walk a stable sequence rather than an arbitrary one.
     */
    public List<GlamSrmStakeholderAccessPoint> findStakeholderLocks(String shId, int limit, int offset) {
        return getList(GlamSrmStakeholderAccessPoint.class,
                limit, offset,
                Order.desc("glamSrmStakeholderAccessPointPK.glamAccessPointAccessPointId"),
                Expression.eq("glamSrmStakeholderAccessPointPK.glamSrmShId", shId));
    }

    /**
     * Session-bound variant of the paged stakeholder query. It sees rows written earlier in the
     * caller's transaction.
     */
    public List<GlamSrmStakeholderAccessPoint> findStakeholderLocks(String shId, int limit, int offset, Session s) {
        return getList(GlamSrmStakeholderAccessPoint.class,
                limit, offset,
                Order.desc("glamSrmStakeholderAccessPointPK.glamAccessPointAccessPointId"),
                Expression.eq("glamSrmStakeholderAccessPointPK.glamSrmShId", shId),
                s);
    }

    /**
     * Looks a mapping up by both halves of its composite key, combined with AND. Both getters of
     * pk are read, so pk itself must not be null.
     */
    public GlamSrmStakeholderAccessPoint findByPK(GlamSrmStakeholderAccessPointPK pk) {
        Criterion c = Expression.conjunction().
                add(Expression.eq("glamSrmStakeholderAccessPointPK.glamSrmShId", pk.getGlamSrmShId())).
                add(Expression.eq("glamSrmStakeholderAccessPointPK.glamAccessPointAccessPointId", pk.getGlamAccessPointAccessPointId()));

        return findBy(GlamSrmStakeholderAccessPoint.class, c);
    }

    /**
     * Re-homes a lock row so that it carries the incoming lock id with share status NONE, then
     * removes all stakeholder mappings of that lock. It returns false only when the lock id is
     * null or empty. Otherwise it either commits and returns true or rethrows the Hibernate
     * exception after rolling back.
     */
    public boolean transferSharedLockFromStakeholder(DLock lock, GlamSrmStakeholder sh, String lastChangedBy) {
        boolean success = false;

        if (logger.isDebugEnabled()) {
            logger.debug("Sharing lock with stakeholder");
        }
        Session s = null;
        try {
            // This return happens inside the try before any session is opened, so s is still null
            // and the finally block has nothing to close.
            if (lock.getLockId() == null || lock.getLockId().isEmpty()) {
                return success;
            }
            String lockId = lock.getLockId();
            // A fresh session is opened here rather than joining a caller's one, so all the lock
            // and mapping changes below commit or roll back together.
            s = sessionFactory.openSession();
            s.beginTransaction();

            // Lock checks
            {
                LockDao daoLock = new LockDao();
                // The first match is by RF tag. A stored lock with the same tag is treated as the
                // same physical lock, even if its id or serial differ.
                GlamAccessPoint checkLockRf = daoLock.findLockByRfTag(lock.getLockTagId(), s);
                boolean addLock = true;

                if (checkLockRf != null) {
                    // The tag matches but the stored id differs. The stored row is reused and
                    // renamed to the incoming id below. For example, stored id "A" with tag 77 and
                    // incoming id "B" with tag 77 end with the row, and its log rows, under "B".
                    if (!(checkLockRf.getAccessPointId().equals(lock.getLockId()))) {
                        // The serial number must also follow the incoming lock. Any other row
                        // already holding the incoming serial is removed first, so the renamed row
                        // does not share its serial with a second lock.
                        if (checkLockRf.getAccessPointSerialNo() != lock.getLockSerialNo()) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Lock serial mismatch, need to check for another lock with this serial.");
                            }
                            GlamAccessPoint checkSerial = daoLock.findLockByLockSerial(lock.getLockSerialNo(), s);
                            if (checkSerial != null) {
                                // Another lock with the same serial exists, delete it
                                if (logger.isInfoEnabled()) {
                                    logger.info("Deleting lock with a matching serial number to the one that is being shared.");
                                }

                                // The competing row is removed through LockDao's history-writing
                                // delete within this same transaction, so a later failure also
                                // undoes this deletion.
                                daoLock.deleteWithHistory(s, checkSerial, lastChangedBy);
                            }
                            // The new serial is set only after the competing row has been removed.
                            checkLockRf.setAccessPointSerialNo(lock.getLockSerialNo());
                        }

                        if (logger.isInfoEnabled()) {
                            logger.info("Deleting lock with a matching RF id to the one that is being shared.");
                        }

                        // Copies the DLock's values onto the stored row. The next lines then force
                        // the row out of the deleted state, set share status NONE, and copy
                        // commission and lock state from the incoming lock.
                        ConvertDLock conv = new ConvertDLock();
                        conv.updateDBOIntance(
                                lock,
                                checkLockRf);
                        checkLockRf.setIsDeleted(false);
                        checkLockRf.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.NONE);
                        checkLockRf.setAccessPointComStatus(lock.getLockCommissionState());
                        checkLockRf.setAccessPointStatus(lock.getLockState());

                        daoLock.updateWithHistory(s, checkLockRf, lastChangedBy);
                        // Make update access point ID possible
                        s.flush();
                        // flush pushes the pending update and its history row to the database
                        // before the bulk HQL statements run, because those statements bypass the
                        // session cache. clear then detaches every entity so the cached instance,
                        // still under the old id, is not flushed again after the rename.
                        s.clear();

                        // Replace the lock ID for other tables
                        {
                            // The rename is a bulk HQL update keyed on the old id, which is still
                            // readable from the detached checkLockRf. The access point table is
                            // renamed first, then the log table.
                            Query qUpdateAP = s.createQuery("UPDATE GlamAccessPoint set accessPointId = :newAccessPointId WHERE accessPointId = :accessPointId");
                            qUpdateAP.setString("newAccessPointId", lock.getLockId());
                            qUpdateAP.setString("accessPointId", checkLockRf.getAccessPointId());
                            logger.info("Executing HQL...");
                            qUpdateAP.executeUpdate();

                            // Moves every access point log row from the old id to the new one, so
                            // the lock's event history follows it to its new id.
                            Query qUpdateLogs = s.createQuery("UPDATE GlamAccessPointLog set accessPointId = :newAccessPointId WHERE accessPointId = :accessPointId");
                            qUpdateLogs.setString("newAccessPointId", lock.getLockId());
                            qUpdateLogs.setString("accessPointId", checkLockRf.getAccessPointId());
                            logger.info("Executing HQL...");
                            qUpdateLogs.executeUpdate();
                            logger.info("Done HQL.");
                        }

                        addLock = false;
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Previous shared lock found, resetting...");
                        }
                        // Same id and same tag means this lock was stored before. It is reset in
                        // place with the incoming values and its history is recorded, with no
                        // rename needed.
                        ConvertDLock conv = new ConvertDLock();
                        conv.updateDBOIntance(
                                lock,
                                checkLockRf);
                        checkLockRf.setIsDeleted(false);
                        checkLockRf.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.NONE);
                        checkLockRf.setAccessPointComStatus(lock.getLockCommissionState());
                        checkLockRf.setAccessPointStatus(lock.getLockState());
                        daoLock.updateWithHistory(s, checkLockRf, lastChangedBy);
                    }
                } else {
                    // Make sure of no lock serial mismatch, need to check for another lock with this serial.
                    if (logger.isInfoEnabled()) {
                        logger.info("Make sure of no lock serial mismatch, need to check for another lock with this serial.");
                    }
                    // No row has this RF tag, so a match by serial number is tried next. It
                    // handles a lock whose tag has changed while its serial stayed the same.
                    GlamAccessPoint checkSerial = daoLock.findLockByLockSerial(lock.getLockSerialNo(), s);
                    if (checkSerial != null) {
                        // The incoming tag is written onto the serial match before either branch,
                        // so both the rename path and the reset path store the new tag.
                        checkSerial.setAccessPointRfId(lock.getLockTagId());
                        // The serial matches but the id differs. The row is updated, flushed,
                        // cleared and renamed to the incoming id exactly as in the RF-tag case
                        // above.
                        if (!(checkSerial.getAccessPointId().equals(lock.getLockId()))) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Deleting lock with a matching RF id to the one that is being shared.");
                            }

                            ConvertDLock conv = new ConvertDLock();
                            conv.updateDBOIntance(
                                    lock,
                                    checkSerial);
                            checkSerial.setIsDeleted(false);
                            checkSerial.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.NONE);
                            checkSerial.setAccessPointComStatus(lock.getLockCommissionState());
                            checkSerial.setAccessPointStatus(lock.getLockState());

                            daoLock.updateWithHistory(s, checkSerial, lastChangedBy);
                            // Make update access point ID possible
                            s.flush();
                            s.clear();

                            // Replace the lock ID for other tables
                            {
                                Query qUpdateAP = s.createQuery("UPDATE GlamAccessPoint set accessPointId = :newAccessPointId WHERE accessPointId = :accessPointId");
                                qUpdateAP.setString("newAccessPointId", lock.getLockId());
                                qUpdateAP.setString("accessPointId", checkSerial.getAccessPointId());
                                logger.info("Executing HQL...");
                                qUpdateAP.executeUpdate();

                                Query qUpdateLogs = s.createQuery("UPDATE GlamAccessPointLog set accessPointId = :newAccessPointId WHERE accessPointId = :accessPointId");
                                qUpdateLogs.setString("newAccessPointId", lock.getLockId());
                                qUpdateLogs.setString("accessPointId", checkSerial.getAccessPointId());
                                logger.info("Executing HQL...");
                                qUpdateLogs.executeUpdate();
                                logger.info("Done HQL.");
                            }

                            addLock = false;
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Previous shared lock found, resetting...");
                            }
                            ConvertDLock conv = new ConvertDLock();
                            conv.updateDBOIntance(
                                    lock,
                                    checkSerial);
                            checkSerial.setIsDeleted(false);
                            checkSerial.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.NONE);
                            checkSerial.setAccessPointComStatus(lock.getLockCommissionState());
                            checkSerial.setAccessPointStatus(lock.getLockState());
                            daoLock.updateWithHistory(s, checkSerial, lastChangedBy);
                        }
                    } else {
                        // Create a new one
                        ConvertDLock conv = new ConvertDLock();
                        // Neither the tag nor the serial is known, so a new row is built from the
                        // DLock. It is stored under lockId through addWithIdHistory, which also
                        // records its history.
                        GlamAccessPoint accessPoint = conv.toDBO(lock);
                        accessPoint.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.NONE);

                        if (logger.isDebugEnabled()) {
                            logger.debug("Adding shared lock now...");
                        }
                        daoLock.addWithIdHistory(s, accessPoint, lockId, lastChangedBy);
                    }
                }
            }

            GlamSrmStakeholderAccessPointPK pk = new GlamSrmStakeholderAccessPointPK(sh.getShId(), lockId);
            // Remove all previous stakeholder mappings of this lock
            SrmStakeholderAccessPointDao daoShAp = new SrmStakeholderAccessPointDao();
            // Looks up the lock's current owners inside this session, so the search sees the lock
            // changes made above.
            List<GlamSrmStakeholderAccessPoint> shareAp2 = daoShAp.findLockOwner(lockId, s);
            if ((shareAp2 != null) && (!shareAp2.isEmpty())) {
                for (GlamSrmStakeholderAccessPoint ap : shareAp2) {
                    // Each mapping is deleted together with a history row. An empty or null result
                    // simply skips the loop.
                    daoShAp.deleteWithHistory(s, ap, lastChangedBy);
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Indicating shared lock to this system...");
            }

            // Commit happens only after both the lock handling and the mapping removal have
            // succeeded, and success becomes true only after that.
            s.getTransaction().commit();
            if (logger.isDebugEnabled()) {
                logger.debug("Added shared lock successfully.");
            }
            success = true;
        } catch (NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when sharing lock with stakeholder : " + ex);
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return success;
    }

    /**
     * Imports a lock shared by a stakeholder. It follows the same tag-then-serial matching as
     * transferSharedLockFromStakeholder, but marks the lock SHARED_BY and also copies the lock
     * type. It then creates the stakeholder mapping with date and policy, the optional tag and
     * domain links, and an action-log entry, all in one transaction. The return values are the
     * same: false only for an empty id, true after commit, otherwise a rethrown exception.
     */
    public boolean addSharedLockFromStakeholder(DLock lock, GlamSrmStakeholder sh, String lastChangedBy) {
        boolean success = false;

        if (logger.isDebugEnabled()) {
            logger.debug("Sharing lock with stakeholder");
        }
        Session s = null;
        try {
            if (lock.getLockId() == null || lock.getLockId().isEmpty()) {
                return success;
            }
            String lockId = lock.getLockId();
            s = sessionFactory.openSession();
            s.beginTransaction();

            // LockDao is created outside the block because its session factory is reused for the
            // mapping DAO further down.
            LockDao daoLock = new LockDao();
            // Lock checks
            {
                GlamAccessPoint checkLockRf = daoLock.findLockByRfTag(lock.getLockTagId(), s);
                boolean addLock = true;

                if (checkLockRf != null) {
                    if (!(checkLockRf.getAccessPointId().equals(lock.getLockId()))) {
                        if (checkLockRf.getAccessPointSerialNo() != lock.getLockSerialNo()) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Lock serial mismatch, need to check for another lock with this serial.");
                            }
                            GlamAccessPoint checkSerial = daoLock.findLockByLockSerial(lock.getLockSerialNo(), s);
                            if (checkSerial != null) {
                                // Another lock with the same serial exists, delete it
                                if (logger.isInfoEnabled()) {
                                    logger.info("Deleting lock with a matching serial number to the one that is being shared.");
                                }

                                // Unlike the transfer path, the competing row is deleted with
                                // LockDao.delete, and its history row is built and added by hand
                                // right after.
                                daoLock.delete(checkSerial, s);

                                DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                                // The history record is built from the deleted entity's in-memory
                                // state, so it carries the values the row had when it was removed.
                                GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(checkSerial, null);
                                hisAp.setHisAction("DELETED");
                                daoHisAp.add(hisAp, s);

                            }
                            checkLockRf.setAccessPointSerialNo(lock.getLockSerialNo());
                        }

                        if (logger.isInfoEnabled()) {
                            logger.info("Deleting lock with a matching RF id to the one that is being shared.");
                        }

                        ConvertDLock conv = new ConvertDLock();
                        // The type is set before updateDBOIntance, so whatever the converter then
                        // copies from the DLock is applied on top of it.
                        checkLockRf.setAccessPointType(lock.getType());
                        conv.updateDBOIntance(
                                lock,
                                checkLockRf);
                        checkLockRf.setIsDeleted(false);
                        checkLockRf.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.SHARED_BY);
                        checkLockRf.setAccessPointComStatus(lock.getLockCommissionState());
                        checkLockRf.setAccessPointStatus(lock.getLockState());

                        daoLock.updateWithHistory(s, checkLockRf, lastChangedBy);
                        // Make update access point ID possible
                        s.flush();
                        s.clear();

                        // Replace the lock ID for other tables
                        {
                            Query qUpdateAP = s.createQuery("UPDATE GlamAccessPoint set accessPointId = :newAccessPointId WHERE accessPointId = :accessPointId");
                            qUpdateAP.setString("newAccessPointId", lock.getLockId());
                            qUpdateAP.setString("accessPointId", checkLockRf.getAccessPointId());
                            logger.info("Executing HQL...");
                            qUpdateAP.executeUpdate();

                            Query qUpdateLogs = s.createQuery("UPDATE GlamAccessPointLog set accessPointId = :newAccessPointId WHERE accessPointId = :accessPointId");
                            qUpdateLogs.setString("newAccessPointId", lock.getLockId());
                            qUpdateLogs.setString("accessPointId", checkLockRf.getAccessPointId());
                            logger.info("Executing HQL...");
                            qUpdateLogs.executeUpdate();
                            logger.info("Done HQL.");
                        }

                        addLock = false;
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Previous shared lock found, resetting...");
                        }
                        ConvertDLock conv = new ConvertDLock();
                        checkLockRf.setAccessPointType(lock.getType());
                        conv.updateDBOIntance(
                                lock,
                                checkLockRf);
                        checkLockRf.setIsDeleted(false);
                        checkLockRf.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.SHARED_BY);
                        // In this reset branch the serial and RF id are copied explicitly as well,
                        // so the stored row ends up matching the incoming lock on both keys.
                        checkLockRf.setAccessPointSerialNo(lock.getLockSerialNo());
                        checkLockRf.setAccessPointRfId(lock.getLockTagId());
                        checkLockRf.setAccessPointComStatus(lock.getLockCommissionState());
                        checkLockRf.setAccessPointStatus(lock.getLockState());

                        daoLock.updateWithHistory(s, checkLockRf, lastChangedBy);
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("Make sure of no lock serial mismatch, need to check for another lock with this serial. " + lock.getLockSerialNo());
                    }
                    GlamAccessPoint checkSerial = daoLock.findLockByLockSerial(lock.getLockSerialNo(), s);
                    if (checkSerial != null) {
                        // Setting the RF id before the id comparison means both branches below
                        // store the incoming tag on the serial match.
                        checkSerial.setAccessPointRfId(lock.getLockTagId());

                        if (!(checkSerial.getAccessPointId().equals(lock.getLockId()))) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Deleting lock with a matching RF id to the one that is being shared.");
                            }

                            ConvertDLock conv = new ConvertDLock();
                            checkSerial.setAccessPointType(lock.getType());
                            conv.updateDBOIntance(
                                    lock,
                                    checkSerial);
                            checkSerial.setIsDeleted(false);
                            checkSerial.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.SHARED_BY);
                            checkSerial.setAccessPointComStatus(lock.getLockCommissionState());
                            checkSerial.setAccessPointStatus(lock.getLockState());

                            daoLock.updateWithHistory(s, checkSerial, lastChangedBy);
                            // Make update access point ID possible
                            s.flush();
                            s.clear();

                            // Replace the lock ID for other tables
                            {
                                Query qUpdateAP = s.createQuery("UPDATE GlamAccessPoint set accessPointId = :newAccessPointId WHERE accessPointId = :accessPointId");
                                qUpdateAP.setString("newAccessPointId", lock.getLockId());
                                qUpdateAP.setString("accessPointId", checkSerial.getAccessPointId());
                                logger.info("Executing HQL...");
                                qUpdateAP.executeUpdate();

                                Query qUpdateLogs = s.createQuery("UPDATE GlamAccessPointLog set accessPointId = :newAccessPointId WHERE accessPointId = :accessPointId");
                                qUpdateLogs.setString("newAccessPointId", lock.getLockId());
                                qUpdateLogs.setString("accessPointId", checkSerial.getAccessPointId());
                                logger.info("Executing HQL...");
                                qUpdateLogs.executeUpdate();
                                logger.info("Done HQL.");
                            }

                            addLock = false;
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Previous shared lock found, resetting...");
                            }
                            ConvertDLock conv = new ConvertDLock();
                            checkSerial.setAccessPointType(lock.getType());
                            conv.updateDBOIntance(
                                    lock,
                                    checkSerial);
                            checkSerial.setIsDeleted(false);
                            checkSerial.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.SHARED_BY);
                            // Only this branch, where the serial match already has the incoming
                            // id, also sets the safe state to BUSY.
                            checkSerial.setAccessPointSafeStatus(Lock.eLockSafeState.BUSY);
                            checkSerial.setAccessPointComStatus(lock.getLockCommissionState());
                            checkSerial.setAccessPointStatus(lock.getLockState());

                            daoLock.updateWithHistory(s, checkSerial, lastChangedBy);
                        }
                    } else {
                        // Create a new one
                        ConvertDLock conv = new ConvertDLock();
                        // Builds the row for a lock seen for the first time. Serial, RF id, type
                        // and SHARED_BY are set explicitly on top of the converted values.
                        GlamAccessPoint accessPoint = conv.toDBO(lock);
                        accessPoint.setAccessPointType(lock.getType());
                        // Movement alarm settings are copied only for locks of type 1. A null
                        // alarm flag becomes false, so the stored flag is never null on this path.
                        if (lock.getType() == 1) {
                            accessPoint.setApMovementAlarmEnabled(
                                    (lock.getOutZoneAlarmEnabled() == null ? false : lock.getOutZoneAlarmEnabled()));
                            // The radius is copied only when it is present and a real number. A
                            // null or NaN value leaves the converter's radius in place.
                            if (!((lock.getOutZoneRadius() == null) || (Double.isNaN(lock.getOutZoneRadius())))) {
                                accessPoint.setApMovementRadius(lock.getOutZoneRadius());
                            }
                        }
                        accessPoint.setAccessPointSerialNo(lock.getLockSerialNo());
                        accessPoint.setAccessPointRfId(lock.getLockTagId());
                        accessPoint.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.SHARED_BY);

                        if (logger.isDebugEnabled()) {
                            logger.debug("Adding shared lock now...");
                        }
                        daoLock.addWithIdHistory(s, accessPoint, lockId, lastChangedBy);
                    }
                }
            }


            // Map lock to stakeholder
            SrmStakeholderAccessPointDao daoShAp = new SrmStakeholderAccessPointDao();
            // The new DAO instance gets the same session factory as LockDao. Its
            // saveOrUpdateWithHistory call below still uses the explicit session s.
            daoShAp.setSessionFactory(daoLock.getSessionFactory());

            GlamSrmStakeholderAccessPointPK pk = new GlamSrmStakeholderAccessPointPK(sh.getShId(), lockId);
            GlamSrmStakeholderAccessPoint shareAp = new GlamSrmStakeholderAccessPoint(pk);
            // The creation time set here is what findLockOwner sorts on, newest first.
            shareAp.setGlamSrmShDateCreated(Calendar.getInstance().getTime());
            shareAp.setGlamSrmShTransactionPolicy(lock.getPolicy());
            // When the stakeholder has a tag, the lock is linked to the stakeholder's tag id, and
            // TagDao.created supplies a second row that is saved alongside the link.
            if (sh.getStakeholderTag() != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("This lock will be tagged accordingly.");
                }
                GlamTagAccessPointPK pkApTag = new GlamTagAccessPointPK(sh.getStakeholderTagId(), lockId);
                GlamTagAccessPoint apTag = new GlamTagAccessPoint(pkApTag);
                s.saveOrUpdate(apTag);

                TagDao tagDao = new TagDao();
                s.save(tagDao.created(apTag, lastChangedBy));
            }

            // When the stakeholder has a domain, the lock is assigned to it through DomainDao
            // within the same session and under the same user.
            if (sh.getStakeholderDomainId() != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Auto assign lock to domain " + sh.getStakeholderDomainId());
                }
                DomainDao daoDomain = new DomainDao();
                GlamDomainAccessPointPK pkLockDomain = new GlamDomainAccessPointPK(sh.getStakeholderDomainId(), lockId);
                GlamDomainAccessPoint apDomain = new GlamDomainAccessPoint(pkLockDomain);
                daoDomain.saveOrUpdate(s, apDomain, lastChangedBy);
            }

            ActionLogDao daoActionLog = new ActionLogDao();
            // Records a SHARED_LOCK action for this lock and stakeholder within the same
            // transaction, so it is rolled back if anything after it fails.
            daoActionLog.srmSharedLock(s, lockId, sh.getShId(), ActionableLog.eActionLogType.SHARED_LOCK);

            // The mapping is written last. It uses saveOrUpdate plus a history row, so sharing the
            // same lock with the same stakeholder again targets the same composite key.
            daoShAp.saveOrUpdateWithHistory(s, shareAp, lastChangedBy);

            if (logger.isDebugEnabled()) {
                logger.debug("Indicating shared lock to this system...");
            }

            // One commit covers the lock row, tag, domain, action log and mapping writes made
            // above.
            s.getTransaction().commit();
            if (logger.isDebugEnabled()) {
                logger.debug("Added shared lock successfully.");
            }
            success = true;
        } catch (NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when sharing lock with stakeholder : " + ex);
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return success;
    }

    /**
     * Writes a log row for a replacement event, but only when the notification was found. A null
     * notification writes nothing. The row copies the lock's id, replacement serial field and RF
     * id as they are when called.
     */
    private void logReplacementEvent(Session s, GlamNotification glamNotification, GlamAccessPoint glamLock) {
        if (glamNotification != null) {
            EventLogStaticLockDao daoEventLog = new EventLogStaticLockDao();
            GlamAccessPointLog glamLog = new GlamAccessPointLog();
            glamLog.setLogNotificationId(glamNotification);
            glamLog.setAccessPointId(glamLock.getAccessPointId());
            glamLog.setAccessObjectSerialNo(glamLock.getAccessPointReplacementSerialNo());
            // Converts milliseconds to whole seconds since the epoch and truncates to int, which
            // holds values up to 2147483647 seconds.
            int now = (int) (Calendar.getInstance().getTime().getTime() / 1000);
            glamLog.setKeyLogTime(now);
            glamLog.setLockRfId(glamLock.getAccessPointRfId());

            daoEventLog.add(glamLog, s);
        }
    }

    /**
     * Applies a pending serial replacement to a stored lock. It looks the lock up by id, removes
     * any other row already holding the replacement serial, moves the serial over and clears the
     * pending value, then logs the action and the event. It returns true only when a replacement
     * was applied. A missing lock or a null replacement serial gives false, yet the empty
     * transaction is still committed.
     */
    public boolean replaceSharedLockSerial(DLock lock, GlamSrmStakeholder sh) {
        boolean success = false;
        if (logger.isDebugEnabled()) {
            logger.debug("confirmLockReplacement starting...");
        }
        ConverterLock convLock = new ConverterLock();
        ConvertDLock convDLock = new ConvertDLock();

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            LockDao daoLock = new LockDao();
            // The lock is looked up by the incoming id within this session. When it is not found,
            // only an error is logged and nothing is changed.
            GlamAccessPoint glamLock = daoLock.findLockById(lock.getLockId(), s);
            if (glamLock == null) {
                // Failed to find this lock
                logger.error("Unable to indicate possible lock replacement, lock not found.");
            } else {

                boolean notifyStakeholders = false;
                {
                    KeyDao daoKey = new KeyDao();
                    // A null replacement serial means no replacement is pending, so nothing is
                    // changed and success stays false.
                    if (lock.getReplacementSerialNo() != null) {
                        // When the lock serial number on server differs from the replacement serial number
                        // either one of these operations will be performed
                        // 1. Change the lock serial number
                        // 2. If the replacement lock serial number already exists, the first one with the same serial number must be deleted.
                        // 3. Update the lock serial number with the replacement lock serial number.

                        // Check if this lock serial number exists
                        GlamAccessPoint replaceSerialLock = daoLock.findLockByLockSerial(lock.getReplacementSerialNo(), s);
                        if (replaceSerialLock != null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Another lock with this serial exists...handling it.");
                            }
                            // Another lock with same serial number exists
                            if ((replaceSerialLock.getIsDeleted() == null) || (!replaceSerialLock.getIsDeleted())) {
                                // The lock is not marked as deleted
                                logger.warn("Another lock that is using the same lock serial number exists.");
                            }
                            // The other row is removed from the database even when its deleted
                            // flag is set. The warning above is logged only when the flag is null
                            // or false.
                            s.delete(replaceSerialLock);
                            s.flush();
                            // After flush and clear, glamLock is also detached, so its new serial
                            // reaches the database only through the explicit update call below.
                            s.clear();
                            // Record the deletion in history
                            DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                            // History is built from the detached copy of the removed row and is
                            // marked DELETED.
                            GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(replaceSerialLock, null);
                            hisAp.setHisAction("DELETED");
                            daoHisAp.add(hisAp, s);

                            // Replace lock serial number ...
                            glamLock.setAccessPointSerialNo(lock.getReplacementSerialNo());
                            glamLock.setAccessPointReplacementSerialNo(null);
                            // The serial is moved and the pending replacement field is cleared
                            // before the update, so a second call finds no replacement and returns
                            // false.
                            daoLock.update(glamLock, s);

                            ActionLogDao daoActionLog = new ActionLogDao();
                            daoActionLog.lockReplacementHandled(glamLock, null, s);

                            NotificationDao daoNotify = new NotificationDao();
                            // The notification id comes from a LockDao constant. If that
                            // notification is missing, logReplacementEvent skips the event row
                            // without failing.
                            GlamNotification glamNotification = daoNotify.findNotificationById(LockDao.EVENT_KEY_LOCK_REPLACED, s);
                            logReplacementEvent(s, glamNotification, glamLock);

                            notifyStakeholders = true;
                            success = true;
                        } else {
                            // No other row holds the replacement serial, so the lock's serial is
                            // swapped directly with no deletion.
                            if (logger.isDebugEnabled()) {
                                logger.debug("Replacing lock serial now.");
                            }
                            // Replace lock serial number ...
                            glamLock.setAccessPointSerialNo(lock.getReplacementSerialNo());
                            glamLock.setAccessPointReplacementSerialNo(null);
                            daoLock.update(glamLock, s);

                            success = true;

                            ActionLogDao daoActionLog = new ActionLogDao();
                            daoActionLog.lockReplacementHandled(glamLock, null, s);

                            NotificationDao daoNotify = new NotificationDao();
                            GlamNotification glamNotification = daoNotify.findNotificationById(LockDao.EVENT_KEY_LOCK_REPLACED, s);
                            logReplacementEvent(s, glamNotification, glamLock);

                            notifyStakeholders = true;
                        }
                    }
                }
            }
            // The commit runs on every non-exception path, including the not-found and
            // nothing-pending cases.
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            // Rollback is attempted only when the transaction is still active, for example when
            // the commit itself failed part way.
            if ((s != null) && (s.getTransaction() != null) && (s.getTransaction().isActive())) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return success;
    }

    /**
     * Latch counterpart of replaceSharedLockSerial. It works on the RF id and its pending
     * replacement instead of the serial, and logs with the latch action and the latch
     * notification. It returns false when the lock is missing or no replacement RF id is pending,
     * and the transaction is committed in either case.
     */
    public boolean replaceSharedLockLatch(DLock lock, GlamSrmStakeholder sh) {
        boolean success = false;
        if (logger.isDebugEnabled()) {
            logger.debug("replaceSharedLockLatch starting...");
        }
        ConverterLock convLock = new ConverterLock();
        ConvertDLock convDLock = new ConvertDLock();

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            LockDao daoLock = new LockDao();
            GlamAccessPoint glamLock = daoLock.findLockById(lock.getLockId(), s);
            if (glamLock == null) {
                // Failed to find this lock
                logger.error("Unable to indicate possible lock replacement, lock not found.");
            } else {

                boolean notifyStakeholders = false;
                {
                    KeyDao daoKey = new KeyDao();
                    if (lock.getReplacementRfId() != null) {
                        // When the lock latch differs between the lock server side and the mobile side
                        // either one of these operations will be performed
                        // 1. Change the lock latch
                        // 2. If the replacement lock latch already exists, the first one with the same latch must be deleted.
                        // 3. Update the lock latch with the replacement lock latch.

                        // Check if this lock latch exists
                        GlamAccessPoint replaceSerialLock = daoLock.findLockByRfTag(lock.getReplacementRfId().longValue(), s);
                        // The replacement RF id is unboxed with longValue() for the tag lookup. A
                        // row found with that tag is hard-deleted and recorded in history before
                        // this lock takes the tag.
                        if (replaceSerialLock != null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Another lock with this latch exists...handling it.");
                            }
                            // Another lock with same latch exists
                            if ((replaceSerialLock.getIsDeleted() == null) || (!replaceSerialLock.getIsDeleted())) {
                                // The lock is not marked as deleted
                                logger.warn("Another lock that is using the same lock serial number exists.");
                            }
                            // Same delete, flush and clear order as the serial case, which leaves
                            // glamLock detached for the explicit update below.
                            s.delete(replaceSerialLock);
                            s.flush();
                            s.clear();
                            // Record the deletion in history
                            DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                            GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(replaceSerialLock, null);
                            hisAp.setHisAction("DELETED");
                            daoHisAp.add(hisAp, s);

                            // Replace lock latch ...
                            glamLock.setAccessPointRfId(lock.getReplacementRfId());
                            // Clearing the pending replacement RF value stops the same replacement
                            // from being applied twice.
                            glamLock.setAccessPointReplacementRf(null);
                            daoLock.update(glamLock, s);

                            ActionLogDao daoActionLog = new ActionLogDao();
                            daoActionLog.latchReplacementHandled(glamLock, null, s);

                            NotificationDao daoNotify = new NotificationDao();
                            GlamNotification glamNotification = daoNotify.findNotificationById(LockDao.EVENT_KEY_LATCH_REPLACED, s);
                            logReplacementEvent(s, glamNotification, glamLock);

                            notifyStakeholders = true;
                            success = true;
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Replacing lock serial now.");
                            }
                            // Replace lock latch ...
                            glamLock.setAccessPointRfId(lock.getReplacementRfId());
                            glamLock.setAccessPointReplacementRf(null);
                            daoLock.update(glamLock, s);

                            success = true;

                            ActionLogDao daoActionLog = new ActionLogDao();
                            daoActionLog.latchReplacementHandled(glamLock, null, s);

                            NotificationDao daoNotify = new NotificationDao();
                            GlamNotification glamNotification = daoNotify.findNotificationById(LockDao.EVENT_KEY_LATCH_REPLACED, s);
                            logReplacementEvent(s, glamNotification, glamLock);

                            notifyStakeholders = true;
                        }
                    }
                }
            }
            // Commits whether or not a replacement was applied. Only a Hibernate exception leads
            // to rollback.
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            if ((s != null) && (s.getTransaction() != null) && (s.getTransaction().isActive())) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return success;
    }

    /**
     * Standalone variant that opens its own session and transaction around the session-bound
     * overload. It rolls back and rethrows on failure and always closes the session.
     */
    public void addWithHistory(GlamSrmStakeholderAccessPoint dbo, String userId) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            addWithHistory(s, dbo, userId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null)) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Adds the mapping and a created history row through the caller's session. Both are committed
     * or rolled back by the caller's transaction.
     */
    public void addWithHistory(Session s, GlamSrmStakeholderAccessPoint dbo, String userId) throws HibernateException {
        add(dbo, s);
        s.save(GlamHistoryStakeholderAccessPoint.created(dbo, userId));
    }

    /**
     * Standalone wrapper with its own transaction around the session-bound
     * saveOrUpdateWithHistory.
     */
    public void saveOrUpdateWithHistory(GlamSrmStakeholderAccessPoint dbo, String userId) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            saveOrUpdateWithHistory(s, dbo, userId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null)) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * The history row is always produced by the created factory, whichever of insert or update
     * Hibernate chose for the mapping.
     */
    public void saveOrUpdateWithHistory(Session s, GlamSrmStakeholderAccessPoint dbo, String userId) throws HibernateException {
        s.saveOrUpdate(dbo);
        s.save(GlamHistoryStakeholderAccessPoint.created(dbo, userId));
    }

    /**
     * Standalone wrapper with its own transaction around the session-bound update with history.
     */
    public void updateWithHistory(GlamSrmStakeholderAccessPoint dboTag, String userId) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            updateWithHistory(s, dboTag, userId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null)) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Updates the mapping through the inherited update, then saves an updated history row in the
     * same session.
     */
    public void updateWithHistory(Session s, GlamSrmStakeholderAccessPoint dboTag, String userId) throws HibernateException {
        update(dboTag, s);
        s.save(GlamHistoryStakeholderAccessPoint.updated(dboTag, userId));
    }

    /**
     * Standalone wrapper with its own transaction around the session-bound delete with history.
     */
    public void deleteWithHistory(GlamSrmStakeholderAccessPoint dboTag, String userId) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            deleteWithHistory(s, dboTag, userId);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            if ((s != null) && (s.getTransaction() != null)) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    /**
     * Deletes the mapping, then saves a deleted history row built from the same object, so the
     * history keeps the removed key. transferSharedLockFromStakeholder calls this for each
     * existing owner.
     */
    public void deleteWithHistory(Session s, GlamSrmStakeholderAccessPoint dboTag, String userId) throws HibernateException {
        delete(dboTag, s);
        s.save(GlamHistoryStakeholderAccessPoint.deleted(dboTag, userId));
    }
}
