/*
 * Shared lookups for workflows, each a Hibernate criteria query on one id field in the caller's
 * session. findLock, findKeyholder, checkKey and findSiteIdForLock turn a missing row into an
 * EntityNotFoundException naming the entity kind and id. findKey and findSite return null instead.
 * checkKey can also reject a key that is not validated. The session factory and message service
 * passed to the constructor are kept for subclasses, and an event log DAO is built from the
 * message service.
 */
package com.elranix.sog.logic.workflow;

import com.elranix.glam.and.dao.EventLogStaticLockDao;
import com.elranix.glam.dbo.BaseUserOnly;
import com.elranix.glam.dbo.GlamAccessObject;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamPoint;
import com.elranix.glam.message.IMessageService;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.sog.logic.exception.InvalidOperationErrorException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public abstract class BaseWorkflow extends BaseFeatureWorkflow {
    private static final Logger logger = LogManager.getLogger(BaseWorkflow.class);

    protected final SessionFactory sessionFactory;
    protected final IMessageService messageService;
    /**
     * Built from the same message service; ActivationWorkflow passes it to each feature handler.
     */
    protected final EventLogStaticLockDao daoEventLog;

    public BaseWorkflow(SessionFactory sessionFactory, IMessageService messageService) {
        this.sessionFactory = sessionFactory;
        this.messageService = messageService;
        daoEventLog = new EventLogStaticLockDao(messageService);
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public IMessageService getMessageService() {
        return messageService;
    }

    /**
     * uniqueResult yields null when no row matches, which is turned into a not-found error here;
     * more than one match makes Hibernate throw.
     */
    protected GlamAccessPoint findLock(Session s, String lockId) throws GlamException {
        GlamAccessPoint dboLock = (GlamAccessPoint) s.createCriteria(GlamAccessPoint.class)
                .add(Expression.eq("accessPointId", lockId))
                .uniqueResult();
        if (dboLock == null) {
            throw new EntityNotFoundException(new EntityNotFoundError("lock", lockId)) ;
        }
        return dboLock;
    }

    protected BaseUserOnly findKeyholder(Session s, String keyholderId) throws GlamException {
        BaseUserOnly dboUser = (BaseUserOnly) s.createCriteria(BaseUserOnly.class)
            .add(Expression.eq("usrId", keyholderId))
            .uniqueResult();
        if (dboUser == null) {
            throw new EntityNotFoundException(new EntityNotFoundError("keyholder", keyholderId));
        }
        return dboUser;
    }

    /**
     * Unlike checkKey, this returns null for an unknown key and does no validation check.
     */
    public GlamAccessObjectKey findKey(Session s, String keyId) {
        return (GlamAccessObjectKey) s.createCriteria(GlamAccessObjectKey.class)
                .add(Expression.eq("accessObjectId", keyId))
                .uniqueResult();
    }

    /**
     * Returns null when no point has this id.
     */
    public GlamPoint findSite(Session s, String pointId) {
        return (GlamPoint) s.createCriteria(GlamPoint.class)
                .add(Expression.eq("pointId", pointId))
                .uniqueResult();
    }

    /**
     * A null date means now. The output is UTC with a numeric offset, so it always ends in +0000.
     * A new formatter is made on each call because SimpleDateFormat keeps state.
     */
    protected static String ConvertTime(Date date) {
        if (date == null) {
            date = Calendar.getInstance().getTime();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Existence is checked before validation, so an unknown key reports not found even when
     * validation is required.
     */
    protected GlamAccessObject checkKey(Session s, String keyId, boolean keyValidationRequired) throws GlamException {
        GlamAccessObject dboKey = (GlamAccessObject) s.createCriteria(GlamAccessObject.class)
                .add(Expression.eq("accessObjectId", keyId))
                .uniqueResult();
        if (dboKey == null) {
            throw new EntityNotFoundException(new EntityNotFoundError("key", keyId));
        }
        // A null validated flag counts as not validated; with keyValidationRequired false, any
        // existing key is returned.
        if (keyValidationRequired && (dboKey.getAoValidated() == null || !dboKey.getAoValidated())) {
            // If key does not validate, throws error
            throw new InvalidOperationErrorException(new InvalidOperationError("KEY_NOT_VALIDATED", "Key not validated"));
        }
        return dboKey;
    }

    /**
     * The site comes from the site-to-access-point asset mapping for the lock; when there is none,
     * the not-found error names "site" but carries the lock id.
     */
    protected String findSiteIdForLock(Session s, String lockId) throws GlamException {
        GlamSiteApAsset dboLock = (GlamSiteApAsset) s.createCriteria(GlamSiteApAsset.class)
            .add(Expression.eq("accessPointId", lockId))
            .uniqueResult();
        if (dboLock == null) {
            throw new EntityNotFoundException(new EntityNotFoundError("site", lockId));
        }
        // The site id is taken from the mapping's composite key, not from a loaded site entity.
        return dboLock.getGlamSiteApAssetPK().getSitePointId();
    }
}
