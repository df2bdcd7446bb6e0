/*
 * Serves the /srmtosrm REST endpoints through which a peer system, logged in here as a local user,
 * shares, transfers and updates locks, keys, transactions, schedules and logs. Most handlers map
 * the principal's name to a KrfUser and then to its GlamSrmStakeholder. The transaction, schedule
 * and relay handlers instead look the stakeholder up by a unique id in the payload and accept it
 * only when isCaller matches it to the logged-in stakeholder. A stakeholder whose active flag is
 * explicitly false is turned away before any write. Work goes to the injected DAOs or to per-call
 * DAOs on the same session factory, and Hibernate exceptions become statuses in a ServiceResult.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.SrmKeyTransfer;
import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.api.daemon.DTransaction;
import com.elranix.glam.api.srm.SrmKey;
import com.elranix.glam.api.srm.SrmLog;
import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.glam.converter.ConverterDSchedule;
import com.elranix.glam.converter.ConverterLock;
import com.elranix.glam.dao.ActionLogDao;
import com.elranix.glam.dao.BaseUserDao;
import com.elranix.glam.dao.KeyDao;
import com.elranix.glam.dao.KeyholderDao;
import com.elranix.glam.dao.LockDao;
import com.elranix.glam.dao.SrmActionLogDao;
import com.elranix.glam.dao.SrmSharedAccessPointDao;
import com.elranix.glam.dao.SrmStakeholderAccessPointDao;
import com.elranix.glam.dao.SrmStakeholderDao;
import com.elranix.glam.dao.SrmStakeholderKeyDao;
import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dao.TransactionDao;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointUser;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPointPK;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InternalServerError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.srm.SrmActionOwnerLockChange;
import com.sun.jersey.api.core.InjectParam;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.stereotype.Component;

/**
 * SRM to SRM Access points REST API.
 */
@Component
@Path("/srmtosrm")
public class GlamSrmToSrmService {

    /**
     * Class-wide log4j logger. Several handlers wrap debug output in isDebugEnabled so the message
     * strings are only built when debug logging is on.
     */
    private static final Logger logger = Logger.getLogger(GlamSrmToSrmService.class);
    /**
     * Used both as the InvalidOperationError code and as the service result code whenever the
     * caller's stakeholder has its active flag set to false, so a peer can tell this rejection
     * apart from other not-acceptable replies.
     */
    public static final String ERR_SH_NOT_ACTIVE = "SH_NOT_ACTIVE";

    /**
     * DAO (Data Access Object) for Access Point entity.
     *
     * Injection is performed by IoC.
     */
    @InjectParam(value = "daoLock")
    LockDao daoLock;

    /**
     * DAO (Data Access Object) for stakeholder of SRM.
     *
     * Injection is performed by IoC.
     */
    @InjectParam(value = "daoSrm")
    SrmStakeholderDao daoSrm;

    /**
     * DAO (Data Access Object) for base users.
     *
     * Injection is performed by IoC.
     */
    @InjectParam(value = "daoBaseUsers")
    BaseUserDao daoBaseUsers;

    /**
     * Injected by JAX-RS for the current request. Every handler calls getUserPrincipal().getName()
     * on it without a null check, so an authenticated principal is a precondition for all
     * endpoints here.
     */
    @Context
    SecurityContext security;

    /**
     * Confirm access point operation either when creating new system. Or
     * confirming stakeholder share operation.
     *
     * @param stakeholder Stakeholder for this system.
     * @return Result containing the stakeholder with the unique id of this
     * system.
     * @throws IOException
     */
    @PUT
    @Path("/confirm")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Stakeholder, ServiceErrorList> confirmStakeholder(Stakeholder stakeholder) throws IOException {
        // The reply envelope and its error list are built before any check, so every branch,
        // including the bad-request one, returns a result whose error list is present.
        ServiceResult<Stakeholder, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        // A null body skips all lookups and only marks the result bad request.
        if (stakeholder != null) {
            // Resolves the caller in two queries: principal name to KrfUser, then user id to the
            // SRM stakeholder registered for that user. Unlike the other stakeholder handlers,
            // this one does not check the active flag, so an inactive stakeholder can still
            // confirm.
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                if (sh != null) {
                    try {
                        // SystemDetailDao is built per call and given daoSrm's session factory, so
                        // it reads and writes the same database as the injected DAOs.
                        SystemDetailDao daoSystemDetail = new SystemDetailDao();
                        daoSystemDetail.setSessionFactory(daoSrm.getSessionFactory());

                        // Create system details if first time.
                        GlamSystemDetails glamSystemDetails = daoSystemDetail.findFirstAndOnly();
                        // A fresh system has no details row; it is then created once with id 1,
                        // and later confirmations find and reuse it, so the unique name returned
                        // to peers stays the same across calls.
                        if (glamSystemDetails == null) {
                            glamSystemDetails = new GlamSystemDetails();
                            glamSystemDetails.setSystemId(1);
                            // A random UUID string becomes this system's unique name; it is the
                            // value written into the reply further down.
                            glamSystemDetails.setSystemUniqueName(UUID.randomUUID().toString());

                            // Seeded with the current time, nextInt(Integer.MAX_VALUE) yields a
                            // number from 0 to 2147483646, giving a display name such as
                            // glam-184467. Unlike the UUID, nothing here keeps two systems from
                            // drawing the same name.
                            Random r = new Random(System.currentTimeMillis());
                            int randomNo = r.nextInt(Integer.MAX_VALUE);
                            glamSystemDetails.setSystemName("glam-" + randomNo);

                            // Only reached on the first confirmation; afterwards findFirstAndOnly
                            // returns this row and this block is skipped.
                            daoSystemDetail.add(glamSystemDetails);
                        }

                        // Store their details and use my unique id inside their
                        // stakeholder for this system.
                        sh.setShSystemUniqueId(stakeholder.getShUniqueId());
                        // The incoming stakeholder object doubles as the reply, so these two lines
                        // must stay in this order: its shUniqueId is first stored in sh as the
                        // peer's id, then overwritten with this system's unique name. Example: the
                        // peer sends P and the local name is L; sh keeps P and the reply carries
                        // L.
                        stakeholder.setShUniqueId(glamSystemDetails.getSystemUniqueName());

                        // Confirmation and online status are set on the local stakeholder record
                        // and saved together with the peer's id in the single update below.
                        sh.setShShareConfirmStatus(IShareLockEnums.eConfirmation.CONFIRMED);
                        sh.setShShareSystemStatus(IShareLockEnums.eStatus.ONLINE);

                        daoSrm.update(sh);

                        result.setResult(stakeholder);
                        // Marked updated rather than created, since an existing stakeholder row is
                        // modified.
                        ResultUtils.updated(result);
                    } catch (NonUniqueResultException ex) {
                        // NonUniqueResultException and ConstraintViolationException are both
                        // reported as duplicates. Both are subtypes of HibernateException, so they
                        // must be caught before it; reversing the order would not compile.
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        // Any other Hibernate failure is logged and reported as an internal error,
                        // with the exception text appended to the message.
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    // A user without a stakeholder gets an EntityNotFoundError naming the
                    // stakeholder and teapot status; the bad-request status is kept for a null
                    // body.
                    logger.error("Stakeholder could not be found for logged in username : " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    ResultUtils.teapot(result);
                }
            } else {
                // The login resolved to no KrfUser; the error names the missing entity so the peer
                // can tell this apart from a missing stakeholder.
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.teapot(result);
            }
        } else {
            // Null body: no lookups, no error entry, only the bad-request status.
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Add a shared lock to the specified stakeholder.
     *
     * @param lock Lock of another stakeholder to add to the specified
     * stakeholder.
     * @return Result containing the lock operation when successful.
     * @throws IOException
     */
    @POST
    @Path("/share/lock")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmLockOperation, ServiceErrorList> addShareLock(DLock lock) throws IOException {
        // Same envelope pattern as the other handlers; the result stays empty unless the DAO
        // reports success.
        ServiceResult<SrmLockOperation, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);
        // SecurityUtils supplies the id recorded as the acting user; it is read up front and
        // passed to the DAO only on the success path.
        String lastChangedBy = SecurityUtils.getUserId();

        if (lock != null) {
            // Username to KrfUser, then user id to stakeholder; either missing is reported with
            // teapot and an EntityNotFoundError naming which entity was absent.
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        // Only an explicit FALSE blocks the call; a null active flag counts as
                        // active. The early return happens before the try block, so nothing is
                        // written for an inactive stakeholder.
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        // Setting ERR_SH_NOT_ACTIVE as the result code lets the peer distinguish
                        // this rejection from other not-acceptable outcomes.
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        // The debug line reads only the lock id from the request; no lookup
                        // happens before the DAO call.
                        if (logger.isDebugEnabled()) {
                            logger.debug("Find lock with ID: " + lock.getLockId() + " on this system.");
                        }

                        // add lock of stakeholder to this system.
                        SrmStakeholderAccessPointDao daoShAp = new SrmStakeholderAccessPointDao();
                        // The per-call stakeholder access point DAO uses daoLock's session
                        // factory. addSharedLockFromStakeholder creates the share of the incoming
                        // lock for this stakeholder and reports a refusal as false rather than by
                        // exception.
                        daoShAp.setSessionFactory(daoLock.getSessionFactory());
                        boolean success = daoShAp.addSharedLockFromStakeholder(lock, sh, lastChangedBy);
                        if (success) {
                            // On success the reply holds only the lock id from the request and the
                            // caller's stakeholder id, not the lock itself, and is marked created.
                            SrmLockOperation op = new SrmLockOperation();
                            op.setLockId(lock.getLockId());
                            op.setStakeholderId(sh.getShId());

                            result.setResult(op);
                            ResultUtils.created(result);
                        } else {
                            // A false return gets teapot status and a null result with no entry in
                            // the error list, so the peer sees no reason for the refusal.
                            ResultUtils.teapot(result);
                            result.setResult(null);
                        }
                    } catch (NonUniqueResultException ex) {
                        // In this handler the duplicate cases are also logged before being
                        // reported; the other handlers only log the general Hibernate branch.
                        logger.error("NonUniqueResultException - " + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        logger.error("ConstraintViolationException - " + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        // The same log message is used by the general Hibernate branch of every
                        // handler in this class, so it does not identify which endpoint failed.
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    // Stakeholder lookup failed for an existing user; reported with teapot like
                    // the missing-user case.
                    logger.error("Stakeholder could not be found for logged in username : " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    ResultUtils.teapot(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.teapot(result);
            }
        } else {
            // A null lock body only sets the bad-request status.
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Delete the specified shared lock from this system.
     *
     * @param lockId The unique identifier of the lock.
     * @return Result containing the lock operation, also when the lock was not
     * found.
     */
    @DELETE
    @Path("/share/lock/{lockId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmLockOperation, ServiceErrorList> delShareLock(@PathParam("lockId") String lockId) throws IOException {
        // The reply carries an SrmLockOperation echoing the path id; no lock details are returned.
        ServiceResult<SrmLockOperation, ServiceErrorList> result = new ServiceResult<SrmLockOperation, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);
        // The acting user id is read before any check; it is only used when the share link is
        // deleted with history.
        String lastChangedBy = SecurityUtils.getUserId();

        // Only a null id is rejected; an unknown id falls through to the lookup and is treated as
        // already deleted.
        if (lockId != null) {
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                // The lookup chain matches the other lock handlers: principal to user to
                // stakeholder, then the active check.
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        // An inactive stakeholder cannot remove shares; the early return leaves
                        // the lock and its share link untouched.
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        // find access obj with glam id
                        GlamAccessPoint existingLock = daoLock.findLockById(lockId);
                        // A lock unknown on this system is not an error: the reply is ok with an
                        // operation echoing the id and the caller's stakeholder id, so repeating a
                        // delete gives the same answer as the first one.
                        if (existingLock == null) {
                            // Did not exist with this stakeholder.
                            if (logger.isDebugEnabled()) {
                                logger.debug("Lock did not exists with this stakeholder.");
                            }
                            ResultUtils.ok(result);
                            SrmLockOperation op = new SrmLockOperation();
                            op.setLockId(lockId);
                            op.setStakeholderId(sh.getShId());
                            result.setResult(op);
                        } else {
                            // get previous stakeholder ap
                            GlamSrmStakeholderAccessPointPK pk = new GlamSrmStakeholderAccessPointPK(sh.getShId(), lockId);
                            GlamSrmStakeholderAccessPoint shareAp = null;
                            SrmStakeholderAccessPointDao daoShAp = new SrmStakeholderAccessPointDao();
                            daoShAp.setSessionFactory(daoLock.getSessionFactory());
                            shareAp = daoShAp.findByPK(pk);

                            if (shareAp != null) {
                                // Soft-delete the lock on this system.
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Lock shared with stakeholder, soft-deleting the lock.");
                                }
                                // The access point row is kept and only flagged deleted, then the
                                // share link is removed with a history entry attributed to
                                // lastChangedBy. The flag is written first, so a failure in
                                // deleteWithHistory leaves the lock flagged while the link is
                                // still present.
                                existingLock.setIsDeleted(Boolean.TRUE);
                                daoLock.update(existingLock);

                                daoShAp.deleteWithHistory(shareAp, lastChangedBy);
                            }

                            // The not-shared and deleted cases both end here with the same ok
                            // reply, so the peer cannot tell from the reply whether anything was
                            // removed.
                            SrmLockOperation op = new SrmLockOperation();
                            op.setLockId(lockId);
                            op.setStakeholderId(sh.getShId());
                            result.setResult(op);
                            ResultUtils.ok(result);
                        }
                    } catch (NonUniqueResultException ex) {
                        // Duplicate failures are reported without logging here; only the general
                        // Hibernate branch writes to the log.
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        // The general branch sets internal_error; the reply then carries no lock
                        // operation.
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    // Missing stakeholder or user in the delete path is reported with teapot, as
                    // in the add path.
                    logger.error("Stakeholder could not be found for logged in username : " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    ResultUtils.teapot(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.teapot(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Transfer a shared lock of the specified stakeholder to this system.
     *
     * @param lock Lock of another stakeholder to transfer to this system.
     * @return Result containing the lock operation when successful.
     * @throws IOException
     */
    @POST
    @Path("/share/transfer")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmLockOperation, ServiceErrorList> transferLock(DLock lock) throws IOException {
        // Same flow as the add endpoint, but the DAO moves the lock to this system instead of only
        // sharing it.
        ServiceResult<SrmLockOperation, ServiceErrorList> result = new ServiceResult<SrmLockOperation, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);
        // Passed to the transfer call as the acting user.
        String lastChangedBy = SecurityUtils.getUserId();

        if (lock != null) {
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                // Only a found stakeholder continues; the two else branches below report which
                // lookup failed.
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        // Inactive stakeholders are refused before the transfer DAO is even
                        // created.
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        if (logger.isDebugEnabled()) {
                            // The lock id is taken from the request body; there is no local lookup
                            // in this handler.
                            logger.debug("Find lock with ID: " + lock.getLockId() + " on this system.");
                        }

                        // transfer lock of stakeholder to this system.
                        SrmStakeholderAccessPointDao daoShAp = new SrmStakeholderAccessPointDao();
                        daoShAp.setSessionFactory(daoLock.getSessionFactory());
                        // transferSharedLockFromStakeholder does the whole transfer and returns
                        // false rather than throwing when it refuses; that case gets teapot with a
                        // null result and no error entry.
                        boolean success = daoShAp.transferSharedLockFromStakeholder(lock, sh, lastChangedBy);
                        if (success) {
                            SrmLockOperation op = new SrmLockOperation();
                            // The reply echoes the request's lock id and names the caller's
                            // stakeholder, marked created.
                            op.setLockId(lock.getLockId());
                            op.setStakeholderId(sh.getShId());

                            result.setResult(op);
                            ResultUtils.created(result);
                        } else {
                            ResultUtils.teapot(result);
                            result.setResult(null);
                        }
                    } catch (NonUniqueResultException ex) {
                        // Duplicate and constraint failures share the SFC_DUPLICATE code; they are
                        // reported but not logged in this handler.
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        // Logged with the class's shared failure message, then reported as
                        // SFC_ERR_GENERAL.
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    logger.error("Stakeholder could not be found for logged in username : " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    ResultUtils.teapot(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.teapot(result);
            }
        } else {
            // A null lock body only sets the bad-request status.
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Transfer a key of the specified stakeholder to this system.
     *
     * @param key Key of another stakeholder to transfer to this system.
     * @return Result containing the key transfer when successful.
     * @throws IOException
     */
    @POST
    @Path("/transfer/key")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmKeyTransfer, ServiceErrorList> transferKey(SrmKey key) throws IOException {
        // The key counterpart of the lock transfer: same lookups and active check, with the work
        // done by a stakeholder key DAO.
        ServiceResult<SrmKeyTransfer, ServiceErrorList> result = new ServiceResult<SrmKeyTransfer, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);
        // Passed on to transferKeyToThisSystem as the acting user.
        String lastChangedBy = SecurityUtils.getUserId();

        if (key != null) {
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                // Stakeholder resolution follows the login, not any id inside the key payload.
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        // An inactive stakeholder's key is not transferred; the early return skips
                        // the DAO.
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        if (logger.isDebugEnabled()) {
                            // Only the key id is read from the payload before the DAO call.
                            logger.debug("Find key with ID: " + key.getKeyId() + " on this system.");
                        }

                        // transfer key of stakeholder to this system.
                        SrmStakeholderKeyDao daoShKey = new SrmStakeholderKeyDao(daoLock.getSessionFactory());
                        boolean success = daoShKey.transferKeyToThisSystem(key, sh, lastChangedBy);
                        if (success) {
                            // On success the reply is an SrmKeyTransfer with the key id and
                            // stakeholder id, marked created; a false return gets teapot and a
                            // null result.
                            SrmKeyTransfer op = new SrmKeyTransfer();
                            op.setKeyId(key.getKeyId());
                            op.setStakeholderId(sh.getShId());

                            result.setResult(op);
                            ResultUtils.created(result);
                        } else {
                            ResultUtils.teapot(result);
                            result.setResult(null);
                        }
                    } catch (NonUniqueResultException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        // Any other Hibernate failure during the key transfer is logged with the
                        // class's shared message and reported as an internal error.
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    logger.error("Stakeholder could not be found for logged in username : " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    ResultUtils.teapot(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.teapot(result);
            }
        } else {
            // A null key body only sets the bad-request status.
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Lock status has been changed by the owner of a shared lock.
     *
     * @param lock Details of the updated lock.
     * @return Result containing the lock with the newest status.
     * @throws IOException
     */
    @POST
    @Path("/share/lock/owner/change")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DLock, ServiceErrorList> ownerLockChanged(DLock lock) throws IOException {
        // Reconciles lock status pushed by the stakeholder that owns the lock; the reply always
        // carries a DLock holding whichever state wins.
        ServiceResult<DLock, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (lock != null) {
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                // The stakeholder found here is also the one whose share row is required below.
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        // Inactive stakeholders cannot push status; the stored lock is left as it
                        // is.
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        if (logger.isDebugEnabled()) {
                            // The lock id from the request is used both for the local lookup and
                            // for the share-row key.
                            logger.debug("Find lock with ID: " + lock.getLockId() + " on this system.");
                        }

                        // find access obj with glam id
                        GlamAccessPoint existingLock = daoLock.findLockById(lock.getLockId());
                        SrmStakeholderAccessPointDao daoShAp = new SrmStakeholderAccessPointDao();
                        daoShAp.setSessionFactory(daoLock.getSessionFactory());
                        // A lock that exists here is discarded unless a share row links it to the
                        // calling stakeholder, so only a stakeholder the lock is shared with can
                        // push changes for it.
                        if (existingLock != null && daoShAp.findByPK(new GlamSrmStakeholderAccessPointPK(sh.getShId(), lock.getLockId())) == null) {
                            existingLock = null;
                        }
                        if (existingLock != null) {
                            // A missing stored last-change value counts as 0, so any incoming
                            // change wins. The comparison uses greater-or-equal, so ties also go
                            // to the sender: stored 1000 and incoming 1000 applies the sender's
                            // state; incoming 990 keeps the stored state.
                            int lastChange = existingLock.getAccessPointLastStatusChange() == null ? 0 : existingLock.getAccessPointLastStatusChange().intValue();
                            // Check if owner has newer status.
                            if (lock.getLastStatusChange() >= lastChange) {
                                // update our info with new change.
                                existingLock.setAccessPointLastStatusChange(lock.getLastStatusChange());
                                // Commission state, lock state and last-change value are all
                                // copied from the same request, so the stored set of values always
                                // comes from one sender.
                                existingLock.setAccessPointComStatus(lock.getLockCommissionState());
                                existingLock.setAccessPointStatus(lock.getLockState());
                                existingLock.setAccessPointLastStatusChange(lock.getLastStatusChange());

                                // Saved before replying, so the echoed lock matches what was
                                // stored.
                                daoLock.update(existingLock);

                                ResultUtils.ok(result);
                                result.setResult(lock);
                            } else {
                                // update owner with our copy.
                                lock.setLockCommissionState(existingLock.getAccessPointComStatus());
                                lock.setLockState(existingLock.getAccessPointStatus());
                                lock.setLastStatusChange(lastChange);

                                ResultUtils.ok(result);
                                result.setResult(lock);
                            }
                        } else {
                            // An unknown lock, or one not shared with the caller, returns the
                            // request unchanged with teapot status and no error entry.
                            logger.error("We do not have this lock shared.");
                            result.setResult(lock);
                            ResultUtils.teapot(result);
                        }
                    } catch (NonUniqueResultException ex) {
                        // Duplicate failures are reported with SFC_DUPLICATE; the result may still
                        // hold the request lock set earlier.
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    logger.error("Stakeholder could not be found for logged in username : " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    ResultUtils.teapot(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.teapot(result);
            }
        } else {
            // A null lock body only sets the bad-request status.
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Lock details have been changed through event on non-owned lock.
     *
     * @param lock Details of the updated lock.
     * @return Result containing the lock with the newest status.
     * @throws IOException
     */
    @POST
    @Path("/share/lock/nonowner/change")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DLock, ServiceErrorList> nonOwnerLockChanged(DLock lock) throws IOException {
        // Reconciles status sent by a stakeholder that does not own the lock, and fans the
        // accepted state out to the other stakeholders when the local lock is marked SHARED_TO.
        ServiceResult<DLock, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (lock != null) {
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                // The caller's stakeholder is needed only for the active check here; it is not
                // used to filter the lock.
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        // An inactive stakeholder's status report is refused before the lock is
                        // read.
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Find lock with ID: " + lock.getLockId() + " on this system.");
                        }

                        // find access obj with glam id
                        GlamAccessPoint existingLock = daoLock.findLockById(lock.getLockId());
                        // Unlike the owner handler, no share row for the caller is required; any
                        // lock known by id on this system is reconciled.
                        if (existingLock != null) {
                            // Same last-writer rule as the owner path: a null stored value counts
                            // as 0 and ties go to the sender, so equal timestamps apply the
                            // incoming state.
                            int lastChange = existingLock.getAccessPointLastStatusChange() == null ? 0 : existingLock.getAccessPointLastStatusChange().intValue();
                            // Check if sender has newer status.
                            if (lock.getLastStatusChange() >= lastChange) {
                                // update our info with new change.
                                existingLock.setAccessPointLastStatusChange(lock.getLastStatusChange());
                                existingLock.setAccessPointComStatus(lock.getLockCommissionState());
                                existingLock.setAccessPointStatus(lock.getLockState());
                                existingLock.setAccessPointLastStatusChange(lock.getLastStatusChange());

                                daoLock.update(existingLock);

                                // Status and result are set before the broadcast; a Hibernate
                                // failure while queuing notifications replaces the status through
                                // the catch blocks, after the lock update has already been passed
                                // to daoLock.update.
                                ResultUtils.ok(result);
                                result.setResult(lock);

                                // forward status to the other stakeholders if we are the owner
                                if (existingLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Owner is us, find all stakeholders to broadcast lock changes...");
                                    }

                                    // Only locks whose share status is SHARED_TO reach this point;
                                    // for any other lock the update stays local.
                                    SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                                    daoShared.setSessionFactory(daoLock.getSessionFactory());
                                    // findLockSharedWith returns the share rows for this access
                                    // point id; a null or empty list queues nothing.
                                    List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(existingLock.getAccessPointId());
                                    if (sharedWith != null && sharedWith.isEmpty() == false) {
                                        for (GlamSrmSharedAccessPoint shared : sharedWith) {
                                            if (logger.isDebugEnabled()) {
                                                // Reading the stakeholder's name dereferences the
                                                // share row's stakeholder, which the notification
                                                // below also uses.
                                                logger.debug("Broadcast to: " + shared.getGlamSrmStakeholder().getShName());
                                            }
                                            // Queue the lock change notification for this stakeholder.
                                            SrmActionOwnerLockChange shareLock = new SrmActionOwnerLockChange();
                                            shareLock.setLock(lock);

                                            // Each stakeholder gets its own
                                            // SrmActionOwnerLockChange wrapping the same request
                                            // lock, which already holds the accepted state;
                                            // SrmUtils.create turns it into a notification log row
                                            // that a fresh SrmActionLogDao stores.
                                            GlamSrmShNotificationLog log = SrmUtils.create(shareLock, shared.getGlamSrmStakeholder());

                                            SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                            daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                                            daoActionLog.add(log);
                                        }
                                    }
                                }
                            } else {
                                // update sender with our copy.
                                lock.setLockCommissionState(existingLock.getAccessPointComStatus());
                                // The sender's state is older: the request is rewritten with the
                                // stored commission state, lock state and last-change value and
                                // sent back, with no database write and no broadcast.
                                lock.setLockState(existingLock.getAccessPointStatus());
                                lock.setLastStatusChange(lastChange);

                                ResultUtils.ok(result);
                                result.setResult(lock);
                            }
                        } else {
                            // A lock unknown here returns the request unchanged with teapot
                            // status.
                            logger.error("We do not have this lock shared.");
                            result.setResult(lock);
                            ResultUtils.teapot(result);
                        }
                    } catch (NonUniqueResultException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        // Logged with the shared message and reported as an internal error;
                        // earlier writes in this call were already issued.
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    logger.error("Stakeholder could not be found for logged in username : " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    ResultUtils.teapot(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.teapot(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Details inside a lock have been changed on the owner's end.
     *
     * @param lock The updated lock.
     * @return Result containing the updated lock.
     * @throws IOException
     */
    @PUT
    @Path("/shared/lock/updated")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DLock, ServiceErrorList> shareLockDetailsUpdated(DLock lock) throws IOException {
        // Copies descriptive text changed by the lock's owner; status fields are not touched by
        // this endpoint.
        ServiceResult<DLock, ServiceErrorList> result = new ServiceResult<>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (lock != null) {
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                // The stakeholder is resolved only for the active check; the lock is not matched
                // against it.
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        // An inactive stakeholder cannot update lock details.
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Find lock with ID: " + lock.getLockId() + " on this system.");
                        }

                        // find access obj with glam id
                        GlamAccessPoint existingLock = daoLock.findLockById(lock.getLockId());
                        // The converter is created before the existence check but is used only
                        // when the lock is found.
                        ConverterLock conv = new ConverterLock();

                        // No share-row check is made; any lock known by id is updated.
                        if (existingLock != null) {
                            // update our info with new change.
                            existingLock.setAccessPointDescription(lock.getLockDescription());
                            existingLock.setAccessPointComment(lock.getLockComment());

                            // Only description and comment come from the request. The converter
                            // derives a GlamAccessPointUser from the updated access point, and
                            // that derived object, not existingLock, is passed to daoLock.update.
                            GlamAccessPointUser apUser = conv.updateUserLockFromDBOIntance(existingLock);

                            daoLock.update(apUser);

                            ResultUtils.ok(result);
                            result.setResult(lock);
                        } else {
                            // A lock unknown here returns the request unchanged with teapot status
                            // and no error entry.
                            logger.error("We do not have this lock shared.");
                            result.setResult(lock);
                            ResultUtils.teapot(result);
                        }
                    } catch (NonUniqueResultException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    logger.error("Stakeholder could not be found for logged in username : " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    // Lookup failures in this handler are reported as not acceptable, whereas the
                    // lock share and transfer handlers use teapot for the same case.
                    ResultUtils.not_acceptable(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Delete a shared lock as confirmed by the stakeholder.
     *
     * @param op The unique identifier of the lock and stakeholder id.
     * @return Result marked ok when the shared lock was deleted, otherwise not
     * acceptable.
     */
    @DELETE
    @Path("/share/confirm")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmLockOperation, ServiceErrorList> deleteConfirmShareLock(SrmLockOperation op) throws IOException {
        // Unlike the other handlers, the caller's user and stakeholder are not resolved; the lock
        // and stakeholder come only from the operation body, with SecurityUtils supplying the
        // acting user id.
        ServiceResult<SrmLockOperation, ServiceErrorList> result = new ServiceResult<SrmLockOperation, ServiceErrorList>();
        // Stays null unless the DAO reports success; the final status depends on it alone.
        SrmLockOperation successfull = null;
        ServiceErrorList errors = new ServiceErrorList();

        // The result body is set to null here and not reassigned later, so the reply carries only
        // the status and the error list.
        result.setResult(successfull);
        result.setServiceResult(errors);
        String userId = SecurityUtils.getUserId();

        if (op != null && op != null) {
            LockDao daoLock = new LockDao();
            daoLock.setSessionFactory(daoSrm.getSessionFactory());
            if (op != null) {
                try {
                    // A true return from delShareLock counts as success and copies op into
                    // successfull.
                    boolean schedError = daoSrm.delShareLock(op, userId);
                    if (schedError) {
                        successfull = op;
                    }
                } catch (NonUniqueResultException ex) {
                    // The catch blocks only add to the error list and set no status; successfull
                    // is still null, so the status below becomes not acceptable.
                    errors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                } catch (ConstraintViolationException ex) {
                    errors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                } catch (HibernateException ex) {
                    logger.error("Unable to create shared access point." + ex);
                    errors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                }
            } else {
                logger.error("Lock operation null, ignoring.");
            }

            // Ok on success; any DAO false or exception ends as not acceptable.
            if (successfull != null) {
                ResultUtils.ok(result);
            } else {
                ResultUtils.not_acceptable(result);
            }
        } else {
            // A null operation body only sets the bad-request status.
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Receive and log a transaction made on another stakeholder by specified
     * owner.
     *
     * @param transaction Transaction received from the stakeholder.
     * @return Result with the outcome of the operation.
     * @throws IOException
     */
    @POST
    @Path("/share/transaction/to/lock/owner")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<DLock, ServiceErrorList> shareTransaction(DTransaction transaction) throws IOException {
        // Logged at info level on every call, before any validation.
        logger.info("shareTransaction");
        ServiceResult<DLock, ServiceErrorList> result = new ServiceResult<DLock, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (transaction != null) {
            // The sending stakeholder is resolved from the login and recorded as the owner of the
            // stored transaction.
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        // An inactive stakeholder's transaction is refused before any lookup or
                        // write.
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        // Create the transaction if it is not yet known.
                        TransactionDao daoTrans = new TransactionDao();
                        daoTrans.setSessionFactory(daoLock.getSessionFactory());
                        // The transaction id from the request is the duplicate check: when a
                        // transaction with that id already exists the whole block is skipped,
                        // nothing is written and no status is set on the reply.
                        GlamTransaction glamTrans = daoTrans.findByTransactionId(transaction.getTransId());
                        if (glamTrans == null) {
                            glamTrans = new GlamTransaction();
                            // Stored as not owned by this system, with the sending stakeholder's
                            // id recorded as owner.
                            glamTrans.setTransactionIsOwner(Boolean.FALSE);
                            glamTrans.setTransactionIdOwner(sh.getShId());

                            if (transaction.getTranStart() != null) {
                                // Dates become whole epoch seconds by integer division of
                                // milliseconds; for example 1500000000999 ms becomes 1500000000.
                                // Start and end are each optional and stay unset when absent.
                                glamTrans.setTransactionDateStart((int) (transaction.getTranStart().getTime() / 1000));
                            }
                            if (transaction.getTransEnd() != null) {
                                glamTrans.setTransactionDateEnd((int) (transaction.getTransEnd().getTime() / 1000));
                            }
                            if (transaction.getRadius() != null) {
                                // Radius is narrowed to float; a null radius leaves the field
                                // unset.
                                glamTrans.setTransactionGpsRadius(transaction.getRadius().floatValue());
                            }
                            // A location is stored only when both coordinates are present and
                            // non-zero, so a point lying exactly on the equator or the prime
                            // meridian is not stored.
                            if (transaction.getLatitude() != null && transaction.getLatitude() != 0 && transaction.getLatitude() != Double.NaN
                                    && transaction.getLongitude() != null && transaction.getLongitude() != 0 && transaction.getLongitude() != Double.NaN) {
                                // JTS coordinates take x then y, so longitude goes first: latitude
                                // 59.3 and longitude 18.1 give Coordinate(18.1, 59.3).
                                Coordinate coor = new Coordinate(transaction.getLongitude(), transaction.getLatitude());
                                glamTrans.setTransactionLocation(new GeometryFactory().createPoint(coor));
                            }

                            // Add schedules and check if we have access to others locks.
                            KeyholderDao daoKeyholder = new KeyholderDao();
                            // The keyholder and key DAOs are built once per transaction and reused
                            // for every schedule.
                            daoKeyholder.setSessionFactory(daoLock.getSessionFactory());

                            KeyDao daoKey = new KeyDao();
                            daoKey.setSessionFactory(daoLock.getSessionFactory());

                            Map<String, GlamAccessPoint> validAccessPoints = new HashMap<String, GlamAccessPoint>();
                            // A null schedule list stores the transaction with no schedules.
                            if (transaction.getSchedules() != null) {
                                ConverterDSchedule conv = new ConverterDSchedule();
                                for (DSchedule sched : transaction.getSchedules()) {

                                    // if exists we will check if the access obj belongs to us or a stakeholder.
                                    GlamAccessPoint checkLock = daoLock.findLockById(sched.getLockId());
                                    // Schedules naming a lock unknown on this system are logged
                                    // and skipped; neither a schedule row nor an action log entry
                                    // is written for them.
                                    if (checkLock != null) {
                                        // Only locks whose share status is SHARED_TO get a
                                        // schedule row plus any missing key and keyholder; for
                                        // other known locks only the action log entry below is
                                        // written.
                                        if (checkLock.getAccessPointShareStatus() == IShareLockEnums.eLockShareStatus.SHARED_TO) {
                                            // check key by id.
                                            GlamAccessObjectKey glamKey = daoKey.findKeyById(sched.getKeyId());
                                            // An unknown key is created from the schedule's serial
                                            // and box numbers, flagged as not owned, and stored
                                            // under the key id from the schedule, so a later
                                            // findKeyById with that id finds it.
                                            if (glamKey == null) {
                                                // key is unknown here, add it as a non-owned key.
                                                if (logger.isDebugEnabled()) {
                                                    logger.debug("Adding unknown key to our system");
                                                }
                                                glamKey = new GlamAccessObjectKey();
                                                glamKey.setAccessObjSerialNo(sched.getKeySerialNo());
                                                glamKey.setKeyBoxNo(sched.getKeyBoxNo());
                                                glamKey.setKeyIsOwner(false);
                                                daoKey.add(glamKey, sched.getKeyId());
                                            }

                                            // check holder by id.
                                            GlamObjholder glamKeyholder = daoKeyholder.findKeyholderById(sched.getObjHolderId());
                                            // An unknown holder is created from the first and last
                                            // names in the schedule and flagged as not owned.
                                            if (glamKeyholder == null) {
                                                glamKeyholder = new GlamObjholder();
                                                glamKeyholder.setUsrFirstname(sched.getObjHolderFirstName());
                                                glamKeyholder.setUsrLastname(sched.getObjHolderLastName());
                                                glamKeyholder.setObjholderIsOwner(false);
                                                daoKeyholder.add(glamKeyholder);
                                            }

                                            // Do not check if transaction matches with our stakeholder
                                            // transaction
                                            GlamTransactionSchedule glamSched = conv.toDBOInstance(sched);
                                            // Each schedule row is marked not owned and tagged
                                            // with the sending stakeholder's id.
                                            glamSched.setTransSchedIsOwner(Boolean.FALSE);
                                            glamSched.setSrmShId(sh.getShId());

                                            String jobCard = sched.getJobCard();
                                            String schedFieldA = sched.getSchedFieldA();
                                            String schedFieldB = sched.getSchedFieldB();

                                            // These debug calls are not wrapped in isDebugEnabled,
                                            // so String.format runs for every schedule whatever
                                            // the log level.
                                            logger.debug(String.format("saving job card: %s", jobCard));
                                            logger.debug(String.format("saving schedFieldA: %s", schedFieldA));
                                            logger.debug(String.format("saving schedFieldB: %s", schedFieldB));

                                            // Job card and the two free fields are set explicitly
                                            // after conversion, so the row holds the schedule's
                                            // values whatever the converter assigned.
                                            glamSched.setSchedJobCard(jobCard);
                                            glamSched.setSchedFieldA(schedFieldA);
                                            glamSched.setSchedFieldB(schedFieldB);

                                            // Schedules are only added to the transaction's
                                            // collection here; daoTrans.add below is the only save
                                            // call for the transaction.
                                            glamTrans.getGlamTransactionScheduleCollection().add(glamSched);
                                        }

                                        ActionLogDao daoActionLog = new ActionLogDao();
                                        daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                                        // An action log entry with the stakeholder, holder id and
                                        // lock id is written through a fresh ActionLogDao for
                                        // every schedule whose lock exists, whether or not the
                                        // lock is SHARED_TO.
                                        daoActionLog.srmSchedule(sh, sched.getObjHolderId(), sched.getLockId());
                                    } else {
                                        logger.error("Could not find specified lock on this system.");
                                    }
                                }
                            }

                            // Saved after every schedule is processed; a Hibernate failure in an
                            // earlier step skips this save, while keys, holders and log entries
                            // written before it were already passed to their DAOs. On success no
                            // status or body is set here.
                            daoTrans.add(glamTrans);
                        }
                    } catch (NonUniqueResultException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    logger.error("Stakeholder could not be found for logged in username : " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    // Lookup failures here are reported as not acceptable rather than teapot.
                    ResultUtils.not_acceptable(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Receive and log a transaction made on another stakeholder by specified
     * owner.
     *
     * @param transaction Transaction received from the stakeholder.
     * @return Result containing the transaction when created.
     * @throws IOException
     */
    @POST
    @Path("/share/owner/transaction/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmTransaction, ServiceErrorList> ownerShareTransaction(SrmTransaction transaction) throws IOException {
        // Logged at info level on every call, before validation.
        logger.info("ownerShareTransaction");
        ServiceResult<SrmTransaction, ServiceErrorList> result = new ServiceResult<SrmTransaction, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (transaction != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Finding stakeholder with unique id: " + transaction.getShUniqueId());
            }

            // The stakeholder comes from the unique id in the payload rather than from the login.
            // isCaller then requires it to be the logged-in user's own stakeholder, and a mismatch
            // is reported exactly like a missing stakeholder.
            GlamSrmStakeholder sh = daoSrm.findByUserUniqueId(transaction.getShUniqueId());
            if (sh != null && isCaller(sh)) {
                // check if stakeholder is active.
                if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                    // The active check runs only after the payload's stakeholder has been matched
                    // to the caller.
                    logger.error("Stakeholder is not active on this system.");
                    serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                    ResultUtils.not_acceptable(result);
                    result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                    return result;
                }

                try {
                    // createOwnerTransaction does all persistence; the request object is echoed
                    // back as the result with created status.
                    daoSrm.createOwnerTransaction(transaction, sh);

                    result.setResult(transaction);
                    ResultUtils.created(result);
                } catch (NonUniqueResultException ex) {
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (ConstraintViolationException ex) {
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (HibernateException ex) {
                    logger.error("Unable to create shared access point." + ex);
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                    ResultUtils.internal_error(result);
                }
            } else {
                // Covers both an unknown unique id and a stakeholder that is not the caller's; the
                // log shows only the unique id.
                logger.error("Stakeholder could not be found for unique id: " + transaction.getShUniqueId());
                serviceErrors.add(new EntityNotFoundError("stakeholder"));
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Delete bookings created by other systems.
     *
     * @param transaction Transaction holding the schedules to delete.
     * @return Result with the outcome of the operation.
     * @throws IOException
     */
    @DELETE
    @Path("/schedule/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmTransaction, ServiceErrorList> deleteSchedule(SrmTransaction transaction) throws IOException {
        ServiceResult<SrmTransaction, ServiceErrorList> result = new ServiceResult<SrmTransaction, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (transaction != null) {
            // Same payload lookup as the owner transaction endpoint, with isCaller tying the named
            // stakeholder to the login.
            GlamSrmStakeholder sh = daoSrm.findByUserUniqueId(transaction.getShUniqueId());
            if (sh != null && isCaller(sh)) {
                // check if stakeholder is active.
                if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                    logger.error("Stakeholder is not active on this system.");
                    serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                    ResultUtils.not_acceptable(result);
                    result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                    return result;
                }

                try {
                    // daoSrm.deleteSchedule receives the whole transaction and the matched
                    // stakeholder; the result body stays empty, and success is marked created even
                    // though this is a delete.
                    daoSrm.deleteSchedule(transaction, sh);

                    ResultUtils.created(result);
                } catch (NonUniqueResultException ex) {
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (ConstraintViolationException ex) {
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (HibernateException ex) {
                    logger.error("Unable to create shared access point." + ex);
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                    ResultUtils.internal_error(result);
                }
            } else {
                logger.error("Stakeholder could not be found for unique id: " + transaction.getShUniqueId());
                serviceErrors.add(new EntityNotFoundError("stakeholder"));
                // An unknown or mismatched stakeholder is reported as not acceptable with an
                // EntityNotFoundError.
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Update bookings created by other systems.
     *
     * @param transaction Transaction holding the schedules to update.
     * @return Result with the outcome of the operation.
     * @throws IOException
     */
    @PUT
    @Path("/schedule/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmTransaction, ServiceErrorList> updateSchedule(SrmTransaction transaction) throws IOException {
        ServiceResult<SrmTransaction, ServiceErrorList> result = new ServiceResult<SrmTransaction, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (transaction != null) {
            // Stakeholder from the payload's unique id, accepted only when isCaller confirms it is
            // the logged-in user's.
            GlamSrmStakeholder sh = daoSrm.findByUserUniqueId(transaction.getShUniqueId());
            if (sh != null && isCaller(sh)) {
                // check if stakeholder is active.
                if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                    logger.error("Stakeholder is not active on this system.");
                    serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                    ResultUtils.not_acceptable(result);
                    result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                    return result;
                }

                try {
                    // The DAO applies the schedule changes from the transaction for this
                    // stakeholder; success is marked created with an empty body.
                    daoSrm.updateSchedule(transaction, sh);

                    ResultUtils.created(result);
                } catch (NonUniqueResultException ex) {
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (ConstraintViolationException ex) {
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (HibernateException ex) {
                    logger.error("Unable to create shared access point." + ex);
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                    ResultUtils.internal_error(result);
                }
            } else {
                logger.error("Stakeholder could not be found for unique id: " + transaction.getShUniqueId());
                serviceErrors.add(new EntityNotFoundError("stakeholder"));
                // Same rejection as the delete endpoint for an unknown or mismatched stakeholder.
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Confirm the schedules of a shared transaction.
     *
     * @param transaction Transaction holding the schedules to confirm.
     * @return Result with the outcome of the operation.
     * @throws IOException
     */
    @POST
    @Path("/schedule/confirm")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmTransaction, ServiceErrorList> confirmShareTransaction(SrmTransaction transaction) throws IOException {
        ServiceResult<SrmTransaction, ServiceErrorList> result = new ServiceResult<SrmTransaction, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (transaction != null) {
            // The stakeholder comes from the login, not from the payload's unique id, so isCaller
            // is not needed here.
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        // The logged-in user's id is passed to confirmSchedules as the acting
                        // user, together with the transaction and its stakeholder; success is
                        // marked created with an empty body.
                        daoSrm.confirmSchedules(transaction, sh, user.getUsrId());

                        ResultUtils.created(result);
                    } catch (NonUniqueResultException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    // Missing stakeholder for the logged-in user is reported as not acceptable.
                    logger.error("Stakeholder could not be found for unique id: " + transaction.getShUniqueId());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    ResultUtils.not_acceptable(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Receive and create a transaction made on another stakeholder by specified
     * tenant.
     *
     * @param transaction Transaction received from the stakeholder.
     * @return Result with the outcome of the operation.
     * @throws IOException
     */
    @POST
    @Path("/share/relay/transaction/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmTransaction, ServiceErrorList> relayShareTransaction(SrmTransaction transaction) throws IOException {
        ServiceResult<SrmTransaction, ServiceErrorList> result = new ServiceResult<SrmTransaction, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (transaction != null) {
            // Stakeholder from the payload's unique id, accepted only when isCaller matches it to
            // the login.
            GlamSrmStakeholder sh = daoSrm.findByUserUniqueId(transaction.getShUniqueId());
            if (sh != null && isCaller(sh)) {
                // check if stakeholder is active.
                if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                    logger.error("Stakeholder is not active on this system.");
                    serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                    ResultUtils.not_acceptable(result);
                    result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                    return result;
                }

                try {
                    // Uses the same createOwnerTransaction as the owner endpoint. On success
                    // neither status nor body is set here; only the failure branches mark the
                    // result.
                    daoSrm.createOwnerTransaction(transaction, sh);
                } catch (NonUniqueResultException ex) {
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (ConstraintViolationException ex) {
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (HibernateException ex) {
                    logger.error("Unable to create shared access point." + ex);
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                    ResultUtils.internal_error(result);
                }
            } else {
                // An unknown or mismatched stakeholder is reported as not acceptable with an
                // EntityNotFoundError.
                logger.error("Stakeholder could not be found for unique id: " + transaction.getShUniqueId());
                serviceErrors.add(new EntityNotFoundError("stakeholder"));
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Received log from a stakeholder system.
     *
     * @param log Log entry received from the stakeholder.
     * @return Result with the outcome of the operation.
     * @throws IOException
     */
    @POST
    @Path("/log/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmLog, ServiceErrorList> logKeyLog(SrmLog log) throws IOException {
        ServiceResult<SrmLog, ServiceErrorList> result = new ServiceResult<SrmLog, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (log != null) {
            // The log's stakeholder is resolved from the login, not from any field in the log
            // body.
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        // daoSrm.logKeyLog stores the received log against the calling
                        // stakeholder; success is marked created with no body.
                        daoSrm.logKeyLog(log, sh);

                        ResultUtils.created(result);
                    } catch (NonUniqueResultException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    logger.error("Stakeholder could not be found for unique id: " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    // A missing stakeholder is reported as not acceptable.
                    ResultUtils.not_acceptable(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.not_acceptable(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Delete the stakeholder of the logged in user from this system.
     *
     * @return Result with the outcome of the operation.
     * @throws IOException
     */
    @DELETE
    @Path("/delete")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmTransaction, ServiceErrorList> deleteStakeholder() throws IOException {
        // Takes no body; the stakeholder removed is always the logged-in user's own.
        ServiceResult<SrmTransaction, ServiceErrorList> result = new ServiceResult<SrmTransaction, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        // Passed to the DAO as the acting user for the deletion.
        String lastChangedBy = SecurityUtils.getUserId();
        KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
        // There is no active-flag check here, so an inactive stakeholder can still remove itself.
        // When the user itself is not found, no error entry and no status are set.
        if (user != null) {
            GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
            if (sh != null) {
                try {
                    // daoSrm.deleteStakeholder does the removal; success is marked ok.
                    daoSrm.deleteStakeholder(sh, lastChangedBy);

                    ResultUtils.ok(result);
                } catch (NonUniqueResultException ex) {
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (ConstraintViolationException ex) {
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                    ResultUtils.dulpicate(result);
                } catch (HibernateException ex) {
                    logger.error("Unable to create shared access point." + ex);
                    serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                    ResultUtils.internal_error(result);
                }
            } else {
                logger.error("Stakeholder could not be found.");
                serviceErrors.add(new EntityNotFoundError("stakeholder"));
                // A missing stakeholder is reported as not acceptable.
                ResultUtils.not_acceptable(result);
            }
        }

        return result;
    }

    /**
     * Replace the serial of a shared lock of the specified stakeholder.
     *
     * @param lock Lock of another stakeholder holding the new serial.
     * @return Result containing the lock operation when successful.
     * @throws IOException
     */
    @POST
    @Path("/share/replace/lock")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmLockOperation, ServiceErrorList> replaceLock(DLock lock) throws IOException {
        // Same lookups and active check as the other lock endpoints; the DAO swaps the serial of
        // the shared lock.
        ServiceResult<SrmLockOperation, ServiceErrorList> result = new ServiceResult<SrmLockOperation, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (lock != null) {
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                // The stakeholder found here is passed to the DAO so the replacement applies to
                // this stakeholder's share.
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        // An inactive stakeholder cannot replace a lock serial.
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Find lock with ID: " + lock.getLockId() + " on this system.");
                        }

                        // replace the serial of the shared lock on this system.
                        SrmStakeholderAccessPointDao daoShAp = new SrmStakeholderAccessPointDao();
                        daoShAp.setSessionFactory(daoLock.getSessionFactory());
                        // replaceSharedLockSerial takes no acting user id, unlike the add and
                        // transfer calls; a false return gets teapot with a null result and no
                        // error entry.
                        boolean success = daoShAp.replaceSharedLockSerial(lock, sh);
                        if (success) {
                            SrmLockOperation op = new SrmLockOperation();
                            // The reply echoes the request's lock id with the caller's stakeholder
                            // id, marked created.
                            op.setLockId(lock.getLockId());
                            op.setStakeholderId(sh.getShId());

                            result.setResult(op);
                            ResultUtils.created(result);
                        } else {
                            ResultUtils.teapot(result);
                            result.setResult(null);
                        }
                    } catch (NonUniqueResultException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    logger.error("Stakeholder could not be found for logged in username : " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    // Missing stakeholder or user is reported with teapot, matching the share and
                    // transfer endpoints.
                    ResultUtils.teapot(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.teapot(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Replace the latch of a shared lock of the specified stakeholder.
     *
     * @param lock Lock of another stakeholder holding the new latch.
     * @return Result containing the lock operation when successful.
     * @throws IOException
     */
    @POST
    @Path("/share/replace/latch")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<SrmLockOperation, ServiceErrorList> replaceLatch(DLock lock) throws IOException {
        // Identical flow to the serial replacement apart from the DAO call.
        ServiceResult<SrmLockOperation, ServiceErrorList> result = new ServiceResult<SrmLockOperation, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);

        if (lock != null) {
            KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
            if (user != null) {
                // The caller's stakeholder scopes the latch replacement.
                GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
                if (sh != null) {
                    // check if stakeholder is active.
                    if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                        // An inactive stakeholder cannot replace a latch.
                        logger.error("Stakeholder is not active on this system.");
                        serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                        ResultUtils.not_acceptable(result);
                        result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                        return result;
                    }

                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Find lock with ID: " + lock.getLockId() + " on this system.");
                        }

                        // replace the latch of the shared lock on this system.
                        SrmStakeholderAccessPointDao daoShAp = new SrmStakeholderAccessPointDao();
                        daoShAp.setSessionFactory(daoLock.getSessionFactory());
                        // replaceSharedLockLatch applies the latch from the request to this
                        // stakeholder's share and returns false on refusal, which gets teapot with
                        // a null result.
                        boolean success = daoShAp.replaceSharedLockLatch(lock, sh);
                        if (success) {
                            SrmLockOperation op = new SrmLockOperation();
                            op.setLockId(lock.getLockId());
                            op.setStakeholderId(sh.getShId());

                            result.setResult(op);
                            ResultUtils.created(result);
                        } else {
                            ResultUtils.teapot(result);
                            result.setResult(null);
                        }
                    } catch (NonUniqueResultException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (ConstraintViolationException ex) {
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("Entry already exists." + ex, "SFC_DUPLICATE"));
                        ResultUtils.dulpicate(result);
                    } catch (HibernateException ex) {
                        // Any other Hibernate failure is logged with the shared message and
                        // reported as an internal error.
                        logger.error("Unable to create shared access point." + ex);
                        serviceErrors.add(new com.elranix.krest.manager.validator.InternalServerError("General error. " + ex, "SFC_ERR_GENERAL"));
                        ResultUtils.internal_error(result);
                    }
                } else {
                    logger.error("Stakeholder could not be found for logged in username : " + security.getUserPrincipal().getName());
                    serviceErrors.add(new EntityNotFoundError("stakeholder"));
                    ResultUtils.teapot(result);
                }
            } else {
                logger.error("User could not be found for logged in username : " + security.getUserPrincipal().getName());
                serviceErrors.add(new EntityNotFoundError("user"));
                ResultUtils.teapot(result);
            }
        } else {
            ResultUtils.bad_request(result);
        }

        return result;
    }

    /**
     * Returns true only when the login maps to a user, that user has a stakeholder, and that
     * stakeholder's id equals sh's. Example: the payload names stakeholder 7 while the login maps
     * to stakeholder 9, giving false. Objects.equals treats two null ids as equal. Each call
     * repeats the user and stakeholder queries.
     */
    private boolean isCaller(GlamSrmStakeholder sh) {
        KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
        // A missing user short-circuits to null instead of calling findByUserId.
        GlamSrmStakeholder caller = user == null ? null : daoSrm.findByUserId(user.getUsrId());
        return caller != null && Objects.equals(caller.getShId(), sh.getShId());
    }

    /**
     * SRM to SRM communication ping function.
     *
     * @return Returns time when result was generated.
     *
     * @throws IOException
     */
    @GET
    @Path("/ping")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Date, ServiceErrorList> srmToSrmPing() throws IOException {
        ServiceResult<Date, ServiceErrorList> result = new ServiceResult<Date, ServiceErrorList>();
        ServiceErrorList serviceErrors = new ServiceErrorList();
        result.setServiceResult(serviceErrors);
        // The current time is set before any check, so every reply, including rejections, carries
        // it.
        result.setResult(Calendar.getInstance().getTime());

        // The ping also checks the caller: an unknown user gets teapot, a user without a
        // stakeholder gets not acceptable, and an inactive stakeholder gets ERR_SH_NOT_ACTIVE.
        KrfUser user = daoBaseUsers.findByUsername(security.getUserPrincipal().getName());
        if (user != null) {
            GlamSrmStakeholder sh = daoSrm.findByUserId(user.getUsrId());
            if (sh != null) {
                // check if stakeholder is active.
                if (sh.getShIsActive() != null && sh.getShIsActive() == false) {
                    logger.error("Stakeholder is not active on this system.");
                    serviceErrors.add(new InvalidOperationError("SFC_ERR_GENERAL", ERR_SH_NOT_ACTIVE, "Stakeholder not active."));
                    ResultUtils.not_acceptable(result);
                    result.setServiceResultCode(ERR_SH_NOT_ACTIVE);
                    return result;
                }

                // Ok only for an active or unflagged stakeholder belonging to the logged-in user.
                ResultUtils.ok(result);
            } else {
                logger.error("Stakeholder could not be found against user id: " + user.getUsrId());
                serviceErrors.add(new EntityNotFoundError("stakeholder"));
                ResultUtils.not_acceptable(result);
            }
        } else {
            logger.error("User could not be found with username: " + security.getUserPrincipal().getName());
            serviceErrors.add(new EntityNotFoundError("user"));
            ResultUtils.teapot(result);
        }

        return result;
    }
}
