/*
 * Reads and writes tags and the bindings that tie a tag to an access point, an access-object key,
 * an object holder or a transaction schedule, using Hibernate sessions from the inherited
 * sessionFactory. Each binding change on access points, access objects and object holders saves a
 * history row in the same transaction as the binding; the private from helpers build that row and
 * the created and deleted methods call them. Single-binding methods open a session, check that the
 * tag and the target exist, write inside one transaction and report an eApplyTagLockResult. Batch
 * and tag-maintenance methods come in pairs: the overload without a Session opens one, begins a
 * transaction, calls the overload that takes the Session, then commits or rolls back and closes,
 * while the Session overloads of these pairs neither commit nor close.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.Tagging;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTagAccessObject;
import com.elranix.glam.dbo.GlamTagAccessObjectHistory;
import com.elranix.glam.dbo.GlamTagAccessObjectPK;
import com.elranix.glam.dbo.GlamTagAccessPoint;
import com.elranix.glam.dbo.GlamTagAccessPointHistory;
import com.elranix.glam.dbo.GlamTagAccessPointPK;
import com.elranix.glam.dbo.GlamTagObjectHolder;
import com.elranix.glam.dbo.GlamTagObjectHolderHistory;
import com.elranix.glam.dbo.GlamTagObjectHolderPK;
import com.elranix.glam.dbo.GlamTagSchedule;
import com.elranix.glam.dbo.GlamTagSchedulePK;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.dao.DaoNumericId;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.ServiceErrorList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Inherits sessionFactory and the findBy, add, update, delete and and helpers from DaoNumericId.
 * Every method that opens its own session closes it in a finally block, so early returns and
 * exceptions still release it.
 */
public class TagDao extends DaoNumericId<GlamTag> {

    private static Logger logger = Logger.getLogger(TagDao.class);

    /**
     * Copies the two parts of the access-point binding's composite key, the access point id and
     * the tag id, into a new history row, together with the action text and the user who made the
     * change. The binding is only read, so it may be one that has not been saved yet.
     */
    private GlamTagAccessPointHistory from(GlamTagAccessPoint tagAccessPoint, String userId, String hisAction) {
        GlamTagAccessPointHistory history = new GlamTagAccessPointHistory();
        history.setHisAction(hisAction);
        history.setLastChangedBy(userId);
        history.setAccessPointId(tagAccessPoint.getTagAccessPointId().getAccessPointId());
        history.setTagId(tagAccessPoint.getTagAccessPointId().getTagId());
        return history;
    }

    /**
     * Fixes the action text to CREATED. applyTagLock and the Session overload of applyTagAps call
     * it right after saving the binding, so the history row goes into the same transaction.
     */
    public GlamTagAccessPointHistory created(GlamTagAccessPoint tagAccessPoint, String userId) {
        return from(tagAccessPoint, userId, "CREATED");
    }

    /**
     * Fixes the action text to DELETED. removeTagLock and the Session overload of removeTagFromAps
     * save its result in the same transaction as the delete.
     */
    public GlamTagAccessPointHistory deleted(GlamTagAccessPoint tagAccessPoint, String userId) {
        return from(tagAccessPoint, userId, "DELETED");
    }

    /**
     * Builds the access-object history row the same way as the access-point helper above, taking
     * the access object id and the tag id from the binding's composite key.
     */
    private GlamTagAccessObjectHistory from(GlamTagAccessObject tagAccessObject, String userId, String hisAction) {
        GlamTagAccessObjectHistory history = new GlamTagAccessObjectHistory();
        history.setHisAction(hisAction);
        history.setLastChangedBy(userId);
        history.setAccessObjectId(tagAccessObject.getTagAccessObjectId().getAccessObjectId());
        history.setTagId(tagAccessObject.getTagAccessObjectId().getTagId());
        return history;
    }

    /**
     * CREATED variant for access-object bindings, used by applyTagKey and the Session overload of
     * applyTagAos.
     */
    public GlamTagAccessObjectHistory created(GlamTagAccessObject tagAccessObject, String userId) {
        return from(tagAccessObject, userId, "CREATED");
    }

    /**
     * DELETED variant, used by removeTagKey and the Session overload of removeTagFromAos alongside
     * the delete of the binding.
     */
    public GlamTagAccessObjectHistory deleted(GlamTagAccessObject tagAccessObject, String userId) {
        return from(tagAccessObject, userId, "DELETED");
    }

    /**
     * Object-holder variant: the history row records the tag id and the holder's usrId from the
     * composite key, while userId here is the person who made the change and goes to
     * lastChangedBy.
     */
    private GlamTagObjectHolderHistory from(GlamTagObjectHolder tag, String userId, String hisAction) {
        GlamTagObjectHolderHistory history = new GlamTagObjectHolderHistory();
        history.setHisAction(hisAction);
        history.setLastChangedBy(userId);
        history.setTagId(tag.getTagObjectHolderId().getTagId());
        history.setUsrId(tag.getTagObjectHolderId().getUsrId());
        return history;
    }

    /**
     * Used by applyTagHolder, the Session overload of applyTagHolders and add(Session, ...);
     * callers pass the acting user here, not the holder.
     */
    public GlamTagObjectHolderHistory created(GlamTagObjectHolder tag, String userId) {
        return from(tag, userId, "CREATED");
    }

    /**
     * Used by removeTagHolder and the Session overload of removeTagFromHolders.
     */
    public GlamTagObjectHolderHistory deleted(GlamTagObjectHolder tag, String userId) {
        return from(tag, userId, "DELETED");
    }

    /**
     * Builds an optional filter on tag name and description for the caller to add to a criteria
     * query. Each non-empty argument becomes a LIKE term, and the terms are joined through the
     * inherited and helper, which receives null as its first operand for the first term.
     */
    public Criterion buildTagFilter(String name, String desc) {
        Criterion filter = null;
        if (name != null && !name.isEmpty()) {
            // The user's * wildcard is turned into SQL's %, so a name of door* becomes door% and
            // matches every tag name that starts with door; a pattern without * is matched by LIKE
            // as written.
            name = name.replace('*', '%');
            filter = and(filter, Expression.like("tagName", name));
        }
        if (desc != null && !desc.isEmpty()) {
            desc = desc.replace('*', '%');
            filter = and(filter, Expression.like("tagDescription", desc));
        }
        // Returns null when both arguments are null or empty, so callers have to handle the
        // no-filter case.
        return filter;
    }

    /**
     * Looks a tag up by its numeric tagId through the inherited findBy, without a caller session.
     */
    public GlamTag findById(int id) {
        Criterion crit = Expression.eq("tagId", id);
        return findBy(GlamTag.class, crit);
    }

    /**
     * Same lookup, passing the caller's session to findBy so that it takes part in the caller's
     * unit of work.
     */
    public GlamTag findById(int id, Session s) {
        Criterion crit = Expression.eq("tagId", id);
        return findBy(GlamTag.class, crit, s);
    }

    /**
     * Outcome reported by the single-binding methods: a missing tag is checked first and gives
     * TAG_NOT_FOUND, a missing lock, key, holder or schedule gives ASSIGNEE_OBJECT_NOT_FOUND, and
     * other Hibernate failures give GENERAL_FAILURE.
     */
    public enum eApplyTagLockResult {

        SUCCESS,
        GENERAL_FAILURE,
        TAG_NOT_FOUND,
        ASSIGNEE_OBJECT_NOT_FOUND
    }

    /**
     * Binds a tag to an access point (lock) and records a CREATED history row by userId. Both rows
     * are written in one transaction; if the database reports a constraint violation, the
     * transaction is rolled back and SUCCESS is still returned, because result is never changed on
     * that path.
     */
    public eApplyTagLockResult applyTagLock(int tagId, String lockId, String userId) {
        eApplyTagLockResult result = eApplyTagLockResult.SUCCESS;
        if (logger.isDebugEnabled()) {
            logger.debug("Apply tag to lock...");
        }
        Session s = null;
        GlamAccessPoint lock = null;
        GlamTag tag = null;
        try {
            s = sessionFactory.openSession();
            // uniqueResult returns null for no row and throws NonUniqueResultException, a
            // HibernateException, for more than one, which ends in GENERAL_FAILURE below.
            tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", tagId)).uniqueResult();
            if (tag == null) {
                result = eApplyTagLockResult.TAG_NOT_FOUND;
                return result;
            }
            // The lock is checked only after the tag, so when both are missing the result is
            // TAG_NOT_FOUND.
            lock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).add(Expression.eq("accessPointId", lockId)).uniqueResult();
            if (lock == null) {
                result = eApplyTagLockResult.ASSIGNEE_OBJECT_NOT_FOUND;
                return result;
            }
            // The binding object carries nothing but its composite key of tag id and lock id; the
            // loaded tag and lock serve only as existence checks.
            GlamTagAccessPointPK pk = new GlamTagAccessPointPK(tagId, lockId);
            GlamTagAccessPoint taggedAccessPoint = new GlamTagAccessPoint(pk);
            // The transaction starts only after both lookups, so the early returns above leave no
            // transaction begun.
            s.beginTransaction();
            s.saveOrUpdate(taggedAccessPoint);
            // The history row is saved in the same transaction, so a commit writes both rows and a
            // rollback drops both.
            s.save(created(taggedAccessPoint, userId));
            s.getTransaction().commit();
        } catch (ConstraintViolationException ex) {
            /**
             * Constraint voilated, binding between access object and tag already exists. Exit gracefully.
             */
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result = eApplyTagLockResult.GENERAL_FAILURE;
            return result;
        } finally {
            // The finally block also runs on the early returns, so the session is closed on every
            // path once it was opened.
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Removes the tag-to-lock binding and saves a DELETED history row by userId, with the same
     * lookups, result codes and exception handling as applyTagLock.
     */
    public eApplyTagLockResult removeTagLock(int tagId, String lockId, String userId) {
        eApplyTagLockResult result = eApplyTagLockResult.SUCCESS;
        if (logger.isDebugEnabled()) {
            logger.debug("Remove tag from lock...");
        }
        Session s = null;
        GlamAccessPoint lock = null;
        GlamTag tag = null;
        try {
            s = sessionFactory.openSession();
            tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", tagId)).uniqueResult();
            if (tag == null) {
                result = eApplyTagLockResult.TAG_NOT_FOUND;
                return result;
            }
            lock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).add(Expression.eq("accessPointId", lockId)).uniqueResult();
            if (lock == null) {
                result = eApplyTagLockResult.ASSIGNEE_OBJECT_NOT_FOUND;
                return result;
            }
            GlamTagAccessPointPK pk = new GlamTagAccessPointPK(tagId, lockId);
            // A new object holding only the composite key is enough for delete, which targets the
            // row by that key.
            GlamTagAccessPoint taggedAccessPoint = new GlamTagAccessPoint(pk);
            s.beginTransaction();
            s.delete(taggedAccessPoint);
            s.save(deleted(taggedAccessPoint, userId));
            s.getTransaction().commit();
        } catch (ConstraintViolationException ex) {
            // A constraint violation during the delete is rolled back without logging and is still
            // reported as SUCCESS, since result was not changed.
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result = eApplyTagLockResult.GENERAL_FAILURE;
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Binds a tag to an access-object key with a CREATED history row. Same flow as applyTagLock,
     * but without the debug message, and both failure branches log.
     */
    public eApplyTagLockResult applyTagKey(int tagId, String keyId, String userId) {
        eApplyTagLockResult result = eApplyTagLockResult.SUCCESS;
        Session s = null;
        GlamAccessObjectKey accessObject = null;
        GlamTag tag = null;
        try {
            s = sessionFactory.openSession();
            tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", tagId)).uniqueResult();
            if (tag == null) {
                result = eApplyTagLockResult.TAG_NOT_FOUND;
                return result;
            }
            // The key is looked up by accessObjectId in the GlamAccessObjectKey entity; a missing
            // key gives ASSIGNEE_OBJECT_NOT_FOUND.
            accessObject = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class).add(Expression.eq("accessObjectId", keyId)).uniqueResult();
            if (accessObject == null) {
                result = eApplyTagLockResult.ASSIGNEE_OBJECT_NOT_FOUND;
                return result;
            }
            GlamTagAccessObjectPK pk = new GlamTagAccessObjectPK(tagId, keyId);
            GlamTagAccessObject tagged = new GlamTagAccessObject(pk);
            s.beginTransaction();
            s.saveOrUpdate(tagged);
            s.save(created(tagged, userId));
            s.getTransaction().commit();
        } catch (ConstraintViolationException ex) {
            /**
             * Constraint voilated, binding between access object and tag already exists. Exit gracefully.
             */
            logger.warn("Constraint voilated, binding between access object and tag already exists. " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            // result is still SUCCESS at this point, so a caller cannot tell an already existing
            // binding from a new one.
            return result;
        } catch (HibernateException ex) {
            logger.error("Binding access object and tag failed: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result = eApplyTagLockResult.GENERAL_FAILURE;
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Removes the tag-to-key binding and saves a DELETED history row by userId, mirroring
     * applyTagKey.
     */
    public eApplyTagLockResult removeTagKey(int tagId, String keyId, String userId) {
        eApplyTagLockResult result = eApplyTagLockResult.SUCCESS;
        if (logger.isDebugEnabled()) {
            logger.debug("Remove tag from key...");
        }
        Session s = null;
        GlamAccessObjectKey key = null;
        GlamTag tag = null;
        try {
            s = sessionFactory.openSession();
            tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", tagId)).uniqueResult();
            if (tag == null) {
                result = eApplyTagLockResult.TAG_NOT_FOUND;
                return result;
            }
            key = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class).add(Expression.eq("accessObjectId", keyId)).uniqueResult();
            if (key == null) {
                result = eApplyTagLockResult.ASSIGNEE_OBJECT_NOT_FOUND;
                return result;
            }
            GlamTagAccessObjectPK pk = new GlamTagAccessObjectPK(tagId, keyId);
            GlamTagAccessObject tagged = new GlamTagAccessObject(pk);
            s.beginTransaction();
            // Delete and history save share one transaction, so the history row is written only if
            // the commit succeeds.
            s.delete(tagged);
            s.save(deleted(tagged, userId));
            s.getTransaction().commit();
        } catch (ConstraintViolationException ex) {
            logger.warn("Constraint voilated, could not delete binding between access object and tag. " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Could not remove tag from key: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result = eApplyTagLockResult.GENERAL_FAILURE;
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Binds a tag to the object holder identified by usrId; changedById is stored as the history
     * row's lastChangedBy. Result codes and exception handling match applyTagLock.
     */
    public eApplyTagLockResult applyTagHolder(int tagId, String usrId, String changedById) {
        eApplyTagLockResult result = eApplyTagLockResult.SUCCESS;
        Session s = null;
        GlamObjholder objectHolder = null;
        GlamTag tag = null;
        try {
            s = sessionFactory.openSession();
            tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", tagId)).uniqueResult();
            if (tag == null) {
                result = eApplyTagLockResult.TAG_NOT_FOUND;
                return result;
            }
            // The holder is looked up by usrId, the same value that becomes the second part of the
            // binding key.
            objectHolder = (GlamObjholder) s.createCriteria(GlamObjholder.class).add(Expression.eq("usrId", usrId)).uniqueResult();
            if (objectHolder == null) {
                result = eApplyTagLockResult.ASSIGNEE_OBJECT_NOT_FOUND;
                return result;
            }
            GlamTagObjectHolderPK pk = new GlamTagObjectHolderPK(tagId, usrId);
            GlamTagObjectHolder tagged = new GlamTagObjectHolder(pk);
            s.beginTransaction();
            s.saveOrUpdate(tagged);
            s.save(created(tagged, changedById));
            s.getTransaction().commit();
        } catch (ConstraintViolationException ex) {
            /**
             * Constraint voilated, binding between access object and tag already exists. Exit gracefully.
             */
            logger.warn("Constraint voilated, binding between access object and tag already exists. " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Binding access object and tag failed: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result = eApplyTagLockResult.GENERAL_FAILURE;
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Tags a list of object holders in one transaction by delegating to the Session overload. The
     * returned result carries the not-found errors collected there, or an InternalServerError when
     * the database work fails.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> applyTagHolders(List<Tagging> tags, String lastChangedBy) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            // result is replaced by the inner call's result only when that call returns. If it
            // throws, the catch blocks return the result built above, whose error list is still
            // empty.
            result = applyTagHolders(s, tags, lastChangedBy);
            s.getTransaction().commit();

        } catch (ConstraintViolationException ex) {
            /**
             * Constraint voilated, binding between access object and tag already exists. Exit gracefully.
             */
            logger.warn("Constraint voilated, binding between access object and tag already exists. " + ex);
            // A constraint violation, raised by a flush inside the loop or by the commit, rolls
            // back every binding in the list, and the caller gets the result back without an error
            // entry for the violation.
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Binding access object and tag failed: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            // Adds one InternalServerError with code SFC_ERR_DB after every binding of the call
            // was rolled back.
            result.getServiceResult().add(new InternalServerError("Could not tag the keyholders.", "SFC_ERR_DB"));
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Writes holder bindings for each Tagging in the caller's session and transaction, without
     * committing. Entries whose tag or user is missing are skipped with an EntityNotFoundError and
     * the loop goes on with the rest; Hibernate exceptions propagate so the caller can roll back.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> applyTagHolders(Session s, List<Tagging> tags, String lastChangedBy) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        GlamObjholder objectHolder = null;
        GlamTag tag = null;

        try {
            int batch = 0;
            for (Tagging newTag : tags) {
                // The tag is looked up again for every entry, even when several entries share a
                // tag id.
                tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", newTag.getTagId())).uniqueResult();
                if (tag == null) {

                    // For a missing tag 7 this records an EntityNotFoundError for entity tag with
                    // id 7.
                    EntityNotFoundError enf = new EntityNotFoundError("tag", Integer.toString(newTag.getTagId()));
                    errors.add(enf);

                    continue;
                }
                // Checked only when the tag exists, so an entry missing both gets only the tag
                // error.
                objectHolder = (GlamObjholder) s.createCriteria(GlamObjholder.class).add(Expression.eq("usrId", newTag.getUsrId())).uniqueResult();
                if (objectHolder == null) {

                    EntityNotFoundError enf = new EntityNotFoundError("user", newTag.getUsrId());
                    errors.add(enf);

                    continue;
                }

                GlamTagObjectHolderPK pk = new GlamTagObjectHolderPK(newTag.getTagId(), newTag.getUsrId());
                GlamTagObjectHolder objHolderTag = new GlamTagObjectHolder(pk);
                // The binding and its CREATED history are queued in the session; they reach the
                // database at the next flush or at the caller's commit.
                s.saveOrUpdate(objHolderTag);
                s.save(created(objHolderTag, lastChangedBy));

                // batch counts only written entries, since skipped ones continue before this line.
                // The post-increment tests the old value, so flushes happen after the 1st, 21st
                // and 41st written entry and so on, and a constraint violation may surface here
                // rather than at commit.
                if (batch++ % 20 == 0) {
                    //flush a batch of updates and release memory:
                    s.flush();
                    // clear detaches every entity in the session, including ones the caller loaded
                    // in it before this call, which keeps the session small across long lists.
                    s.clear();
                }
            }

        } catch (ConstraintViolationException ex) {
            // Both catches rethrow the exception unchanged, leaving logging, rollback and the
            // error entry to the wrapper.
            throw ex;
        } catch (HibernateException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Untags a list of object holders in one transaction by delegating to the Session overload,
     * with the same error handling as applyTagHolders; a database failure adds an
     * InternalServerError with code SFC_ERR_DB.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> removeTagFromHolders(List<Tagging> tags, String lastChangedBy) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = removeTagFromHolders(s, tags, lastChangedBy);
            s.getTransaction().commit();

        } catch (ConstraintViolationException ex) {
            logger.warn("Constraint voilated, binding between access object and tag already exists. " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Binding access object and tag failed: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result.getServiceResult().add(new InternalServerError("Could not untag the keyholders.", "SFC_ERR_DB"));
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Deletes holder bindings for each Tagging in the caller's session and saves a DELETED history
     * row for each. Missing tags or users are skipped with EntityNotFoundError entries, and
     * nothing is committed here.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> removeTagFromHolders(Session s, List<Tagging> tags, String lastChangedBy) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        GlamObjholder objectHolder = null;
        GlamTag tag = null;

        try {
            int batch = 0;
            for (Tagging newTag : tags) {
                tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", newTag.getTagId())).uniqueResult();
                if (tag == null) {

                    EntityNotFoundError enf = new EntityNotFoundError("tag", Integer.toString(newTag.getTagId()));
                    errors.add(enf);

                    continue;
                }
                objectHolder = (GlamObjholder) s.createCriteria(GlamObjholder.class).add(Expression.eq("usrId", newTag.getUsrId())).uniqueResult();
                if (objectHolder == null) {

                    EntityNotFoundError enf = new EntityNotFoundError("user", newTag.getUsrId());
                    errors.add(enf);

                    continue;
                }

                GlamTagObjectHolderPK pk = new GlamTagObjectHolderPK(newTag.getTagId(), newTag.getUsrId());
                GlamTagObjectHolder objHolderTag = new GlamTagObjectHolder(pk);
                // The key-only binding object is deleted by its composite key, followed by the
                // history row by lastChangedBy.
                s.delete(objHolderTag);
                s.save(deleted(objHolderTag, lastChangedBy));

                // Same counting as in applyTagHolders: written entries 1, 21, 41 and so on trigger
                // a flush, so deletes go to the database in groups before the commit.
                if (batch++ % 20 == 0) {
                    //flush a batch of updates and release memory:
                    s.flush();
                    s.clear();
                }
            }

        } catch (ConstraintViolationException ex) {
            throw ex;
        } catch (HibernateException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Tags a list of access points in one transaction through the Session overload; a database
     * failure rolls back the whole list and adds an InternalServerError with code SFC_ERR_DB.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> applyTagAps(List<Tagging> tags, String userId) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = applyTagAps(s, tags, userId);
            s.getTransaction().commit();

        } catch (ConstraintViolationException ex) {
            /**
             * Constraint voilated, binding between access object and tag already exists. Exit gracefully.
             */
            logger.warn("Constraint voilated, binding between access object and tag already exists. " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Binding access object and tag failed: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result.getServiceResult().add(new InternalServerError("Could not tag the locks.", "SFC_ERR_DB"));
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Writes access-point bindings and CREATED history rows for each Tagging in the caller's
     * session. The target is identified by getApId, and a missing one is reported with entity name
     * ap.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> applyTagAps(Session s, List<Tagging> tags, String userId) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        GlamAccessPoint glamAp = null;
        GlamTag tag = null;

        try {
            int batch = 0;
            for (Tagging newTag : tags) {
                tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", newTag.getTagId())).uniqueResult();
                if (tag == null) {

                    EntityNotFoundError enf = new EntityNotFoundError("tag", Integer.toString(newTag.getTagId()));
                    errors.add(enf);

                    continue;
                }
                glamAp = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).add(Expression.eq("accessPointId", newTag.getApId())).uniqueResult();
                if (glamAp == null) {

                    EntityNotFoundError enf = new EntityNotFoundError("ap", newTag.getApId());
                    errors.add(enf);

                    continue;
                }

                GlamTagAccessPointPK pk = new GlamTagAccessPointPK(newTag.getTagId(), newTag.getApId());
                GlamTagAccessPoint apTag = new GlamTagAccessPoint(pk);
                // saveOrUpdate writes the binding keyed by tag id and access point id, and
                // created(apTag, userId) adds its history row in the same session.
                s.saveOrUpdate(apTag);
                s.save(created(apTag, userId));

                // Flushes and clears after written entries 1, 21, 41 and so on; entries skipped
                // for a missing tag or access point do not count.
                if (batch++ % 20 == 0) {
                    //flush a batch of updates and release memory:
                    s.flush();
                    s.clear();
                }
            }

        } catch (ConstraintViolationException ex) {
            throw ex;
        } catch (HibernateException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Untags a list of access points through the Session overload in one transaction, rolling back
     * the whole list on any Hibernate failure.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> removeTagFromAps(List<Tagging> tags, String userId) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = removeTagFromAps(s, tags, userId);
            s.getTransaction().commit();

        } catch (ConstraintViolationException ex) {
            logger.warn("Constraint voilated, binding between access object and tag already exists. " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Binding access object and tag failed: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result.getServiceResult().add(new InternalServerError("Could not untag the locks.", "SFC_ERR_DB"));
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Deletes access-point bindings for each Tagging in the caller's session and saves a DELETED
     * history row for each; missing tags or access points become EntityNotFoundError entries.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> removeTagFromAps(Session s, List<Tagging> tags, String userId) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        GlamAccessPoint glamAp = null;
        GlamTag tag = null;

        try {
            int batch = 0;
            for (Tagging newTag : tags) {
                tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", newTag.getTagId())).uniqueResult();
                if (tag == null) {

                    EntityNotFoundError enf = new EntityNotFoundError("tag", Integer.toString(newTag.getTagId()));
                    errors.add(enf);

                    continue;
                }
                glamAp = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class).add(Expression.eq("accessPointId", newTag.getApId())).uniqueResult();
                if (glamAp == null) {

                    EntityNotFoundError enf = new EntityNotFoundError("ap", newTag.getApId());
                    errors.add(enf);

                    continue;
                }

                GlamTagAccessPointPK pk = new GlamTagAccessPointPK(newTag.getTagId(), newTag.getApId());
                GlamTagAccessPoint apTag = new GlamTagAccessPoint(pk);
                // delete targets the row through the composite key alone; the access point loaded
                // above only confirms that it exists.
                s.delete(apTag);
                s.save(deleted(apTag, userId));

                if (batch++ % 20 == 0) {
                    //flush a batch of updates and release memory:
                    s.flush();
                    s.clear();
                }
            }

        } catch (ConstraintViolationException ex) {
            throw ex;
        } catch (HibernateException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Tags a list of access-object keys through the Session overload in one transaction, with the
     * same rollback and error reporting as applyTagAps.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> applyTagAos(List<Tagging> tags, String userId) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = applyTagAos(s, tags, userId);
            s.getTransaction().commit();

        } catch (ConstraintViolationException ex) {
            /**
             * Constraint voilated, binding between access object and tag already exists. Exit gracefully.
             */
            logger.warn("Constraint voilated, binding between access object and tag already exists. " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Binding access object and tag failed: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result.getServiceResult().add(new InternalServerError("Could not tag the keys.", "SFC_ERR_DB"));
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Writes access-object bindings and CREATED history rows for each Tagging in the caller's
     * session. The key is identified by getAoId, and a missing one is reported with entity name
     * ao.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> applyTagAos(Session s, List<Tagging> tags, String userId) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        GlamAccessObjectKey glamAo = null;
        GlamTag tag = null;

        try {
            int batch = 0;
            for (Tagging newTag : tags) {
                tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", newTag.getTagId())).uniqueResult();
                if (tag == null) {

                    EntityNotFoundError enf = new EntityNotFoundError("tag", Integer.toString(newTag.getTagId()));
                    errors.add(enf);

                    continue;
                }
                glamAo = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class).add(Expression.eq("accessObjectId", newTag.getAoId())).uniqueResult();
                if (glamAo == null) {

                    EntityNotFoundError enf = new EntityNotFoundError("ao", newTag.getAoId());
                    errors.add(enf);

                    continue;
                }

                GlamTagAccessObjectPK pk = new GlamTagAccessObjectPK(newTag.getTagId(), newTag.getAoId());
                GlamTagAccessObject aoTag = new GlamTagAccessObject(pk);
                // Binding keyed by tag id and access object id, followed by its history row.
                s.saveOrUpdate(aoTag);
                s.save(created(aoTag, userId));

                // Written entries 1, 21, 41 and so on trigger the flush and clear.
                if (batch++ % 20 == 0) {
                    //flush a batch of updates and release memory:
                    s.flush();
                    s.clear();
                }
            }

        } catch (ConstraintViolationException ex) {
            throw ex;
        } catch (HibernateException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Untags a list of access-object keys through the Session overload, in one transaction that is
     * rolled back on any Hibernate failure.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> removeTagFromAos(List<Tagging> tags, String userId) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        Session s = null;

        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            result = removeTagFromAos(s, tags, userId);
            s.getTransaction().commit();

        } catch (ConstraintViolationException ex) {
            logger.warn("Constraint voilated, binding between access object and tag already exists. " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Binding access object and tag failed: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result.getServiceResult().add(new InternalServerError("Could not untag the keys.", "SFC_ERR_DB"));
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Deletes access-object bindings for each Tagging in the caller's session, saves a DELETED
     * history row for each, and records missing tags or keys as EntityNotFoundError entries.
     */
    public ServiceResult<List<Tagging>, ServiceErrorList> removeTagFromAos(Session s, List<Tagging> tags, String userId) {
        ServiceResult<List<Tagging>, ServiceErrorList> result = new ServiceResult<>();

        List<Tagging> successful = new ArrayList<>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(successful);
        result.setServiceResult(errors);

        GlamAccessObjectKey glamAo = null;
        GlamTag tag = null;

        try {
            int batch = 0;
            for (Tagging newTag : tags) {
                tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", newTag.getTagId())).uniqueResult();
                if (tag == null) {

                    EntityNotFoundError enf = new EntityNotFoundError("tag", Integer.toString(newTag.getTagId()));
                    errors.add(enf);

                    continue;
                }
                glamAo = (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class).add(Expression.eq("accessObjectId", newTag.getAoId())).uniqueResult();
                if (glamAo == null) {

                    EntityNotFoundError enf = new EntityNotFoundError("ao", newTag.getAoId());
                    errors.add(enf);

                    continue;
                }

                GlamTagAccessObjectPK pk = new GlamTagAccessObjectPK(newTag.getTagId(), newTag.getAoId());
                GlamTagAccessObject aoTag = new GlamTagAccessObject(pk);
                // Delete by composite key, then the DELETED history row by userId, both pending
                // until the next flush or the caller's commit.
                s.delete(aoTag);
                s.save(deleted(aoTag, userId));

                if (batch++ % 20 == 0) {
                    //flush a batch of updates and release memory:
                    s.flush();
                    s.clear();
                }
            }

        } catch (ConstraintViolationException ex) {
            throw ex;
        } catch (HibernateException ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Removes the tag from one object holder and saves a DELETED history row by changedById;
     * result codes and exception handling match removeTagLock.
     */
    public eApplyTagLockResult removeTagHolder(int tagId, String usrId, String changedById) {
        eApplyTagLockResult result = eApplyTagLockResult.SUCCESS;
        if (logger.isDebugEnabled()) {
            logger.debug("Getting keys...");
        }
        Session s = null;
        GlamObjholder objectHolder = null;
        GlamTag tag = null;
        try {
            s = sessionFactory.openSession();
            tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", tagId)).uniqueResult();
            if (tag == null) {
                result = eApplyTagLockResult.TAG_NOT_FOUND;
                return result;
            }
            objectHolder = (GlamObjholder) s.createCriteria(GlamObjholder.class).add(Expression.eq("usrId", usrId)).uniqueResult();
            if (objectHolder == null) {
                result = eApplyTagLockResult.ASSIGNEE_OBJECT_NOT_FOUND;
                return result;
            }
            GlamTagObjectHolderPK pk = new GlamTagObjectHolderPK(tagId, usrId);
            GlamTagObjectHolder tagged = new GlamTagObjectHolder(pk);
            s.beginTransaction();
            // The key-only binding is deleted and the history saved in one transaction.
            s.delete(tagged);
            s.save(deleted(tagged, changedById));
            s.getTransaction().commit();
        } catch (ConstraintViolationException ex) {
            logger.warn("Constraint voilated, could not delete binding between access object and tag. " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result = eApplyTagLockResult.GENERAL_FAILURE;
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Links a tag to the transaction schedule identified by lock, keyholder and transaction ids by
     * adding the schedule to the tag's schedule collection. Unlike the other bindings, no history
     * row is written.
     */
    public eApplyTagLockResult applyTagSchdeule(int tagId, String lockId, String keyholderId, String transId) {
        eApplyTagLockResult result = eApplyTagLockResult.SUCCESS;
        Session s = null;
        GlamTransactionSchedule schedule = null;
        GlamTag tag = null;
        try {
            s = sessionFactory.openSession();
            tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", tagId)).uniqueResult();
            if (tag == null) {
                result = eApplyTagLockResult.TAG_NOT_FOUND;
                return result;
            }
            // All three parts of the schedule's composite key must match, so at most one schedule
            // is expected.
            Criterion filterSchedule = Expression.conjunction()
              .add(Expression.eq("glamTransactionSchedulePK.accessPointId", lockId))
              .add(Expression.eq("glamTransactionSchedulePK.userId", keyholderId))
              .add(Expression.eq("glamTransactionSchedulePK.transactionId", transId));
            schedule = (GlamTransactionSchedule) s.createCriteria(GlamTransactionSchedule.class).add(filterSchedule).uniqueResult();
            if (schedule == null) {
                result = eApplyTagLockResult.ASSIGNEE_OBJECT_NOT_FOUND;
                return result;
            }
            // The tag was loaded in this session, so the change to its collection is tracked and
            // written when the commit flushes, even though it is made before the transaction
            // begins.
            tag.getGlamTransactionScheduleCollection().add(schedule);
            s.beginTransaction();
            // A constraint violation at commit is rolled back and still reported as SUCCESS, since
            // result was not changed.
            s.update(tag);
            s.getTransaction().commit();
        } catch (ConstraintViolationException ex) {
            /**
             * Constraint voilated, binding between schedule and tag already exists. Exit gracefully.
             */
            logger.warn("Constraint voilated, binding between access object and tag already exists. " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Binding access object and tag failed: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result = eApplyTagLockResult.GENERAL_FAILURE;
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Returns up to limit tags whose name matches desc, for autocomplete. match selects the
     * pattern: bw for names beginning with desc, ew for names ending with it, and any other value,
     * null or empty for names containing it.
     */
    public List<GlamTag> getAutoCompleteTag(String desc, String match, int limit) {
        Criterion crit = null;
        if (match != null && !match.isEmpty()) {
            if ("bw".equals(match)) {
                // For desc lock and match bw the pattern is lock%, which matches lockA but not
                // mylock.
                crit = Expression.like("tagName", desc + "%");
            } else if ("ew".equals(match)) {
                crit = Expression.like("tagName", "%" + desc);
            } else {
                crit = Expression.like("tagName", "%" + desc + "%");
            }
        } else {
            crit = Expression.like("tagName", "%" + desc + "%");
        }

        Session s = null;
        List<GlamTag> tags = new ArrayList<>();
        try {
            s = sessionFactory.openSession();
            Criteria mainCrit = s.createCriteria(GlamTag.class);
            mainCrit.add(crit);
            // The query orders results by tag name descending and returns at most limit rows.
            tags = mainCrit.setMaxResults(limit)
              .addOrder(Order.desc("tagName"))
              .list();
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            // On a Hibernate failure the error is logged and the empty list created above is
            // returned, so callers see no tags rather than an exception.
            return tags;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return tags;
    }

    /**
     * Unlinks a tag from the schedule found by lock, keyholder and transaction ids by removing the
     * schedule from the tag's schedule collection; no history row is written.
     */
    public eApplyTagLockResult removeTagSchdeule(int tagId, String lockId, String keyholderId, String transId) {
        eApplyTagLockResult result = eApplyTagLockResult.SUCCESS;
        Session s = null;
        GlamTransactionSchedule schedule = null;
        GlamTag tag = null;
        try {
            s = sessionFactory.openSession();
            tag = (GlamTag) s.createCriteria(GlamTag.class).add(Expression.eq("tagId", tagId)).uniqueResult();
            if (tag == null) {
                result = eApplyTagLockResult.TAG_NOT_FOUND;
                return result;
            }
            Criterion filterSchedule = Expression.conjunction()
              .add(Expression.eq("glamTransactionSchedulePK.accessPointId", lockId))
              .add(Expression.eq("glamTransactionSchedulePK.userId", keyholderId))
              .add(Expression.eq("glamTransactionSchedulePK.transactionId", transId));
            schedule = (GlamTransactionSchedule) s.createCriteria(GlamTransactionSchedule.class).add(filterSchedule).uniqueResult();
            if (schedule == null) {
                result = eApplyTagLockResult.ASSIGNEE_OBJECT_NOT_FOUND;
                return result;
            }
            // Within one session Hibernate returns the same instance for the same row, so the
            // schedule loaded above is the element removed from the collection.
            tag.getGlamTransactionScheduleCollection().remove(schedule);
            s.beginTransaction();
            s.update(tag);
            s.getTransaction().commit();
        } catch (ConstraintViolationException ex) {
            logger.warn("Constraint voilated, binding between access object and tag already exists. " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            return result;
        } catch (HibernateException ex) {
            logger.error("Binding access object and tag failed: " + ex);
            if (s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            result = eApplyTagLockResult.GENERAL_FAILURE;
            return result;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return result;
    }

    /**
     * Binds a tag to an object holder in a transaction of its own. Unlike applyTagHolder it checks
     * neither the tag nor the user, and it rethrows Hibernate exceptions after rolling back.
     */
    public void add(Integer tagId, String userId, String lastChangedBy) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            add(s, tagId, userId, lastChangedBy);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Error assigning tag to object holder. " + ex);
            // s is checked here because openSession itself may be the call that failed.
            if (s != null && s.getTransaction() != null) {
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
     * Saves the binding and its CREATED history in the caller's session without existence checks.
     * It uses save rather than saveOrUpdate, so an existing binding is inserted again rather than
     * updated.
     */
    public void add(Session s, Integer tagId, String userId, String lastChangedBy) throws HibernateException {
        try {
            GlamTagObjectHolderPK pk = new GlamTagObjectHolderPK(tagId, userId);
            GlamTagObjectHolder objHolderTag = new GlamTagObjectHolder(pk);
            s.save(objHolderTag);

            GlamTagObjectHolderHistory history = created(objHolderTag, lastChangedBy);
            s.save(history);

        } catch (HibernateException ex) {
            logger.error("Error assigning tag to object holder. " + ex);
            throw ex;
        }
    }

    /**
     * Saves a schedule tag built by the caller in a transaction of its own, rolling back and
     * rethrowing on failure; no history row is written.
     */
    public void add(GlamTagSchedule scheduleTag) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            Integer id = null;
            s.save(scheduleTag);

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Error assigning tag to object holder. " + ex);
            if (s != null && s.getTransaction() != null) {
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
     * Loads the schedule tag whose four key parts all equal those of pk, or null if none matches;
     * more than one match throws NonUniqueResultException.
     */
    public GlamTagSchedule find(GlamTagSchedulePK pk) throws HibernateException, NonUniqueResultException {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting entity...");
        }
        // A null pk is rejected before any session is opened.
        if (pk == null) {
            throw new NullPointerException("Criterion CANNOT be NULL.");
        }
        Session s = null;
        GlamTagSchedule entity = null;
        try {
            s = sessionFactory.openSession();
            Criterion crit = Expression.conjunction()
              .add(Expression.eq("tagScheduleId.tagId", pk.getTagId()))
              .add(Expression.eq("tagScheduleId.userId", pk.getUserId()))
              .add(Expression.eq("tagScheduleId.accessPointId", pk.getAccessPointId()))
              .add(Expression.eq("tagScheduleId.transactionId", pk.getTransactionId()));
            entity = (GlamTagSchedule) s.createCriteria(GlamTagSchedule.class).add(crit).uniqueResult();
        } catch (HibernateException ex) {
            logger.error("Get keys caused error: " + ex);
            // No transaction is begun here, so the isActive check keeps rollback from running on
            // one that never started.
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                // clear detaches everything the session loaded before it closes; the returned
                // entity is detached either way.
                s.clear();
                s.close();
            }
        }
        return entity;
    }

    /**
     * Creates a tag and its history in a transaction of its own and returns the id from the
     * inherited add; on failure it rolls back and rethrows.
     */
    public int addWithHistory(GlamTag dboTag, String userId) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            int id = addWithHistory(s, dboTag, userId);
            s.getTransaction().commit();
            return id;

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null) {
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
     * Stamps the tag with userId and the current time before the insert, so the saved tag carries
     * them and they are already set when DaoHistoryTag builds its history row. Runs in the
     * caller's session and transaction.
     */
    public int addWithHistory(Session s, GlamTag dboTag, String userId) throws HibernateException {
        // record creation date and originator
        dboTag.setLastChangedBy(userId);
        dboTag.setLastChangedOn(Calendar.getInstance().getTime());

        // The id returned by the inherited add is what this method passes back.
        int id = add(dboTag, s);

        // Create history
        DaoHistoryTag daoTagHistory = new DaoHistoryTag();
        s.save(daoTagHistory.created(dboTag, userId));

        return id;
    }

    /**
     * Updates a tag with history in a transaction of its own, rolling back and rethrowing on
     * failure.
     */
    public void updateWithHistory(GlamTag dboTag, String userId) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            updateWithHistory(s, dboTag, userId);

            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null) {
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
     * Refreshes lastChangedBy and lastChangedOn before the inherited update, then saves the
     * history row from DaoHistoryTag.updated in the same session, without committing.
     */
    public void updateWithHistory(Session s, GlamTag dboTag, String userId) throws HibernateException {
        // record change date and originator
        dboTag.setLastChangedBy(userId);
        dboTag.setLastChangedOn(Calendar.getInstance().getTime());

        update(dboTag, s);

        // Create history
        DaoHistoryTag daoTagHistory = new DaoHistoryTag();
        s.save(daoTagHistory.updated(dboTag, userId));
    }

    /**
     * Deletes a tag with history in a transaction of its own, rolling back and rethrowing on
     * failure.
     */
    public void deleteWithHistory(GlamTag dboTag, String userId) throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            deleteWithHistory(s, dboTag, userId);

            s.getTransaction().commit();

        } catch (HibernateException ex) {
            if (s != null && s.getTransaction() != null) {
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
     * Stamps the tag with userId and the current time before deleting it, so those values are set
     * on the entity handed to DaoHistoryTag.deleted. The history row is saved after the delete in
     * the same session, so the caller's commit writes both or neither.
     */
    public void deleteWithHistory(Session s, GlamTag dboTag, String userId) throws HibernateException {
        // record change date and originator
        dboTag.setLastChangedBy(userId);
        dboTag.setLastChangedOn(Calendar.getInstance().getTime());

        delete(dboTag, s);

        // Create history
        DaoHistoryTag daoTagHistory = new DaoHistoryTag();
        s.save(daoTagHistory.deleted(dboTag, userId));
    }
}
