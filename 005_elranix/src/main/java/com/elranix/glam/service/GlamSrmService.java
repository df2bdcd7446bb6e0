/*
 * Serves the /srm REST resource, which keeps stakeholder records and the locks, keys and schedules
 * shared with them; each record has a service URL, a confirmation and system status, and two pairs
 * of credentials. Most handlers follow one shape: build a ServiceResult or Result, answer
 * bad_request for a null body, then load or change entities through DAOs that all borrow the
 * injected daoSrm's session factory. Hibernate exceptions become SFC_DUPLICATE or SFC_ERR_GENERAL
 * errors plus a ResultUtils status. Batch endpoints run each lock operation on its own and split
 * the list into successes and per-item errors. Confirmation and failure callbacks move share,
 * key-transfer and schedule state forward, and queued actions are kept per stakeholder as
 * notification logs that can be read back page by page.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.SrmKeyTransfer;
import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.srm.SrmAction;
import com.elranix.glam.api.srm.SrmActionShareLock;
import com.elranix.glam.api.srm.SrmSchedule;
import com.elranix.glam.converter.ConvertDLock;
import com.elranix.glam.converter.ConverterStakeholder;
import com.elranix.glam.dao.BaseUserDao;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.LockDao;
import com.elranix.glam.dao.ScheduleDao;
import com.elranix.glam.dao.SrmActionLogDao;
import com.elranix.glam.dao.SrmSharedAccessPointDao;
import com.elranix.glam.dao.SrmStakeholderDao;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamSrmSharedAccessPointPK;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionSchedulePK;
import com.elranix.glam.exception.EntityNotFoundException;
import com.elranix.glam.utils.JsonUtils;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.glam.validater.ValidateStakeholder;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.api.KrestManJAXBContextProvider;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.MultiServiceErrorList;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.UniquenessError;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.elranix.sog.srm.SrmActionConfirm;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.stereotype.Component;

/**
 * Registered both as a Spring component and as the JAX-RS resource at /srm; only the methods
 * marked RolesAllowed declare required roles here.
 */
@Component
@Path("/srm")
public class GlamSrmService {

    /**
     * Log4j logger shared by all handlers; several ordinary paths (deleting a stakeholder,
     * removing a failed share, looking up a stakeholder URL) are logged at error level, so error
     * output alone does not mean a request failed.
     */
    private static final Logger logger = Logger.getLogger(GlamSrmService.class);

    /**
     * Stakeholder DAO injected by Jersey under the name daoSrm; besides its own queries it
     * supplies the session factory for every other DAO this class creates per request, so all of
     * them work against the same Hibernate configuration.
     */
    @InjectParam("daoSrm")
    SrmStakeholderDao daoSrm;

    /**
     * Handles a confirmation for a stored stakeholder found by the body's shId. A missing body
     * gives bad_request, an unknown id gives an EntityNotFoundError with the teapot status, and on
     * success the body itself, not the stored record, is echoed with the updated status.
     */
    @PUT
    @Path(value = "/confirm")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Stakeholder, ServiceErrorList> confirmStakeholder(
            Stakeholder stakeholder) throws IOException {
        // The error list is attached before any branch runs, so every path, bad_request included,
        // returns an error list, empty or not, rather than none.
        ServiceResult<Stakeholder, ServiceErrorList> result = new ServiceResult<Stakeholder, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);
        if (stakeholder != null) {

            // The lookup sits outside the try block, so a Hibernate exception thrown by it is not
            // mapped to SFC_ERR_GENERAL by the catches below and leaves the method.
            GlamSrmStakeholder sh = daoSrm.findById(stakeholder.getShId());

            if (sh != null) {
                // NonUniqueResultException and ConstraintViolationException both extend
                // HibernateException, so they must be caught before it; both map to SFC_DUPLICATE
                // with the dulpicate status, and any other Hibernate failure is logged and becomes
                // SFC_ERR_GENERAL with internal_error. The same catch ladder repeats in most
                // handlers below.
                try {
                    SystemDetailDao daoSystemDetail = new SystemDetailDao();
                    daoSystemDetail.setSessionFactory(daoSrm.getSessionFactory());
                    
                    // The returned system details are not read in this method; only the call is
                    // made, ahead of the stakeholder update.
                    daoSystemDetail.findFirstAndOnlyCreate();
                    
                    // Store the stakeholder's unique id and mark it as
                    // confirmed and online.
                    sh.setShSystemUniqueId(stakeholder.getShUniqueId());
                    sh.setShShareConfirmStatus(IShareLockEnums.eConfirmation.CONFIRMED);
                    sh.setShShareSystemStatus(IShareLockEnums.eStatus.ONLINE);
                    
                    // One update call persists the unique id and both status changes together.
                    daoSrm.update(sh);

                    result.setResult(stakeholder);
                    ResultUtils.updated(result);
                } catch (NonUniqueResultException ex) {
                    serviceErrors.add(new InternalServerError("Entry already exists."
                            + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (ConstraintViolationException ex) {
                    serviceErrors.add(new InternalServerError("Entry already exists."
                            + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (HibernateException ex) {
                    logger.error("Unable to create shared access point." + ex);

                    serviceErrors.add(new InternalServerError("General error. " + ex,
                            "SFC_ERR_GENERAL"));
                    ResultUtils.internal_error(result);
                }
            } else {
                logger.error("Stakeholder could not be found on our system with id of: "
                        + stakeholder.getShId());
                serviceErrors.add(new EntityNotFoundError("stakeholder"));
                // teapot is the status this class uses whenever a stakeholder id does not resolve
                // to a stored record.
                ResultUtils.teapot(result);
            }

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Stores credentials from the body on the stored stakeholder and then queues an
     * SrmActionConfirm for it by writing a notification log. The confirm action carries the body
     * stakeholder after its unique id is replaced with this system's unique name and its shId with
     * the stored id, and that changed body is also what the response returns.
     */
    @PUT
    @Path(value = "/auto/confirm")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Stakeholder, ServiceErrorList> autoConfirmStakeholder(
            Stakeholder stakeholder) throws IOException {
        ServiceResult<Stakeholder, ServiceErrorList> result = new ServiceResult<Stakeholder, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (stakeholder != null) {

            GlamSrmStakeholder sh = daoSrm.findById(stakeholder.getShId());

            if (sh != null) {
                try {
                    SystemDetailDao daoSystemDetail = new SystemDetailDao();
                    daoSystemDetail.setSessionFactory(daoSrm.getSessionFactory());
                    // Unlike in confirmStakeholder, the returned details are used: their
                    // systemUniqueName becomes the unique id sent inside the confirm action.
                    GlamSystemDetails glamSystemDetails = daoSystemDetail.findFirstAndOnlyCreate();
                    
                    // The body's them-to-us username and password are written into the record's
                    // sys-to-sh fields.
                    sh.setShSysToShUsername(stakeholder.getShThemToUsUsername());
                    sh.setShSysToShPwd(stakeholder.getShThemToUsPassword());

                    // The credential update is called before the action log is built, so a
                    // Hibernate failure while adding the log is reported after update on the
                    // stakeholder has already been called.
                    daoSrm.update(sh);
                    
                    SrmActionConfirm action = new SrmActionConfirm();
                    // The request object is changed in place: it becomes both the payload of the
                    // queued action and the response body.
                    stakeholder.setShUniqueId(glamSystemDetails.getSystemUniqueName());
                    stakeholder.setShId(sh.getShId());
                    action.setStakeholder(stakeholder);
                    // SrmUtils.create wraps the action for this stakeholder into a
                    // GlamSrmShNotificationLog row, which is then added through its own DAO on the
                    // shared session factory.
                    GlamSrmShNotificationLog log = SrmUtils.create(action, sh);
                    
                    // Log this transaction.
                    SrmActionLogDao daoNotify = new SrmActionLogDao();
                    daoNotify.setSessionFactory(daoSrm.getSessionFactory());
                    daoNotify.add(log);
                    
                    result.setResult(stakeholder);
                    ResultUtils.updated(result);
                } catch (NonUniqueResultException ex) {
                    serviceErrors.add(new InternalServerError("Entry already exists."
                            + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (ConstraintViolationException ex) {
                    serviceErrors.add(new InternalServerError("Entry already exists."
                            + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (HibernateException ex) {
                    logger.error("Unable to create shared access point." + ex);

                    serviceErrors.add(new InternalServerError("General error. " + ex,
                            "SFC_ERR_GENERAL"));
                    ResultUtils.internal_error(result);
                }
            } else {
                logger.error("Stakeholder could not be found on our system with id of: "
                        + stakeholder.getShId());
                serviceErrors.add(new EntityNotFoundError("stakeholder"));
                ResultUtils.teapot(result);
            }

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Marks the share of one lock with one stakeholder as CONFIRMED. The share row is keyed by the
     * body's (stakeholderId, lockId); if no row exists nothing changes, yet the body is still
     * echoed with the updated status.
     */
    @PUT
    @Path(value = "/share/confirm")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmLockOperation, ServiceErrorList> confirmLockShare(
            SrmLockOperation op) throws IOException {
        ServiceResult<SrmLockOperation, ServiceErrorList> result = new ServiceResult<SrmLockOperation, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (op != null) {

            SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
            daoShared.setSessionFactory(daoSrm.getSessionFactory());
            // Key order follows the constructor, stakeholder id first and lock id second;
            // failedLockShare and transferKeyFailed build the same key from the same two fields.
            GlamSrmSharedAccessPointPK pk = new GlamSrmSharedAccessPointPK(op.
                    getStakeholderId(),
                    op.getLockId());

            try {
                GlamSrmSharedAccessPoint shared = daoShared.findByPK(pk);
                if (shared != null) {
                    // Only the share status changes; the row's other values stay as stored.
                    shared.setGlamSrmShareStatus(IShareLockEnums.eShareStatus.CONFIRMED);
                    daoShared.update(shared);
                }

                result.setResult(op);
                ResultUtils.updated(result);
            } catch (NonUniqueResultException ex) {
                serviceErrors.add(new InternalServerError("Entry already exists."
                        + ex, "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (ConstraintViolationException ex) {
                serviceErrors.add(new InternalServerError("Entry already exists."
                        + ex, "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (HibernateException ex) {
                logger.error("Unable to create shared access point." + ex);

                serviceErrors.add(new InternalServerError("General error. " + ex,
                        "SFC_ERR_GENERAL"));
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Undoes a share that failed: deletes the (stakeholderId, lockId) share row if present, then,
     * if the lock is no longer shared with anyone, resets the lock's share status to NONE. Only
     * HibernateException is caught here, so duplicate-type failures also surface as
     * SFC_ERR_GENERAL with internal_error.
     */
    @PUT
    @Path(value = "/share/failed")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmLockOperation, ServiceErrorList> failedLockShare(
            SrmLockOperation op) throws IOException {
        ServiceResult<SrmLockOperation, ServiceErrorList> result = new ServiceResult<SrmLockOperation, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (op != null) {

            SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
            daoShared.setSessionFactory(daoSrm.getSessionFactory());
            GlamSrmSharedAccessPointPK pk = new GlamSrmSharedAccessPointPK(op.
                    getStakeholderId(),
                    op.getLockId());

            try {
                GlamSrmSharedAccessPoint shared = daoShared.findByPK(pk);
                if (shared != null) {
                    logger.error("Removing failed lock shared.");
                    daoShared.delete(shared);
                }
                // The remaining shares are read after the delete, so the deleted row is not among
                // them. Example: lock L shared with A and B; a failure for A removes A's row, this
                // query returns B's row and the lock status stays; a later failure for B leaves an
                // empty list and L is set to NONE.
                List<GlamSrmSharedAccessPoint> sharedOthers = daoShared.findLockSharedWith(op.
                        getLockId());

                // Check if we need to update the lock status.
                if (sharedOthers == null || sharedOthers.isEmpty()) {
                    LockDao daoLock = new LockDao();
                    daoLock.setSessionFactory(daoSrm.getSessionFactory());

                    // A lock id that no longer resolves is skipped without a message; the call
                    // still reports updated.
                    GlamAccessPoint ap = daoLock.findLockById(op.getLockId());

                    if (ap != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Not shared with anyone...updating.");
                        }
                        // Only the lock's share status is reset; the lock record itself stays.
                        ap.setAccessPointShareStatus(IShareLockEnums.eLockShareStatus.NONE);
                        daoLock.update(ap);
                    }

                }

                result.setResult(op);
                ResultUtils.updated(result);
            } catch (HibernateException ex) {
                logger.error("Unable to create shared access point." + ex);

                serviceErrors.add(new InternalServerError("General error. " + ex,
                        "SFC_ERR_GENERAL"));
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Hands a key transfer to daoSrm.transferKey together with the caller's id as the
     * last-changed-by value. The body is set as the result up front, so every outcome, errors
     * included, echoes the request.
     */
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path(value = "/transfer/key")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmKeyTransfer, ServiceErrorList> transferKey(
            SrmKeyTransfer transferKey) throws IOException {
        ServiceResult<SrmKeyTransfer, ServiceErrorList> result = new ServiceResult<SrmKeyTransfer, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setResult(transferKey);
        result.setServiceResult(errors);
        String lastChangedBy = SecurityUtils.getUserId();

        if (transferKey != null) {
            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoSrm.getSessionFactory());

            try {
                // errors is replaced only if transferKey returns. If it throws, errors is still
                // the list already attached to the result, so the catch blocks add to the list the
                // client sees. If it returns null, that null is never attached: the original empty
                // list goes back with ok.
                errors = daoSrm.transferKey(transferKey, lastChangedBy);

                // A non-empty list from the DAO means the transfer was refused; it replaces the
                // attached list and the status becomes bad_request.
                if (errors != null && !errors.isEmpty()) {
                    result.setServiceResult(errors);
                    ResultUtils.bad_request(result);
                } else {
                    ResultUtils.ok(result);
                }
            } catch (NonUniqueResultException ex) {
                errors.add(new InternalServerError("Entry already exists." + ex,
                        "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (ConstraintViolationException ex) {
                errors.add(new InternalServerError("Entry already exists." + ex,
                        "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (HibernateException ex) {
                logger.error("Unable to transfer key [" + transferKey.getKeyId() +
                        "] to stakeholder [" + transferKey.getStakeholderId() + "]." + ex);

                errors.add(new InternalServerError("General error. " + ex,
                        "SFC_ERR_GENERAL"));
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Asks daoSrm to roll back the transfer of the key with the given path id. The DAO reports
     * problems by adding to the passed error list and returns the key; any error gives bad_request
     * with no key, otherwise the key is returned with ok.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_SRM"})
    @POST
    @Path(value = "/transfer/key/rollback/{keyId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Key, ServiceErrorList> transferKeyRollback(
            @PathParam("keyId") String keyId) throws IOException {
        ServiceResult<Key, ServiceErrorList> result = new ServiceResult<Key, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        if (keyId != null) {
            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoSrm.getSessionFactory());

            try {
                // errors is passed in and is the same list already attached to the result, so the
                // setServiceResult below re-attaches the same object.
                Key key = daoSrm.transferKeyRollback(keyId, errors);

                if (errors != null && !errors.isEmpty()) {
                    result.setServiceResult(errors);
                    ResultUtils.bad_request(result);
                } else {
                    result.setResult(key);
                    ResultUtils.ok(result);
                }
            } catch (NonUniqueResultException ex) {
                errors.add(new InternalServerError("Entry already exists." + ex,
                        "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (ConstraintViolationException ex) {
                errors.add(new InternalServerError("Entry already exists." + ex,
                        "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (HibernateException ex) {
                logger.error("Unable to rollback transfer key [" + keyId + "]." + ex);

                errors.add(new InternalServerError("General error. " + ex,
                        "SFC_ERR_GENERAL"));
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Same flow as transferKeyRollback, but calls daoSrm.transferKeySuccess for the key; the
     * returned key becomes the result only when the DAO added no errors.
     */
    @RolesAllowed({"GLAM_ADMIN", "GLAM_SRM"})
    @POST
    @Path(value = "/transfer/key/success/{keyId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Key, ServiceErrorList> transferKeySuccess(
            @PathParam("keyId") String keyId) throws IOException {
        ServiceResult<Key, ServiceErrorList> result = new ServiceResult<Key, ServiceErrorList>();
        ServiceErrorList errors = new ServiceErrorList();
        result.setServiceResult(errors);

        if (keyId != null) {
            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoSrm.getSessionFactory());

            try {
                Key key = daoSrm.transferKeySuccess(keyId, errors);

                if (errors != null && !errors.isEmpty()) {
                    result.setServiceResult(errors);
                    ResultUtils.bad_request(result);
                } else {
                    result.setResult(key);
                    ResultUtils.ok(result);
                }
            } catch (NonUniqueResultException ex) {
                errors.add(new InternalServerError("Entry already exists." + ex,
                        "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (ConstraintViolationException ex) {
                errors.add(new InternalServerError("Entry already exists." + ex,
                        "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (HibernateException ex) {
                logger.error("Unable to indicate transfer key [" + keyId + "] was a success."
                        + ex);

                errors.add(new InternalServerError("General error. " + ex,
                        "SFC_ERR_GENERAL"));
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Moves the key named in the body to the named stakeholder through
     * KeyDao.transferKeyToStakeholder, recording the caller's id, and echoes the body with the
     * updated status.
     */
    @PUT
    @Path(value = "/transfer/key/confirm")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmKeyTransfer, ServiceErrorList> transferKeyConfirm(
            SrmKeyTransfer op) throws IOException {
        ServiceResult<SrmKeyTransfer, ServiceErrorList> result = new ServiceResult<SrmKeyTransfer, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (op != null) {
            try {
                String lastId = SecurityUtils.getUserId();

                KeyDao daoKey = new KeyDao();
                daoKey.setSessionFactory(daoSrm.getSessionFactory());
                // Argument order is caller id, key id, then stakeholder id.
                daoKey.transferKeyToStakeholder(lastId, op.getKeyId(), op.getStakeholderId());

                result.setResult(op);
                ResultUtils.updated(result);
            } catch (NonUniqueResultException ex) {
                serviceErrors.add(new InternalServerError("Entry already exists."
                        + ex, "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (ConstraintViolationException ex) {
                serviceErrors.add(new InternalServerError("Entry already exists."
                        + ex, "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (HibernateException ex) {
                logger.error("Unable to transfer key [" + op.getKeyId() + "] to stakeholder ["
                        + op.getStakeholderId() + "]." + ex);

                serviceErrors.add(new InternalServerError("General error. " + ex,
                        "SFC_ERR_GENERAL"));
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Deletes the share row keyed by the body's (stakeholderId, lockId). Unlike failedLockShare,
     * it does not recheck the remaining shares or touch the lock's share status, and a missing row
     * is not an error.
     */
    @PUT
    @Path(value = "/transfer/key/failed")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmLockOperation, ServiceErrorList> transferKeyFailed(
            SrmLockOperation op) throws IOException {
        ServiceResult<SrmLockOperation, ServiceErrorList> result = new ServiceResult<SrmLockOperation, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (op != null) {

            SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
            daoShared.setSessionFactory(daoSrm.getSessionFactory());
            GlamSrmSharedAccessPointPK pk = new GlamSrmSharedAccessPointPK(op.
                    getStakeholderId(),
                    op.getLockId());

            try {
                GlamSrmSharedAccessPoint shared = daoShared.findByPK(pk);
                if (shared != null) {

                    logger.error("Removing failed key transfer share.");
                    daoShared.delete(shared);
                }

                result.setResult(op);
                ResultUtils.updated(result);
            } catch (NonUniqueResultException ex) {
                serviceErrors.add(new InternalServerError("Entry already exists."
                        + ex, "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (ConstraintViolationException ex) {
                serviceErrors.add(new InternalServerError("Entry already exists."
                        + ex, "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (HibernateException ex) {
                logger.error("Unable to create shared access point." + ex);

                serviceErrors.add(new InternalServerError("General error. " + ex,
                        "SFC_ERR_GENERAL"));
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Copies the body's schedule confirmation value onto the stored transaction schedule found by
     * a three-part key. A schedule that does not exist is only logged at debug level, and the body
     * is still echoed with the updated status.
     */
    @PUT
    @Path(value = "/schedule/confirm")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmSchedule, ServiceErrorList> scheduleConfirmation(
            SrmSchedule schedule) throws IOException {
        ServiceResult<SrmSchedule, ServiceErrorList> result = new ServiceResult<SrmSchedule, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (schedule != null) {

            // Argument order follows the constructor: lock id, object holder id, then transaction
            // id; swapping them would look up a different or missing schedule.
            GlamTransactionSchedulePK pk = new GlamTransactionSchedulePK(schedule.
                    getLockId(),
                    schedule.getObjHolderId(), schedule.getTransId());

            ScheduleDao daoSched = new ScheduleDao();
            daoSched.setSessionFactory(daoSrm.getSessionFactory());

            try {
                GlamTransactionSchedule glamSched = daoSched.findByPK(pk);
                if (glamSched != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Updating schedule confirmatino to : " + schedule.
                                getScheduleConfirmation());
                    }
                    // The value is copied as sent; this method does not check it.
                    glamSched.setSrmScheduleConfirmationStatus(schedule.getScheduleConfirmation());

                    daoSched.update(glamSched);
                } else {
                    logger.debug("Schdeule NULL.");
                }
                result.setResult(schedule);
                ResultUtils.updated(result);
            } catch (NonUniqueResultException ex) {
                serviceErrors.add(new InternalServerError("Entry already exists."
                        + ex, "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (ConstraintViolationException ex) {
                serviceErrors.add(new InternalServerError("Entry already exists."
                        + ex, "SFC_DUPLICATE"));
                ResultUtils.dulpicate(result);
            } catch (HibernateException ex) {
                logger.error("Unable to create shared access point." + ex);

                serviceErrors.add(new InternalServerError("General error. " + ex,
                        "SFC_ERR_GENERAL"));
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Lists stakeholders a page at a time, filtered by name. The total count and the page use the
     * same filter, so totRowCount is the number of matches, not the page size. Example: limit 20,
     * offset 40 and 55 matching rows give a list that echoes offset 40 and row count 20 with a
     * total of 55. Each entry gets the username of its linked user account.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<Stakeholder>> all(
            @DefaultValue("1000") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("keyBoxNo") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("name") String name) {
        Result<PaginationList<Stakeholder>> result = new Result<PaginationList<Stakeholder>>();
        PaginationList<Stakeholder> list = new PaginationList<Stakeholder>();
        list.setQueryOffset(offset);
        list.setQueryRowCount(limit);
        // buildFilter turns the name parameter, empty by default, into the Criterion used for both
        // the count and the page.
        Criterion filter = daoSrm.buildFilter(name);

        int cnt = daoSrm.getCount(GlamSrmStakeholder.class, filter);
        list.setTotRowCount(cnt);

        // orderOn defaults to keyBoxNo and is passed to daoSrm.list together with orderBy, limit
        // and offset.
        List<GlamSrmStakeholder> stakeholders = daoSrm.list(limit, offset, orderOn, orderBy, filter);

        BaseUserDao daoSysUser = new BaseUserDao();
        daoSysUser.setSessionFactory(daoSrm.getSessionFactory());

        if (stakeholders != null) {

            ConverterStakeholder conv = new ConverterStakeholder();

            for (GlamSrmStakeholder sh : stakeholders) {
                // The extended API form is built first; the them-to-us username is then taken from
                // the linked user record, not from the stakeholder row.
                Stakeholder stakeholder = conv.toExtendedAPIInstance(sh);

                if (logger.isDebugEnabled()) {
                    logger.debug("Finding user with id: " + sh.getShUserId());
                }

                // A stakeholder with no matching user is still listed, only without the username,
                // and a warning is logged.
                KrfUser usr = daoSysUser.findById(sh.getShUserId());

                if (usr != null) {
                    stakeholder.setShThemToUsUsername(usr.getUsrUsername());
                } else {
                    logger.warn("SRM user is null.");
                }

                list.getList().add(stakeholder);
            }

            // If the DAO returns null, the Result carries no list at all, yet the status below is
            // still ok.
            result.setResult(list);
        }

        ResultUtils.ok(result);
        return result;
    }

    /**
     * Creates a stakeholder after four checks, in order: field validation, a unique name, a
     * parsable service URL in this system's own details, and no stored stakeholder with the same
     * service URL. A failed check answers not_acceptable, with a result code where one is set.
     * Success returns the body with its new shId and ok.
     */
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Stakeholder, ServiceErrorList> addStakeholder(
            Stakeholder stakeholder) throws IOException {
        ServiceResult<Stakeholder, ServiceErrorList> result = new ServiceResult<Stakeholder, ServiceErrorList>();
        String lastChangedBy = SecurityUtils.getUserId();
        if (stakeholder != null) {
            result.setResult(stakeholder);

            // ValidateStakeholder errors are copied into a service error list, so the uniqueness
            // error below joins them in one response.
            ValidationErrorList validationErrors = new ValidateStakeholder().validate(stakeholder);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());

            // Check for uniqueness.
            GlamAccessObjectKey storedKey = null;
            GlamSrmStakeholder existingSh = null;
            boolean addKey = false;
            try {
                // A record returned by findByName, or a NonUniqueResultException because more than
                // one record matches, both count as a name clash. Any other Hibernate failure is
                // only logged, so existingSh stays null and the add goes on.
                existingSh = daoSrm.findByName(stakeholder.getShName());

                if (existingSh != null) {
                    result.setServiceResultCode("SFC_ERR_VALIDATION");
                    UniquenessError err = new UniquenessError();
                    err.setFieldName("shName");
                    serviceErrorList.add(err);
                }

            } catch (NonUniqueResultException ex) {
                logger.error("Stakeholder already exists.");
                result.setServiceResultCode("SFC_ERR_VALIDATION");
                UniquenessError err = new UniquenessError();
                err.setFieldName("shName");
                serviceErrorList.add(err);
            } catch (HibernateException ex) {
                logger.error("Could not add new key. " + ex);
            }

            if (serviceErrorList.getServiceErrorList().isEmpty()
                    && existingSh == null) {

                // Validate Service URL
                SystemDetailDao daoSysDetails = new SystemDetailDao();
                daoSysDetails.setSessionFactory(daoSrm.getSessionFactory());

                // The system's own details are needed to check its service URL; null means there
                // is nothing to check, and the request is refused with INVALID_SERVICE_URL and the
                // error list, which is empty on this path.
                GlamSystemDetails sysDetails = daoSysDetails.
                        findFirstAndOnlyCreate();
                if (sysDetails == null) {
                    ResultUtils.not_acceptable(result);
                    result.setServiceResultCode("INVALID_SERVICE_URL");
                    result.setServiceResult(serviceErrorList);
                    return result;
                }

                try {
                    if (logger.isDebugEnabled()) {
                        logger.debug("System service URL: " + sysDetails.
                                getSystemServiceUrl());
                    }
                    // The URL is built only to test that it parses; a MalformedURLException stops
                    // the add before any stakeholder is written.
                    URL url = new URL(sysDetails.getSystemServiceUrl());
                } catch (MalformedURLException ex) {
                    logger.warn("Service URL is incorrect.");
                    ResultUtils.not_acceptable(result);
                    result.setServiceResultCode("INVALID_SERVICE_URL");
                    result.setServiceResult(serviceErrorList);
                    return result;
                }

                try {

                    logger.error("FINDING USRLK: " + stakeholder.getShUrl());
                    GlamSrmStakeholder glamStakeholder = new ConverterStakeholder().
                            toDBOInstance(stakeholder);
                    // The service URL is read from the converted DBO, not from the body, so the
                    // duplicate check uses the value the converter produced, trimmed of
                    // surrounding spaces.
                    String url = glamStakeholder.getShServiceUrl();

                    int cnt = daoSrm.findByIdURLCount(url.trim());

                    // Zero stakeholders with that URL allows the insert; one or more gives
                    // STAKEHOLDER_EXISTS with no error list attached.
                    if (cnt <= 0) {
                        // daoSrm.addStakeholder returns the new id, which is written back into the
                        // echoed body; a null id is treated as a failed insert and gives
                        // internal_error.
                        String id = daoSrm.addStakeholder(stakeholder, lastChangedBy);
                        if (id != null) {
                            stakeholder.setShId(id);
                            ResultUtils.ok(result);
                            return result;
                        } else {
                            ResultUtils.internal_error(result);
                            return result;
                        }
                    } else {
                        if (logger.isInfoEnabled()) {
                            logger.info("Stakeholder already exists.");
                        }
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode("STAKEHOLDER_EXISTS");
                        return result;
                    }

                } catch (SrmStakeholderDao.UsernameException ex) {
                    // UsernameException is the DAO's own duplicate signal and maps to
                    // SFC_DUPLICATE with not_acceptable; it is caught before HibernateException,
                    // which becomes internal_error.
                    ResultUtils.not_acceptable(result);
                    result.setServiceResultCode("SFC_DUPLICATE");
                    return result;
                } catch (HibernateException ex) {
                    logger.error("Service received error while trying to add stakeholder. "
                            + ex);
                    ResultUtils.internal_error(result);
                    return result;
                }
            } else {
                // Reached on validation errors or a name clash; for a clash SFC_ERR_VALIDATION was
                // already set as the result code.
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }
    
    /**
     * Edits the name, service URL, description, share policy, active flag, tag and domain of a
     * stored stakeholder. The stakeholder must exist (teapot otherwise), pass validateUpdate and
     * keep a unique name. On success the saved record, converted back to its API form, replaces
     * the echoed body.
     */
    @RolesAllowed("GLAM_ADMIN")
    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Stakeholder, ServiceErrorList> updateStakeholder(
            Stakeholder stakeholder) throws IOException {
        ServiceResult<Stakeholder, ServiceErrorList> result = new ServiceResult<Stakeholder, ServiceErrorList>();
        String lastChangedBy = SecurityUtils.getUserId();
        if (stakeholder != null) {
            result.setResult(stakeholder);
            GlamSrmStakeholder glamSh = daoSrm.findById(stakeholder.getShId());

            if (glamSh == null) {
                ResultUtils.teapot(result);
                return result;
            }

            ValidationErrorList validationErrors = new ValidateStakeholder().
                    validateUpdate(stakeholder);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            // Attached now so that any uniqueness error added below is already part of the
            // response.
            result.setServiceResult(serviceErrorList);

            // Check for uniqueness.
            GlamAccessObjectKey storedKey = null;
            GlamSrmStakeholder existingSh = null;
            boolean addKey = false;
            try {
                existingSh = daoSrm.findByName(stakeholder.getShName());

                if (existingSh != null) {
                    
                    // The name may match the stakeholder being edited; only a match on a different
                    // id is a clash, so saving a record under its own name passes.
                    if(!existingSh.getShId().equals(glamSh.getShId())) {
                        result.setServiceResultCode("SFC_ERR_VALIDATION");
                        UniquenessError err = new UniquenessError();
                        err.setFieldName("shName");
                        serviceErrorList.add(err);
                    }
                    
                }

            } catch (NonUniqueResultException ex) {
                logger.error("Stakeholder already exists.");
                result.setServiceResultCode("SFC_ERR_VALIDATION");
                UniquenessError err = new UniquenessError();
                err.setFieldName("shName");
                serviceErrorList.add(err);
            } catch (HibernateException ex) {
                // As in addStakeholder, a general lookup failure is only logged and does not block
                // the update.
                logger.error("Could not update stakeholder details. " + ex);
            }

            if (serviceErrorList.getServiceErrorList().isEmpty()) {
                glamSh.setShName(stakeholder.getShName());
                String url = stakeholder.getShUrl().trim();
                if(!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                
                if(!url.endsWith("/glamservice")) {
                    url = url + "/glamservice";
                }
                
                if(logger.isDebugEnabled()) {
                    logger.debug("URL: " + url);
                }
                
                glamSh.setShServiceUrl(url);
                glamSh.setShDescription(stakeholder.getShDescription());
                glamSh.setShSharePolicy(stakeholder.getShPolicy());
                glamSh.setShIsActive(stakeholder.isShIsActive());
                
                // The change is stamped with the caller's id and the current time before the
                // record is saved.
                glamSh.setLastChangedBy(lastChangedBy);
                glamSh.setLastChangedOn(Calendar.getInstance().getTime());
                
                // The tag is handled only when the body carries one; daoSrm.handleStakeholderTag
                // returns the tag id to store. If it throws EntityNotFoundException, the failure
                // is logged and the previous tag id stays.
                if(stakeholder.getTag() != null) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Stakeholder now has a tag associated...nice.");
                    }
                    
                    try {
                        Integer tagId = daoSrm.handleStakeholderTag(stakeholder, lastChangedBy);
                        glamSh.setStakeholderTagId(tagId);
                    } catch (EntityNotFoundException e) {
                        logger.error("Could not find tagId " + e.getError().getFieldValue());
                    }
                    
                }
                
                // Check if domain updated.
                if(stakeholder.getDomain() != null && 
                        (glamSh.getStakeholderDomainId() == null 
                        || stakeholder.getDomain().getDomainId() != glamSh.getStakeholderDomainId().intValue())) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Updating default domain id from " + 
                                glamSh.getStakeholderDomainId() + 
                                " to " + stakeholder.getDomain().getDomainId());
                    }
                    // The domain is re-resolved only when the body names one and it differs from
                    // the stored id or none is stored. One side of the comparison is an int, so it
                    // is numeric. Example: stored 5 and body 5 skips this; stored 5 and body 7, or
                    // stored null and body 7, calls handleStakeholderDomain and stores the id it
                    // returns.
                    Integer domainId = daoSrm.handleStakeholderDomain(stakeholder);
                    glamSh.setStakeholderDomainId(domainId);
                }
                
                daoSrm.update(glamSh);
                ((ServiceResult) result).setResult(new ConverterStakeholder().toAPIInstance(glamSh));
                ResultUtils.updated(result);

            } else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Sets the them-to-us login, kept as a user account linked to the stakeholder through
     * shUserId. The requested username may not belong to a user other than the one already linked.
     * When the check passes, the linked user's name and password are overwritten, or, if no linked
     * user exists, daoSrm.addStakeholderUser is called.
     */
    @RolesAllowed("GLAM_ADMIN")
    @PUT
    @Path("/ttu/password")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Stakeholder, ServiceErrorList> ttuUpdatePassword(
            Stakeholder stakeholder) throws IOException {
        String lastChangedBy = SecurityUtils.getUserId();
        ServiceResult<Stakeholder, ServiceErrorList> result = new ServiceResult<Stakeholder, ServiceErrorList>();
        if (stakeholder != null) {
            result.setResult(stakeholder);

            ValidationErrorList validationErrors = new ValidateStakeholder().
                    validateThemToUsPwd(stakeholder);
            ServiceErrorList serviceErrorList = new ServiceErrorList();
            serviceErrorList.addAll(validationErrors.getValidationErrorList());
            
            // Check for uniqueness.
            KrfUser existingUser = null;
            GlamSrmStakeholder existingSh = null;
            BaseUserDao daoUser = new BaseUserDao();
            daoUser.setSessionFactory(daoSrm.getSessionFactory());
            boolean addKey = false;
            try {
                // Finding no user with the requested name means it is free, and no further check
                // is made.
                existingUser = daoUser.findByUsername(stakeholder.getShThemToUsUsername());

                if (existingUser != null) {
                    existingSh = daoSrm.findById(stakeholder.getShId());

                    // Stakeholder does not exist, return teapot.
                    if (existingSh == null) {
                        ResultUtils.teapot(result);

                        // Answer was discarded, return null.
                        result.setResult(null);
                        return result;
                    }

                    // A conflict needs both a linked user and a different owner of the name.
                    // Example: a stakeholder linked to user U1 asking for a name owned by U2 gets
                    // a ttuUsername UniquenessError, while a name owned by U1 passes. A
                    // stakeholder with no linked user never conflicts here.
                    if (existingSh.getShUserId() != null
                            && !existingSh.getShUserId().equals(existingUser.
                                    getUsrId())) {
                        result.setServiceResultCode("SFC_ERR_VALIDATION");
                        UniquenessError err = new UniquenessError();
                        err.setFieldName("ttuUsername");
                        serviceErrorList.add(err);
                    }
                }

            } catch (NonUniqueResultException ex) {
                // Several users matching the name are reported against the field shName, not
                // ttuUsername.
                logger.error("Stakeholder already exists.");
                result.setServiceResultCode("SFC_ERR_VALIDATION");
                UniquenessError err = new UniquenessError();
                err.setFieldName("shName");
                serviceErrorList.add(err);
            } catch (HibernateException ex) {
                logger.error("Could not update stakeholder details. " + ex);
            }

            if (serviceErrorList.getServiceErrorList().isEmpty()) {
                
                // Get stakeholder to check their id.
                GlamSrmStakeholder glamSh = daoSrm.findById(stakeholder.getShId());
                
                // The stakeholder is loaded again because existingSh is only set when the
                // requested username already exists.
                if(glamSh != null) {
                    existingUser = daoUser.findById(glamSh.getShUserId());
                    if(existingUser == null) {
                        daoSrm.addStakeholderUser(stakeholder, lastChangedBy);
                    } else {
                        // Username and password are copied from the body as given onto the linked
                        // user and saved through daoUser.update.
                        existingUser.setUsrUsername(stakeholder.getShThemToUsUsername());
                        existingUser.setUsrPassword(stakeholder.getShThemToUsPassword());
                        daoUser.update(existingUser);
                        ResultUtils.updated(result);
                    }
                }
                
            } else {
                ResultUtils.not_acceptable(result);
                result.setServiceResult(serviceErrorList);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }
    
    /**
     * Stores the body's us-to-them username and password on the stakeholder, stamped with the
     * caller and the current time. These are the same two record fields autoConfirmStakeholder
     * writes, so the later of the two calls decides the stored values. An unknown shId clears the
     * result and answers teapot.
     */
    @RolesAllowed("GLAM_ADMIN")
    @PUT
    @Path("/utt/password")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Stakeholder, ServiceErrorList> uttUpdatePassword(
            Stakeholder stakeholder) throws IOException {
        ServiceResult<Stakeholder, ServiceErrorList> result = new ServiceResult<Stakeholder, ServiceErrorList>();
        if (stakeholder != null) {
            result.setResult(stakeholder);
            
            GlamSrmStakeholder glamSh = daoSrm.findById(stakeholder.getShId());
            
            if(glamSh != null) {
                glamSh.setShSysToShUsername(stakeholder.getShUsToThemUsername());
                glamSh.setShSysToShPwd(stakeholder.getShUsToThemPassword());
                glamSh.setLastChangedBy(SecurityUtils.getUserId());
                glamSh.setLastChangedOn(Calendar.getInstance().getTime());
                daoSrm.update(glamSh);
                ResultUtils.updated(result);
                
            } else {
                result.setResult(null);
                ResultUtils.teapot(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }
    
    /**
     * Calls daoSrm.reqDeleteStakeholder for the path id on behalf of the caller. A null answer
     * means the stakeholder was not found and gives teapot; otherwise the returned stakeholder is
     * the body with ok. The result is cleared first, so a failure carries no body.
     */
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path("/{shId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Stakeholder, ServiceErrorList> deleteStakeholder(
            @PathParam("shId") String shId) throws IOException {
        ServiceResult<Stakeholder, ServiceErrorList> result = new ServiceResult<Stakeholder, ServiceErrorList>();
        if (shId != null) {

            result.setResult(null);
            try {
                String userId = SecurityUtils.getUserId();
                logger.error("User " + userId + " is deleting " + shId);

                Stakeholder sh = daoSrm.reqDeleteStakeholder(shId, userId);

                // Stakeholder could not be found.
                if (sh == null) {
                    ResultUtils.teapot(result);
                } else {
                    result.setResult(sh);
                    ResultUtils.ok(result);
                }
            } catch (HibernateException ex) {
                logger.error("Could not delete stakeholder. " + ex);
                ResultUtils.internal_error(result);
            }

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }
    
    
    /**
     * Calls daoSrm.deleteStakeholder for the path id, while DELETE /srm/{shId} goes through
     * reqDeleteStakeholder. Whatever the DAO returns, null included, is sent with ok; only a
     * Hibernate exception changes the status, to internal_error.
     */
    @DELETE
    @Path("/confirm/delete/{shId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Stakeholder, ServiceErrorList> deleteConfirmStakeholder(
            @PathParam("shId") String shId) throws IOException {
        ServiceResult<Stakeholder, ServiceErrorList> result = new ServiceResult<Stakeholder, ServiceErrorList>();
        if (shId != null) {

            result.setResult(null);
            try {
                String userId = SecurityUtils.getUserId();
                logger.error("Confirming stakeholder delete  " + userId + " is deleting " + shId);

                Stakeholder sh = daoSrm.deleteStakeholder(shId, userId);

                result.setResult(sh);
                ResultUtils.ok(result);
            } catch (HibernateException ex) {
                logger.error("Could not delete stakeholder. " + ex);
                ResultUtils.internal_error(result);
            }

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Shares each listed lock operation through daoSrm.shareLock with the caller's id. Items are
     * handled one by one: a null from the DAO means success, while a returned MultiServiceError or
     * a caught exception puts that item and its errors in the error list. Both lists go back
     * together in one result.
     */
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path(value = "/share")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>> shareLock(
            List<SrmLockOperation> shares) throws IOException {
        ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>> result = new ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>>();
        // Both lists are attached before the loop and filled in place as items are processed.
        List<SrmLockOperation> successfull = new ArrayList<SrmLockOperation>();
        MultiServiceErrorList<SrmLockOperation> errors = new MultiServiceErrorList<SrmLockOperation>();
        result.setResult(successfull);
        result.setServiceResult(errors);
        String userId = SecurityUtils.getUserId();

        if (shares != null) {
            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoSrm.getSessionFactory());

            for (SrmLockOperation op : shares) {
                if (op != null) {
                    try {
                        // Each item has its own try, so an exception for one operation does not
                        // stop the rest of the batch.
                        MultiServiceError<SrmLockOperation> schedError = daoSrm.shareLock(op, userId);
                        if (schedError == null) {
                            successfull.add(op);
                        } else {
                            errors.getMultiErrors().add(schedError);
                        }

                    } catch (NonUniqueResultException ex) {
                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        // The error list is linked into the MultiServiceError before the message
                        // is added; both hold the same list object, so the message still reaches
                        // the response.
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("Entry already exists."
                                + ex, "SFC_DUPLICATE"));
                    } catch (ConstraintViolationException ex) {
                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("Entry already exists."
                                + ex, "SFC_DUPLICATE"));
                    } catch (HibernateException ex) {
                        logger.error("Unable to create shared access point." + ex);

                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("General error. " + ex,
                                "SFC_ERR_GENERAL"));
                    }
                } else {
                    // Null entries are neither successes nor errors, so they appear in neither
                    // list.
                    logger.error("Lock operation null, ignoring.");
                }
            }

            // ok as soon as one item succeeded, even if others failed. Example: three operations
            // with one failure give ok, two successes and one error entry; an empty list, or one
            // where every item failed or was null, gives not_acceptable.
            if (!successfull.isEmpty()) {
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Same batch flow as shareLock, but each operation goes through daoSrm.preDeleteShareLock with
     * the caller's id; a null return counts as success.
     */
    @RolesAllowed("GLAM_ADMIN")
    @DELETE
    @Path(value = "/share")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>> deleteShareLock(
            List<SrmLockOperation> shares) throws IOException {
        ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>> result = new ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>>();
        List<SrmLockOperation> successfull = new ArrayList<SrmLockOperation>();
        MultiServiceErrorList<SrmLockOperation> errors = new MultiServiceErrorList<SrmLockOperation>();
        result.setResult(successfull);
        result.setServiceResult(errors);
        String userId = SecurityUtils.getUserId();

        if (shares != null) {
            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoSrm.getSessionFactory());

            for (SrmLockOperation op : shares) {

                if (op != null) {
                    try {
                        MultiServiceError<SrmLockOperation> schedError = daoSrm.
                                preDeleteShareLock(op, userId);

                        if (schedError == null) {
                            successfull.add(op);
                        } else {
                            errors.getMultiErrors().add(schedError);
                        }

                    } catch (NonUniqueResultException ex) {
                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("Entry already exists."
                                + ex, "SFC_DUPLICATE"));
                    } catch (ConstraintViolationException ex) {
                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("Entry already exists."
                                + ex, "SFC_DUPLICATE"));
                    } catch (HibernateException ex) {
                        logger.error("Unable to create shared access point." + ex);

                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("General error. " + ex,
                                "SFC_ERR_GENERAL"));
                    }
                } else {
                    logger.error("Lock operation null, ignoring.");
                }
            }

            if (!successfull.isEmpty()) {
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Same batch flow as shareLock, with each operation passed to daoSrm.updatePolicy with the
     * caller's id; a null return counts as success.
     */
    @RolesAllowed("GLAM_ADMIN")
    @PUT
    @Path(value = "/share/policy")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>> updatePolicy(
            List<SrmLockOperation> shares) throws IOException {
        ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>> result = new ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>>();
        List<SrmLockOperation> successfull = new ArrayList<SrmLockOperation>();
        MultiServiceErrorList<SrmLockOperation> errors = new MultiServiceErrorList<SrmLockOperation>();
        result.setResult(successfull);
        result.setServiceResult(errors);
        String userId = SecurityUtils.getUserId();

        if (shares != null) {
            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoSrm.getSessionFactory());

            for (SrmLockOperation op : shares) {

                if (op != null) {
                    try {
                        MultiServiceError<SrmLockOperation> schedError = daoSrm.updatePolicy(op, userId);
                        if (schedError == null) {
                            successfull.add(op);
                        } else {
                            errors.getMultiErrors().add(schedError);
                        }

                    } catch (NonUniqueResultException ex) {
                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("Entry already exists."
                                + ex, "SFC_DUPLICATE"));
                    } catch (ConstraintViolationException ex) {
                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("Entry already exists."
                                + ex, "SFC_DUPLICATE"));
                    } catch (HibernateException ex) {
                        logger.error("Unable to create shared access point." + ex);

                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("General error. " + ex,
                                "SFC_ERR_GENERAL"));
                    }
                } else {
                    logger.error("Lock operation null, ignoring.");
                }
            }

            if (!successfull.isEmpty()) {
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Same batch flow as shareLock, with each operation passed to daoSrm.transferLock with the
     * caller's id as the last-changed-by value.
     */
    @RolesAllowed("GLAM_ADMIN")
    @POST
    @Path(value = "/transfer")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>> transferLock(
            List<SrmLockOperation> shares) throws IOException {
        ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>> result = new ServiceResult<List<SrmLockOperation>, MultiServiceErrorList<SrmLockOperation>>();
        List<SrmLockOperation> successfull = new ArrayList<SrmLockOperation>();
        MultiServiceErrorList<SrmLockOperation> errors = new MultiServiceErrorList<SrmLockOperation>();
        result.setResult(successfull);
        result.setServiceResult(errors);
        String lastChangedBy = SecurityUtils.getUserId();

        if (shares != null) {
            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoSrm.getSessionFactory());

            for (SrmLockOperation op : shares) {

                if (op != null) {
                    try {
                        MultiServiceError<SrmLockOperation> schedError = daoSrm.
                                transferLock(op, lastChangedBy);
                        if (schedError == null) {
                            successfull.add(op);
                        } else {
                            errors.getMultiErrors().add(schedError);
                        }

                    } catch (NonUniqueResultException ex) {
                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("Entry already exists."
                                + ex, "SFC_DUPLICATE"));
                    } catch (ConstraintViolationException ex) {
                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("Entry already exists."
                                + ex, "SFC_DUPLICATE"));
                    } catch (HibernateException ex) {
                        logger.error("Unable to create shared access point." + ex);

                        ServiceErrorList serviceErrors = new ServiceErrorList();
                        MultiServiceError<SrmLockOperation> schedError = new MultiServiceError<SrmLockOperation>(op, serviceErrors);
                        errors.getMultiErrors().add(schedError);
                        serviceErrors.add(new InternalServerError("General error. " + ex,
                                "SFC_ERR_GENERAL"));
                    }
                } else {
                    logger.error("Lock operation null, ignoring.");
                }
            }

            if (!successfull.isEmpty()) {
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }

        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Restores a lock by clearing its deleted flag and returns it as a DLock with the updated
     * status. A lock id that does not resolve sets neither a result nor a status.
     */
    @POST
    @Path(value = "/transfer/rollback/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DLock, ServiceErrorList> transferRollback(
            @PathParam("lockId") String lockId) throws IOException {
        ServiceResult<DLock, ServiceErrorList> result = new ServiceResult<DLock, ServiceErrorList>();

        if (lockId != null) {

            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoSrm.getSessionFactory());
            GlamAccessPoint ap = daoLock.findLockById(lockId);

            if (ap != null) {
                // Only isDeleted changes; the lookup is outside the try, so only a Hibernate
                // failure from the update is mapped to internal_error.
                ap.setIsDeleted(false);

                try {
                    daoLock.update(ap);
                    // ConvertDLock builds the response form from the entity after the update call.
                    result.setResult(new ConvertDLock().toAPI(ap));
                    ResultUtils.updated(result);
                } catch (HibernateException ex) {
                    logger.error("Could not update lock deleted status.");
                    ResultUtils.internal_error(result);
                }
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Returns one stakeholder's action logs a page at a time, oldest first, each turned into a
     * generic SrmAction whose type names the stored action's class.
     */
    @GET
    @Path(value = "/logs/{shId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<SrmAction>> getActionLogs(
            @DefaultValue("10") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("keyBoxNo") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @PathParam("shId") String shId) {
        Result<PaginationList<SrmAction>> result = new Result<PaginationList<SrmAction>>();
        PaginationList<SrmAction> list = new PaginationList<SrmAction>();
        // The list is attached before it is filled, so the response carries it even when no log is
        // found.
        result.setResult(list);

        list.setQueryOffset(offset);
        list.setQueryRowCount(limit);

        SrmActionLogDao daoActionLog = new SrmActionLogDao();
        daoActionLog.setSessionFactory(daoSrm.getSessionFactory());
        Criterion filter = Expression.eq("glamStakeholder.shId", shId);
        // The count uses the same stakeholder filter, so totRowCount is every log of this
        // stakeholder, not just this page.
        list.setTotRowCount(daoActionLog.getCount(GlamSrmShNotificationLog.class, filter));
        // The page is ordered by shnlDateCreated ascending; limit and offset choose its rows.
        List<GlamSrmShNotificationLog> logs = daoActionLog.getList(GlamSrmShNotificationLog.class, limit, offset, Order.asc("shnlDateCreated"), filter);
        ObjectMapper mapper = JsonUtils.generateIgnoringMapper();
        // the stored actions keep what they carry in private fields without getters
        mapper.setVisibility(JsonMethod.FIELD, Visibility.ANY);

        // Each log holds its action Java-serialized (SrmUtils.create), as srmd reads it back;
        // only the queued action classes and what they carry are read.
        for (GlamSrmShNotificationLog log : logs) {
            try {
                // SrmUtils.read turns the stored bytes back into the action object; the mapper
                // then copies its fields into the generic SrmAction.
                Object action = SrmUtils.read(log.getShnlAction());
                SrmAction item = mapper.convertValue(action, SrmAction.class);
                // type holds the concrete class's simple name; a log holding an SrmActionConfirm,
                // for example, comes back with type "SrmActionConfirm", which lets the client tell
                // the actions apart.
                item.setType(action.getClass().getSimpleName());
                list.getList().add(item);
            } catch (IOException | ClassNotFoundException ex) {
                // A log whose bytes cannot be read is logged and left out, so the page may hold
                // fewer items than limit while totRowCount still counts it.
                logger.error("Could not read SRM action log " + log.getShnlId() + ": " + ex);
            }
        }

        ResultUtils.ok(result);
        return result;
    }

    /**
     * Builds an SrmActionShareLock around a new DLock, serializes it to JSON and stores it as a
     * notification log for the first stakeholder in name order. The returned ServiceResult is left
     * empty.
     */
    @POST
    @Path(value = "/testadd")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmAction, ServiceErrorList> addActionKey() throws IOException {
        ServiceResult<SrmAction, ServiceErrorList> result = new ServiceResult<SrmAction, ServiceErrorList>();

        SrmActionShareLock action = new SrmActionShareLock();
        DLock test = new DLock();
        // A random UUID gives each call a distinct lock id; the other lock fields are fixed.
        test.setLockId(UUID.randomUUID().toString());
        test.setLockDescription("Cheese");
        test.setLockSerialNo(305419896);
        test.setLockTagId(73588229205l);
        action.setLock(test);

        // Needs at least one stored stakeholder: with an empty list, get(0) throws and the request
        // fails before anything is written.
        GlamSrmStakeholder sh = daoSrm.list(10, 0, "shName", "ASC", null).get(0);

        DefaultClientConfig m_Clientcfg = new DefaultClientConfig();
        m_Clientcfg.getClasses().add(KrestManJAXBContextProvider.class);
        m_Clientcfg.getFeatures().put(
                "com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);

        ObjectMapper mapper = new ObjectMapper();
        // The pair puts JAXB annotations first and Jackson's own second, so a JAXB annotation wins
        // where both describe the same property; the same pair is set for reading and for writing.
        AnnotationIntrospector introspector = new AnnotationIntrospector.Pair(
                new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector());
        mapper.getDeserializationConfig().setAnnotationIntrospector(introspector);
        mapper.getSerializationConfig().setAnnotationIntrospector(introspector);
        // These JSON bytes become the log's action content.
        byte[] bjson = mapper.writeValueAsBytes(action);

        GlamSrmShNotificationLog log = new GlamSrmShNotificationLog();
        log.setShnlAction(bjson);
        log.setShnlDateCreated(Calendar.getInstance().getTime());
        // The log gets the current time as its creation time and a retry count of 3.
        log.setShnlRetryCount(3);
        log.setShnlShId(sh);

        try {
            SrmActionLogDao daoActionLog = new SrmActionLogDao();
            daoActionLog.setSessionFactory(daoSrm.getSessionFactory());
            daoActionLog.add(log);

        } catch (HibernateException ex) {
            // A Hibernate failure is only printed to standard output; the response is the same
            // empty result either way.
            System.out.println(ex);
        }
        return result;
    }

    /**
     * Reads up to ten action logs, oldest first, with a null filter, and prepares a mapper with
     * the same JAXB and Jackson pair as addActionKey; the returned result is always empty.
     */
    @GET
    @Path(value = "/testget")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmAction, ServiceErrorList> addActionKeyGet() throws IOException {
        ServiceResult<SrmAction, ServiceErrorList> result = new ServiceResult<SrmAction, ServiceErrorList>();

        SrmActionLogDao daoActionLog = new SrmActionLogDao();
        daoActionLog.setSessionFactory(daoSrm.getSessionFactory());
        List<GlamSrmShNotificationLog> logs = daoActionLog.getList(GlamSrmShNotificationLog.class, 10, 0, Order.asc("shnlDateCreated"), null);

        DefaultClientConfig m_Clientcfg = new DefaultClientConfig();
        m_Clientcfg.getClasses().add(KrestManJAXBContextProvider.class);
        m_Clientcfg.getFeatures().put(
                "com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);

        ObjectMapper mapper = new ObjectMapper();
        AnnotationIntrospector introspector = new AnnotationIntrospector.Pair(
                new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector());
        mapper.getDeserializationConfig().setAnnotationIntrospector(introspector);
        mapper.getSerializationConfig().setAnnotationIntrospector(introspector);

        for (GlamSrmShNotificationLog log : logs) {
        }
        return result;
    }
}
