/*
 * Keeps the actionable log entries (GlamActionable) for locks, keys, keyholders and SRM
 * stakeholders. Event methods add an UNACKNOWLEDGED entry for a subject and action type, check
 * methods mark matching entries clearable, and acknowledge marks entries acknowledged. An entry is
 * deleted once it is both acknowledged and clearable, whichever of the two steps comes second, so
 * operator acknowledgement and the check calls together retire it. Many operations come in two
 * forms: one opens its own session and transaction, commits, rolls back on HibernateException and
 * clears and closes the session; the other works in a Session passed in by the caller, who owns
 * the transaction and its commit.
 */
package com.elranix.sog.srmd.dao;

import com.elranix.glam.api.ActionableLog;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamActionable;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

/**
 * Actionable events.
 *
 */
public class ActionLogDao extends Dao<GlamActionable> {

  /**
   * Shared by every method; debug messages sit behind isDebugEnabled checks so the concatenated
   * strings are only built when debug logging is on.
   */
  private static final Logger logger = Logger.getLogger(ActionLogDao.class);

  /**
   * Removes all action logs from an access point.
   *
   * @param ap the access point
   * @throws HibernateException
   */
  public void deleteLockActionLogs(GlamAccessPoint ap) {
    // Declared outside the try so the catch can roll back and the finally can close whatever
    // session was opened; it stays null if openSession itself throws.
    Session s = null;

    try {
      s = sessionFactory.openSession();
      s.beginTransaction();

      // A null access point still commits an empty transaction rather than failing.
      if (ap != null) {
        // HQL bulk delete of every entry for the access point, whatever its action type, state or
        // clearable flag, skipping the acknowledge and check steps entirely.
        Query q = s.createQuery("DELETE FROM GlamActionable WHERE accessPointId = :accessPointId");
        q.setParameter("accessPointId", ap.getAccessPointId());
        q.executeUpdate();
      }

      s.getTransaction().commit();
    } catch (HibernateException ex) {
      // Rolls back only when a transaction exists and is still active, then rethrows the original
      // HibernateException to the caller.
      if (s != null && s.getTransaction() != null && s
          .getTransaction().isActive()) {
        s.getTransaction().rollback();
      }

      throw ex;
    } finally {
      if (s != null) {
        // Clearing before closing drops any entities still held in the session cache, on success
        // and on failure alike.
        s.clear();
        s.close();
      }
    }
  }

  /**
   * Log an actionable event
   *
   * @param lock the lock
   * @param type the type of action
   * @param clearable indicates if this action is clearable
   * @throws HibernateException
   */
  protected void logLockActionLog(GlamAccessPoint lock, ActionableLog.eActionLogType type,
      boolean clearable, String userId, String accessObjId) {
    Session s = null;

    try {
      s = sessionFactory.openSession();
      s.beginTransaction();

      if (lock != null) {
        // An entry is identified by access point plus action type; when one exists nothing is
        // added or changed, so a repeated report keeps the first entry with its user, access
        // object and clearable flag.
        Criterion crit = Expression.and(Expression.eq("accessPointId", lock.getAccessPointId()),
            Expression.eq("actionType", type));
        GlamActionable check = findBy(GlamActionable.class, crit, s);

        if (check == null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Creating action log for discovered lock.");
          }

          GlamActionable actionLog = new GlamActionable();
          actionLog.setAccessPointId(lock.getAccessPointId());
          actionLog.setActionType(type);
          actionLog.setClearable(clearable);
          actionLog.setUsrId(userId);
          actionLog.setAccessObjectId(accessObjId);
          // New entries start UNACKNOWLEDGED; acknowledge deletes them if they are clearable by
          // then, otherwise a later check call deletes them.
          actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
          Date now = Calendar.getInstance().getTime();
          actionLog.setChangedOn(now);
          // Stored as whole seconds since the epoch in an int, for example 1,700,000,123,456 ms
          // becomes 1,700,000,123.
          actionLog.setTimeActionLogged((int) (now.getTime() / 1000));

          add(actionLog, s);
        } else if (logger.isDebugEnabled()) {
          logger.debug("Actionable log for " + type.toString() + " already exists for this lock.");
        }
      }

      // Commits even when lock is null or the entry already existed, so the transaction is always
      // ended before the session closes.
      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s
          .getTransaction().isActive()) {
        s.getTransaction().rollback();
      }

      throw ex;
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
  }

  /**
   * Log an actionable event
   *
   * @param lock the lock
   * @param type the type of action
   * @param clearable indicates if this action is clearable
   * @throws HibernateException
   */
  protected void logLockActionLog(GlamAccessPoint lock, ActionableLog.eActionLogType type,
      boolean clearable, Session s) throws HibernateException {
    // Works inside the caller's session and transaction and commits nothing; unlike the
    // self-managed overload it sets no user or access object on a new entry, and for an existing
    // entry it brings the clearable flag in line with the argument.
    try {
      if (lock != null) {
        Criterion crit = Expression.and(Expression.eq("accessPointId", lock.getAccessPointId()),
            Expression.eq("actionType", type));
        GlamActionable check = findBy(GlamActionable.class, crit, s);

        if (check == null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Creating action log for discovered lock.");
          }

          GlamActionable actionLog = new GlamActionable();
          actionLog.setAccessPointId(lock.getAccessPointId());
          actionLog.setActionType(type);
          actionLog.setClearable(clearable);
          actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
          Date now = Calendar.getInstance().getTime();
          actionLog.setChangedOn(now);
          actionLog.setTimeActionLogged((int) (now.getTime() / 1000));

          add(actionLog, s);
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug("Actionable log for " + type.toString() + " already exists for this lock.");
          }

          // Only an existing entry whose flag differs is written back, so the flag can move either
          // way, including from clearable back to not clearable.
          if (check.isClearable() != clearable) {
            if (logger.isDebugEnabled()) {
              logger.debug("Resetting clearable flag on this action log.");
            }

            check.setClearable(clearable);
            update(check, s);
          }
        }
      }
    } catch (HibernateException ex) {
      // The exception is passed on unchanged; any rollback is left to whoever owns the session.
      throw ex;
    }
  }

  /**
   * Check if this lock action is now clearable.
   *
   * @param ap the access point
   * @param type the action log type
   * @throws HibernateException
   */
  public void checkLockActionLog(GlamAccessPoint ap, ActionableLog.eActionLogType type) {
    Session s = null;

    try {
      s = sessionFactory.openSession();
      s.beginTransaction();

      if (ap != null) {
        Criterion crit = Expression.and(Expression.eq("accessPointId", ap.getAccessPointId()),
            Expression.eq("actionType", type));
        // Loads every entry for this access point and type, ordered by descending actionId.
        List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0,
            Order.desc("actionId"), crit, s);

        // A null list is skipped; an empty list leaves nothing to do and the transaction still
        // commits.
        if (check != null) {
          int batch = 0;

          for (GlamActionable al : check) {
            // An already acknowledged entry was only waiting for this check, so it is deleted; any
            // other entry becomes clearable so that the next acknowledge deletes it instead of
            // just marking it.
            if (al.getActionState() == ActionableLog.eActionLogState.ACKNOWLEDGED) {
              if (logger.isDebugEnabled()) {
                logger.debug("Action already cleared...being deleted.");
              }

              s.delete(al);
            } else {
              if (logger.isDebugEnabled()) {
                logger.debug("This action log is now clearable.");
              }

              al.setClearable(true);
              s.update(al);
            }

            // With post-increment the flush and clear run after the 1st, 21st, 41st entry and so
            // on (batch values 0, 20, 40), sending pending deletes and updates to the database and
            // emptying the session cache; entries handled after a clear are detached and
            // reattached by the update or delete call.
            if ((batch++ % 20) == 0) {
              s.flush();
              s.clear();
            }
          }
        }
      }

      // Changes made since the last flush are written on commit.
      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s
          .getTransaction().isActive()) {
        s.getTransaction().rollback();
      }

      throw ex;
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
  }

  /**
   * Check if this lock action is now clearable.
   *
   * @param ap the access point
   * @param type the action log type
   * @throws HibernateException
   */
  public void checkLockActionLog(GlamAccessPoint ap, ActionableLog.eActionLogType type, Session s) {
    // Same pass as the self-managed overload but in the caller's session, so its flush and clear
    // also push out and drop any other pending work the caller holds in that session; nothing is
    // committed here.
    try {
      if (ap != null) {
        Criterion crit = Expression.and(Expression.eq("accessPointId", ap.getAccessPointId()),
            Expression.eq("actionType", type));
        List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0,
            Order.desc("actionId"), crit, s);

        if (check != null) {
          int batch = 0;

          for (GlamActionable al : check) {
            if (al.getActionState() == ActionableLog.eActionLogState.ACKNOWLEDGED) {
              if (logger.isDebugEnabled()) {
                logger.debug("Action already cleared...being deleted.");
              }

              s.delete(al);
            } else {
              if (logger.isDebugEnabled()) {
                logger.debug("This action log is now clearable.");
              }

              al.setClearable(true);
              s.update(al);
            }

            if ((batch++ % 20) == 0) {
              s.flush();
              s.clear();
            }
          }
        }
      }
    } catch (HibernateException ex) {
      throw ex;
    }
  }

  /**
   * A semi-static lock has been found outside its zone.
   *
   * @param lock the lock
   * @throws HibernateException
   */
  public void semiStaticLockMoved(GlamAccessPoint lock, String usrId, String accessObjId)
      throws HibernateException {
    // Out-of-zone entries start not clearable, so acknowledging one only marks it until
    // checkSemiStaticLock runs.
    logLockActionLog(lock, ActionableLog.eActionLogType.LOCK_OUT_ZONE, false, usrId, accessObjId);
  }

  /**
   * Marks the out-of-zone action logs for this lock as clearable.
   *
   * @param lock the lock
   * @throws HibernateException
   */
  public void checkSemiStaticLock(GlamAccessPoint lock, String usrId) throws HibernateException {
    // Deletes acknowledged out-of-zone entries for the lock and makes the rest clearable, in a
    // transaction of its own.
    checkLockActionLog(lock, ActionableLog.eActionLogType.LOCK_OUT_ZONE);
  }

  /**
   * Same as the two-argument form but inside the caller's session and transaction; the caller
   * commits.
   */
  public void checkSemiStaticLock(GlamAccessPoint lock, String usrId, Session s)
      throws HibernateException {
    checkLockActionLog(lock, ActionableLog.eActionLogType.LOCK_OUT_ZONE, s);
  }

  /**
   * A lock replacement may have occurred.
   *
   * @param lock the lock
   * @throws HibernateException
   */
  public void possibleLockReplacement(GlamAccessPoint lock, String usrId, String accessObjId)
      throws HibernateException {
    // Logged not clearable; lockReplacementHandled later makes the entry clearable or deletes it
    // if it was already acknowledged.
    logLockActionLog(lock, ActionableLog.eActionLogType.LOCK_REPLACEMENT, false, usrId, accessObjId);
  }

  /**
   * Any lock replacement actions have been manually validated
   *
   * @param lock the lock
   * @throws HibernateException
   */
  public void lockReplacementHandled(GlamAccessPoint lock, String usrId) throws HibernateException {
    checkLockActionLog(lock, ActionableLog.eActionLogType.LOCK_REPLACEMENT);
  }

  /**
   * A lock replacement may have occurred.
   *
   * @param lock the lock
   * @throws HibernateException
   */
  public void possibleLockReplacement(GlamAccessPoint lock, String usrId, Session s)
      throws HibernateException {
    // Goes through the session overload, which records no user or access object and resets an
    // existing entry's clearable flag to false.
    logLockActionLog(lock, ActionableLog.eActionLogType.LOCK_REPLACEMENT, false, s);
  }

  /**
   * Any lock replacement actions have been manually validated
   *
   * @param lock the lock
   * @throws HibernateException
   */
  public void lockReplacementHandled(GlamAccessPoint lock, String usrId, Session s)
      throws HibernateException {
    // Caller's-session form of lockReplacementHandled; flushes inside that session but leaves the
    // commit to the caller.
    checkLockActionLog(lock, ActionableLog.eActionLogType.LOCK_REPLACEMENT, s);
  }
  
  /**
   * Same pattern as possibleLockReplacement for the LATCH_REPLACEMENT type, in a session and
   * transaction of its own.
   */
  public void possibleLatchReplacement(GlamAccessPoint lock, String usrId, String accessObjId)
	      throws HibernateException {
	     logLockActionLog(lock, ActionableLog.eActionLogType.LATCH_REPLACEMENT, false, usrId, accessObjId);
	}
  
  /**
   * Counterpart of possibleLatchReplacement: acknowledged latch replacement entries are deleted
   * and the rest made clearable, then committed.
   */
  public void latchReplacementHandled(GlamAccessPoint lock, String usrId) throws HibernateException {
	    checkLockActionLog(lock, ActionableLog.eActionLogType.LATCH_REPLACEMENT);
  }
  
  /**
   * Caller's-session form; an existing latch replacement entry has its clearable flag reset to
   * false.
   */
  public void possibleLatchReplacement(GlamAccessPoint lock, String usrId, Session s)
	      throws HibernateException {
	     logLockActionLog(lock, ActionableLog.eActionLogType.LATCH_REPLACEMENT, false, s);
  }
	  
  /**
   * Caller's-session form of latchReplacementHandled; the caller commits.
   */
  public void latchReplacementHandled(GlamAccessPoint lock, String usrId, Session s)
	      throws HibernateException {
	     checkLockActionLog(lock, ActionableLog.eActionLogType.LATCH_REPLACEMENT, s);
  }

  /**
   * Lock found in unsafe position.
   *
   * @param ap the access point
   * @throws HibernateException
   */
  public void unsafeLockAction(GlamAccessPoint ap, String usrId, String accessObjId)
      throws HibernateException {
    // Unsafe lock entries start not clearable; clearUnsafeLockAction is the method that retires
    // them.
    logLockActionLog(ap, ActionableLog.eActionLogType.UNSAFE_LOCK, false, usrId, accessObjId);
  }

  /**
   * An unsafe lock move has been cleared.
   *
   * @param ap the access point
   * @throws HibernateException
   */
  public void clearUnsafeLockAction(GlamAccessPoint ap) throws HibernateException {
    Session s = null;

    try {
      s = sessionFactory.openSession();
      s.beginTransaction();

      if (ap != null) {
        // Same acknowledged-delete, otherwise-clearable pass as checkLockActionLog, fixed to
        // UNSAFE_LOCK and kept in this method's transaction so it commits together with the unsafe
        // point delete below.
        Criterion crit = Expression.and(Expression.eq("accessPointId", ap.getAccessPointId()),
            Expression.eq("actionType", ActionableLog.eActionLogType.UNSAFE_LOCK));
        List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0,
            Order.desc("actionId"), crit, s);

        if (check != null) {
          int batch = 0;

          for (GlamActionable al : check) {
            if (al.getActionState() == ActionableLog.eActionLogState.ACKNOWLEDGED) {
              if (logger.isDebugEnabled()) {
                logger.debug("Action already cleared...being deleted.");
              }

              s.delete(al);
            } else {
              if (logger.isDebugEnabled()) {
                logger.debug("This action log is now clearable.");
              }

              al.setClearable(true);
              s.update(al);
            }

            // Flushes and clears after the 1st, 21st, 41st entry, as in checkLockActionLog.
            if ((batch++ % 20) == 0) {
              s.flush();
              s.clear();
            }
          }
        }

        // Removes the unsafe point rows for this access point by HQL bulk delete in the same
        // transaction, so a failure here also rolls back the action log changes; it runs whenever
        // ap is non-null, even if no UNSAFE_LOCK entries were found.
        Query q = s
            .createQuery("DELETE FROM GlamObjholderUnsafePoint WHERE glamObjholderUnsafePointPK"
                + ".hupAccesPointId = :accessPointId");
        q.setParameter("accessPointId", ap.getAccessPointId());
        q.executeUpdate();
      }

      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s
          .getTransaction().isActive()) {
        s.getTransaction().rollback();
      }

      throw ex;
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
  }

  /**
   * A lock has been discovered. Log the event.
   *
   * @param ap the access point
   * @throws HibernateException
   */
  public void lockDiscovered(GlamAccessPoint ap, String usrId, String accessObjId)
      throws HibernateException {
    // Discovered lock entries start not clearable and stay so until lockValidated runs.
    logLockActionLog(ap, ActionableLog.eActionLogType.DISCOVERED_LOCK, false, usrId, accessObjId);
  }

  /**
   * A manual inspection of a discovered lock has occurred. This is should be all actions necessary
   * to validate the discovered lock.
   *
   * @param ap the access point
   * @throws HibernateException
   */
  public void lockValidated(GlamAccessPoint ap, String usrId) throws HibernateException {
    // Validation deletes discovered lock entries already acknowledged and makes the others
    // clearable.
    checkLockActionLog(ap, ActionableLog.eActionLogType.DISCOVERED_LOCK);
  }

  /**
   * A key has been discovered. Log the event.
   *
   * @param key the key
   * @throws HibernateException
   */
  public void keyDiscovered(GlamAccessObjectKey key, String usrId) throws HibernateException {
    Session s = null;

    try {
      s = sessionFactory.openSession();
      s.beginTransaction();

      if (key != null) {
        // Key entries are matched by access object id and DISCOVERED_KEY rather than by access
        // point, so this method adds no second discovered key entry for the same key.
        Criterion crit = Expression.and(Expression.eq("accessObjectId", key.getAccessObjectId()),
            Expression.eq("actionType", ActionableLog.eActionLogType.DISCOVERED_KEY));

        GlamActionable check = findBy(GlamActionable.class, crit, s);

        if (check == null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Creating action log for discovered key.");
          }

          GlamActionable actionLog = new GlamActionable();
          actionLog.setAccessObjectId(key.getAccessObjectId());
          actionLog.setActionType(ActionableLog.eActionLogType.DISCOVERED_KEY);

          // Clearable only when the key has a non-empty key box number: null or "" gives false,
          // while a value such as "12" gives true and lets the first acknowledge delete the entry
          // straight away.
          if (key.getKeyBoxNo() == null || key.getKeyBoxNo().isEmpty()) {
            actionLog.setClearable(false);
          } else {
            actionLog.setClearable(true);
          }

          actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
          Date now = Calendar.getInstance().getTime();
          actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
          actionLog.setChangedOn(now);
          actionLog.setTimeActionLogged((int) (now.getTime() / 1000));

          add(actionLog, s);
        } else if (logger.isDebugEnabled()) {
          logger.debug("Discovered key action log already exists for this key.");
        }
      }

      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s
          .getTransaction().isActive()) {
        s.getTransaction().rollback();
      }

      throw ex;
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
  }

  /**
   * The key has undergone a change that may affect its clearability.
   *
   * @param key the key
   * @throws HibernateException
   */
  public void keyUpdated(GlamAccessObjectKey key, String usrId) throws HibernateException {
    Session s = null;

    try {
      s = sessionFactory.openSession();
      s.beginTransaction();

      if (key != null) {
        Criterion crit = Expression.and(Expression.eq("accessObjectId", key.getAccessObjectId()),
            Expression.eq("actionType", ActionableLog.eActionLogType.DISCOVERED_KEY));

        // Looks up the DISCOVERED_KEY entry that keyDiscovered creates; when none exists only a
        // warning is logged and the empty transaction commits.
        GlamActionable check = findBy(GlamActionable.class, crit, s);

        if (check == null) {
          // huh? this shouldn't happen.
          logger.warn("No action log found for this lock.");
        } else {
          // An acknowledged entry no longer waits on the key change, so it is deleted.
          if (check.getActionState() == ActionableLog.eActionLogState.ACKNOWLEDGED) {
            if (logger.isDebugEnabled()) {
              logger.debug("This action is already acknowledeged...removing.");
            }

            s.delete(check);
          } else {
            if (logger.isDebugEnabled()) {
              logger.debug("This action log is now clearable.");
            }

            // The flag only moves from false to true, and only once the key has a non-empty key
            // box number; an already clearable entry or a key without a box number leaves the row
            // untouched, and removing the box number never makes the entry unclearable again.
            if (!check.isClearable() && (
                key.getKeyBoxNo() != null && !key.getKeyBoxNo().isEmpty())) {
              check.setClearable(true);
              s.update(check);
            }
          }
        }
      }

      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s
          .getTransaction().isActive()) {
        s.getTransaction().rollback();
      }

      throw ex;
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
  }

  /**
   * Log the association of this keyholder to a supervisor
   *
   * @param keyholder the keyholder
   * @throws HibernateException
   */
  public void supervisorSchedule(GlamObjholder keyholder, String usrId) throws HibernateException {
    Session s = null;

    try {
      s = sessionFactory.openSession();
      s.beginTransaction();

      if (keyholder != null) {
        // Entries are keyed by the keyholder's own usrId together with PENDING_SCHEDULE, so one
        // keyholder gets at most one such entry from this method.
        Criterion crit = Expression.and(Expression.eq("usrId", keyholder.getUsrId()),
            Expression.eq("actionType", ActionableLog.eActionLogType.PENDING_SCHEDULE));

        GlamActionable check = findBy(GlamActionable.class, crit, s);

        if (check == null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Creating action log for discovered key.");
          }

          GlamActionable actionLog = new GlamActionable();
          actionLog.setUsrId(keyholder.getUsrId());
          actionLog.setActionType(ActionableLog.eActionLogType.PENDING_SCHEDULE);
          // Always clearable, so the first acknowledge deletes it outright.
          actionLog.setClearable(true);
          actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
          Date now = Calendar.getInstance().getTime();
          actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
          actionLog.setChangedOn(now);
          actionLog.setTimeActionLogged((int) (now.getTime() / 1000));

          add(actionLog, s);
        } else if (logger.isDebugEnabled()) {
          logger.debug("Discovered key action log already exists for this key.");
        }
      }

      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s
          .getTransaction().isActive()) {
        s.getTransaction().rollback();
      }

      throw ex;
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
  }

  /**
   * Log the association of this keyholder to a supervisor
   *
   * @param keyholder the keyholder
   * @throws HibernateException
   */
  public void supervisorSchedule(GlamObjholder keyholder, String usrId, Session s)
      throws HibernateException {
    // Same lookup and insert as the self-managed form but in the caller's session; the caller
    // commits.
    try {
      if (keyholder != null) {
        Criterion crit = Expression.and(Expression.eq("usrId", keyholder.getUsrId()),
            Expression.eq("actionType", ActionableLog.eActionLogType.PENDING_SCHEDULE));

        GlamActionable check = findBy(GlamActionable.class, crit, s);

        if (check == null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Creating action log for discovered key.");
          }

          GlamActionable actionLog = new GlamActionable();
          actionLog.setUsrId(keyholder.getUsrId());
          actionLog.setActionType(ActionableLog.eActionLogType.PENDING_SCHEDULE);
          
          actionLog.setClearable(true);
          
          actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
          Date now = Calendar.getInstance().getTime();
          actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
          actionLog.setChangedOn(now);
          actionLog.setTimeActionLogged((int) (now.getTime() / 1000));

          add(actionLog, s);
        } else if (logger.isDebugEnabled()) {
          logger.debug("Discovered key action log already exists for this key.");
        }
      }
    } catch (HibernateException ex) {
      throw ex;
    }
  }

  /**
   * Log a pending SRM schedule for this stakeholder.
   *
   * @param sh the stakeholder
   * @throws HibernateException
   */
  public void srmSchedule(GlamSrmStakeholder sh, String usrId, String apId)
      throws HibernateException {
    Session s = null;

    try {
      s = sessionFactory.openSession();
      s.beginTransaction();

      // No existing-entry lookup is made, so every call with a non-null stakeholder adds another
      // PENDING_SRM entry.
      if (sh != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Creating action log for discovered key.");
        }

        GlamActionable actionLog = new GlamActionable();
        // Records stakeholder, user and access point id together; usrId and apId are stored as
        // given, null included.
        actionLog.setStakeholderId(sh.getShId());
        actionLog.setActionType(ActionableLog.eActionLogType.PENDING_SRM);

        actionLog.setUsrId(usrId);
        actionLog.setAccessPointId(apId);

        // Clearable from the start, so a single acknowledge deletes it.
        actionLog.setClearable(true);
        actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
        Date now = Calendar.getInstance().getTime();
        actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
        actionLog.setChangedOn(now);
        actionLog.setTimeActionLogged((int) (now.getTime() / 1000));

        add(actionLog, s);
      }

      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s
          .getTransaction().isActive()) {
        s.getTransaction().rollback();
      }

      throw ex;
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
  }

  /**
   * Log a pending SRM schedule for this stakeholder.
   *
   * @param sh the stakeholder
   * @throws HibernateException
   */
  public void srmSchedule(GlamSrmStakeholder sh, String usrId, String apId, Session s)
      throws HibernateException {

    // Same insert as the self-managed form, inside the caller's session and transaction, without a
    // duplicate check.
    try {
      if (sh != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Creating action log for discovered key.");
        }

        GlamActionable actionLog = new GlamActionable();
        actionLog.setStakeholderId(sh.getShId());
        actionLog.setUsrId(usrId);
        actionLog.setAccessPointId(apId);
        actionLog.setActionType(ActionableLog.eActionLogType.PENDING_SRM);

        actionLog.setClearable(true);
        actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
        Date now = Calendar.getInstance().getTime();
        actionLog.setTimeActionLogged((int) (now.getTime() / 1000));
        actionLog.setChangedOn(now);
        actionLog.setTimeActionLogged((int) (now.getTime() / 1000));

        add(actionLog, s);
      }
    } catch (HibernateException ex) {
      throw ex;
    }
  }

  /**
   * Acknowledge the list of actionable logs.
   *
   * @param logs the log-able events to acknowledge.
   * @return the logs that were successfully acknowledged.
   */
  public ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>> acknowledge(
      List<ActionableLog> logs) {
    // The result carries a success list and an error list that are filled below; a log that is
    // found but not clearable appears in neither.
    ServiceResult<List<ActionableLog>, MultiServiceErrorList<ActionableLog>> result = new ServiceResult<>();
    MultiServiceErrorList<ActionableLog> errors = new MultiServiceErrorList<>();
    List<ActionableLog> success = new ArrayList<>();
    result.setServiceResult(errors);
    result.setResult(success);

    Session s = null;

    try {
      s = sessionFactory.openSession();
      s.beginTransaction();

      int batch = 0;

      // A null logs list throws NullPointerException here; an empty list commits an empty
      // transaction and returns an empty result.
      for (ActionableLog log : logs) {
        if (logger.isDebugEnabled()) {
          logger.debug("Find action log: " + log.getActionId());
        }

        // Each log is matched only by its actionId; its other fields play no part in the lookup.
        GlamActionable glamActionable = findBy(GlamActionable.class,
            Expression.eq("actionId", log.getActionId()), s);

        if (glamActionable != null) {
          // A clearable entry is finished by acknowledgement and deleted, and only this case
          // counts as success; a non-clearable one is kept as ACKNOWLEDGED until a check call
          // deletes it.
          if (glamActionable.isClearable()) {
            s.delete(glamActionable);
            success.add(log);
          } else {
            glamActionable.setActionState(ActionableLog.eActionLogState.ACKNOWLEDGED);
            s.update(glamActionable);

            if (logger.isDebugEnabled()) {
              logger.debug("Action log not clearable yet.");
            }
          }

          // Flushes and clears after the 1st, 21st, 41st found entry; logs that are not found do
          // not advance the counter.
          if ((batch++ % 20) == 0) {
            s.flush();
            s.clear();
          }
        } else {
          // A missing entry does not stop the loop; it records an EntityNotFoundError for that log
          // and moves on.
          MultiServiceError<ActionableLog> error = new MultiServiceError<>(log);
          error.getErrors().add(new EntityNotFoundError("actionlog"));
          errors.getMultiErrors().add(error);
        }
      }

      s.getTransaction().commit();
    } catch (HibernateException ex) {
      // On failure the transaction is rolled back and the exception rethrown, so the partly filled
      // result is never returned.
      logger.error("Acknowledge error: " + ex);
      if (s != null && s.getTransaction() != null && s
          .getTransaction().isActive()) {
        s.getTransaction().rollback();
      }

      ex.printStackTrace();

      throw ex;
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }

    return result;
  }

  /**
   * Log an actionable event
   *
   * @param stakeholder the stakeholder
   * @param type the type of action
   * @param clearable indicates if this action is clearable
   * @throws HibernateException
   */
  protected void logSrmActionLog(GlamSrmStakeholder stakeholder, ActionableLog.eActionLogType type,
      boolean clearable) {
    Session s = null;

    try {
      s = sessionFactory.openSession();
      s.beginTransaction();

      if (stakeholder != null) {
        // Uses a count instead of a fetched entity: one or more existing entries for this
        // stakeholder and type block a new one, and existing entries are left unchanged.
        Criterion crit = Expression.and(Expression.eq("stakeholderId", stakeholder.getShId()),
            Expression.eq("actionType", type));
        // Zero means no entry yet; any positive count takes the debug branch.
        int check = getCount(GlamActionable.class, crit, s);

        if (check == 0) {
          if (logger.isDebugEnabled()) {
            logger.debug("Creating action log for stakeholder.");
          }

          GlamActionable actionLog = new GlamActionable();
          actionLog.setStakeholderId(stakeholder.getShId());
          actionLog.setActionType(type);
          actionLog.setClearable(clearable);
          actionLog.setActionState(ActionableLog.eActionLogState.UNACKNOWLEDGED);
          Date now = Calendar.getInstance().getTime();
          actionLog.setChangedOn(now);
          actionLog.setTimeActionLogged((int) (now.getTime() / 1000));

          add(actionLog, s);
        } else if (logger.isDebugEnabled()) {
          logger.debug("Actionable log for " + type.toString() + " already exists for this lock.");
        }
      }

      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s
          .getTransaction().isActive()) {
        s.getTransaction().rollback();
      }

      throw ex;
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
  }

  /**
   * Check if this stakeholder action is now clearable.
   *
   * @param stakeholder the stakeholder
   * @param type the action log type
   * @throws HibernateException
   */
  public void checkSrmActionLog(GlamSrmStakeholder stakeholder, ActionableLog.eActionLogType type) {
    Session s = null;

    try {
      s = sessionFactory.openSession();
      s.beginTransaction();

      if (stakeholder != null) {
        // Same pass as checkLockActionLog but matched by stakeholder id, in a session and
        // transaction of its own.
        Criterion crit = Expression.and(Expression.eq("stakeholderId", stakeholder.getShId()),
            Expression.eq("actionType", type));
        List<GlamActionable> check = getList(GlamActionable.class, Integer.MAX_VALUE, 0,
            Order.desc("actionId"), crit, s);

        if (check != null) {
          int batch = 0;

          for (GlamActionable al : check) {
            if (al.getActionState() == ActionableLog.eActionLogState.ACKNOWLEDGED) {
              if (logger.isDebugEnabled()) {
                logger.debug("Action already cleared...being deleted.");
              }

              s.delete(al);
            } else {
              if (logger.isDebugEnabled()) {
                logger.debug("This action log is now clearable.");
              }

              al.setClearable(true);
              s.update(al);
            }

            // Flushes and clears after the 1st, 21st, 41st entry to keep the session cache small
            // on long lists.
            if ((batch++ % 20) == 0) {
              s.flush();
              s.clear();
            }
          }
        }
      }

      s.getTransaction().commit();
    } catch (HibernateException ex) {
      if (s != null && s.getTransaction() != null && s
          .getTransaction().isActive()) {
        s.getTransaction().rollback();
      }

      throw ex;
    } finally {
      if (s != null) {
        s.clear();
        s.close();
      }
    }
  }

  /**
   * Logs SRM_INACTIVE once per stakeholder, not clearable, until clearSrmStakeholderInactive runs.
   */
  public void srmStakeholderInactive(GlamSrmStakeholder sh) {
    logSrmActionLog(sh, ActionableLog.eActionLogType.SRM_INACTIVE, false);
  }

  /**
   * Logs SRM_OFFLINE once per stakeholder, not clearable, until clearSrmStakeholderOffline runs.
   */
  public void srmStakeholderOffline(GlamSrmStakeholder sh) {
    logSrmActionLog(sh, ActionableLog.eActionLogType.SRM_OFFLINE, false);
  }

  /**
   * Deletes acknowledged SRM_INACTIVE entries for the stakeholder and marks the others clearable.
   */
  public void clearSrmStakeholderInactive(GlamSrmStakeholder sh) {
    checkSrmActionLog(sh, ActionableLog.eActionLogType.SRM_INACTIVE);
  }

  /**
   * Deletes acknowledged SRM_OFFLINE entries for the stakeholder and marks the others clearable.
   */
  public void clearSrmStakeholderOffline(GlamSrmStakeholder sh) {
    checkSrmActionLog(sh, ActionableLog.eActionLogType.SRM_OFFLINE);
  }
}
