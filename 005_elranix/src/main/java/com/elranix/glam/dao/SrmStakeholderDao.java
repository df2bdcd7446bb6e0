/*
 * Stores SRM stakeholders through Hibernate and carries out the lock, key and schedule exchanges
 * with them. Each public method that begins a transaction commits on success, rolls back and
 * rethrows on a HibernateException, and always closes its session in finally; the private helpers
 * take the caller's session so their work joins that transaction. Work meant for a stakeholder is
 * not sent from here but queued as a GlamSrmShNotificationLog row holding a serialized SrmAction,
 * mostly built by SrmUtils.create. A lock share status of NONE or SHARED_TO marks a lock as held
 * by this system, and only such locks are shared, transferred or have their schedules relayed.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.IShareLockEnums.eConfirmation;
import com.elranix.glam.api.IShareLockEnums.eLockShareStatus;
import com.elranix.glam.api.IShareLockEnums.eScheduleConfirmation;
import com.elranix.glam.api.IShareLockEnums.eSharePolicy;
import com.elranix.glam.api.IShareLockEnums.eShareStatus;
import com.elranix.glam.api.IShareLockEnums.eStatus;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.SrmKeyTransfer;
import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.srm.SrmKey;
import com.elranix.glam.api.srm.SrmLog;
import com.elranix.glam.api.srm.SrmSchedule;
import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.glam.converter.ConvertDLock;
import com.elranix.glam.converter.ConverterDSchedule;
import com.elranix.glam.converter.ConverterKey;
import com.elranix.glam.converter.ConverterStakeholder;
import com.elranix.glam.converter.ConverterTag;
import com.elranix.glam.dbo.GlamAccessObject;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.elranix.glam.dbo.GlamAccessObjectKeyMin;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAccessPointLog;
import com.elranix.glam.dbo.GlamDomain;
import com.elranix.glam.dbo.GlamHisAccessObjectKey;
import com.elranix.glam.dbo.GlamHisAccessPoint;
import com.elranix.glam.dbo.GlamHisSystemuser;
import com.elranix.glam.dbo.GlamHisTransactionSchedule;
import com.elranix.glam.dbo.GlamNotification;
import com.elranix.glam.dbo.GlamObjHolderOnly;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.glam.dbo.GlamSrmShNotificationLog;
import com.elranix.glam.dbo.GlamSrmSharedAccessPoint;
import com.elranix.glam.dbo.GlamSrmSharedAccessPointPK;
import com.elranix.glam.dbo.GlamSrmStakeholder;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessObject;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessObjectPK;
import com.elranix.glam.dbo.GlamSrmStakeholderAccessPoint;
import com.elranix.glam.dbo.GlamSrmStakeholderObjholder;
import com.elranix.glam.dbo.GlamSrmStakeholderObjholderPK;
import com.elranix.glam.dbo.GlamSrmTransferHistory;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.dbo.GlamSystemuser;
import com.elranix.glam.dbo.GlamTag;
import com.elranix.glam.dbo.GlamTagAccessObject;
import com.elranix.glam.dbo.GlamTagAccessObjectPK;
import com.elranix.glam.dbo.GlamTagObjectHolder;
import com.elranix.glam.dbo.GlamTagObjectHolderPK;
import com.elranix.glam.dbo.GlamTransaction;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionSchedulePK;
import com.elranix.glam.exception.EntityNotFoundException;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.glam.utils.SrmUtils;
import com.elranix.hibernate.utils.SortingUtils;
import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfApplicationRole;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;
import com.elranix.krest.manager.dbo.KrfUserRole;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.MultiServiceError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.srm.SrmActionAddLock;
import com.elranix.sog.srm.SrmActionAutoDiscover;
import com.elranix.sog.srm.SrmActionDeleteLock;
import com.elranix.sog.srm.SrmActionDeleteSchedule;
import com.elranix.sog.srm.SrmActionDeleteStakeholder;
import com.elranix.sog.srm.SrmActionLogEvent;
import com.elranix.sog.srm.SrmActionTransForLockOwner;
import com.elranix.sog.srm.SrmActionTransferKey;
import com.elranix.sog.srm.SrmActionTransferLock;
import com.elranix.sog.srm.SrmActionUpdateSchedule;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

/**
 * Most collaborating DAOs are created with new inside each method and handed the method's open
 * session on each call, so their reads and writes join that method's transaction.
 */
public class SrmStakeholderDao extends Dao<GlamSrmStakeholder> {

    /**
     * Thrown by addStakeholder when the requested username already belongs to a system user,
     * keyholder or stakeholder. Because it is a HibernateException, that method's
     * HibernateException handler catches it, rolls back and rethrows it. It is a non-static inner
     * class, so it can only be constructed with an enclosing SrmStakeholderDao instance, which is
     * the case inside instance methods.
     */
    public class UsernameException extends HibernateException {

        public UsernameException(String s) {
            super(s);
        }

        public UsernameException(String string, Throwable root) {
            super(string, root);
        }

        public UsernameException(Throwable root) {
            super(root);
        }
    }
    /**
     * Property used for sorting when orderon is empty or is not a key of STATIC_ORDER_ON.
     */
    private static final String DEFAULT_ORDER_ON = "shName";
    /**
     * Maps the orderon values callers may send to entity property names; both shName and the
     * shorter name sort by shName. It is filled once in the static block and wrapped unmodifiable,
     * so no caller can add keys.
     */
    private static final Map<String, String> STATIC_ORDER_ON;
    private static final Logger logger = Logger.getLogger(SrmStakeholderDao.class);

    static {
        final Map<String, String> temp = new HashMap<>();
        temp.put("shName", "shName");
        temp.put("name", "shName");
        STATIC_ORDER_ON = Collections.unmodifiableMap(temp);
    }

    /**
     * Returns null when name is null or empty, meaning no filter. The value goes into a SQL LIKE
     * unchanged, so any wildcard such as % must already be part of name; it is combined through
     * the inherited and helper, starting from null.
     */
    public Criterion buildFilter(final String name) {
        Criterion filter = null;
        if (name != null && !name.isEmpty()) {
            filter = and(filter, Expression.like("shName", name));
        }
        return filter;
    }

    /**
     * Resolves the sort before paging: orderon picks the property through STATIC_ORDER_ON and
     * falls back to shName, while orderby is passed to SortingUtils.getOrderDirection for the
     * direction. For example orderon name becomes shName, and an unknown orderon such as foo also
     * becomes shName. orderon must not be null, since isEmpty is called on it; limit, offset and
     * filter go to getList unchanged.
     */
    public List<GlamSrmStakeholder> list(int limit, int offset, String orderon, String orderby, Criterion filter) {
        Order order = null;
        if (order == null) {
            if (!orderon.isEmpty()) {
                if (STATIC_ORDER_ON.containsKey(orderon)) {
                    order = SortingUtils.getOrderDirection(orderby, STATIC_ORDER_ON.get(orderon));
                } else {
                    order = SortingUtils.getOrderDirection(orderby, DEFAULT_ORDER_ON);
                }
            } else {
                order = SortingUtils.getOrderDirection(orderby, DEFAULT_ORDER_ON);
            }
        }


        return getList(GlamSrmStakeholder.class,
                limit, offset, order,
                filter);
    }

    /**
     * Exact match on shName. Callers in this class treat a null result as not found.
     */
    public GlamSrmStakeholder findByName(String name) {
        return findBy(GlamSrmStakeholder.class, Expression.eq("shName", name));
    }

    /**
     * Lookup by the primary id shId without a session argument; the overload that takes a Session
     * is the one used inside this class's transactions.
     */
    public GlamSrmStakeholder findById(String id) {
        return findBy(GlamSrmStakeholder.class, Expression.eq("shId", id));
    }

    /**
     * Counts stakeholders whose shServiceUrl equals url exactly, so any count above zero means
     * that URL is already registered.
     */
    public int findByIdURLCount(String url) {
        return getCount(GlamSrmStakeholder.class, Expression.eq("shServiceUrl", url));
    }

    public GlamSrmStakeholder findById(String id, Session s) {
        return findBy(GlamSrmStakeholder.class, Expression.eq("shId", id), s);
    }

    /**
     * shUserId is the login user id linked to the stakeholder; addStakeholder and
     * autoAddStakeholder use the session form to tell whether a user already belongs to a
     * stakeholder.
     */
    public GlamSrmStakeholder findByUserId(String id) {
        return findBy(GlamSrmStakeholder.class, Expression.eq("shUserId", id));
    }

    public GlamSrmStakeholder findByUserId(String id, Session s) {
        return findBy(GlamSrmStakeholder.class, Expression.eq("shUserId", id), s);
    }

    /**
     * shSystemUniqueId is the unique name a remote system gives for itself. autoAddStakeholder
     * calls this form, which runs without that method's open session, to detect a stakeholder that
     * is already registered.
     */
    public GlamSrmStakeholder findByUserUniqueId(String id) {
        return findBy(GlamSrmStakeholder.class, Expression.eq("shSystemUniqueId", id));
    }

    public GlamSrmStakeholder findByUserUniqueId(String id, Session s) {
        return findBy(GlamSrmStakeholder.class, Expression.eq("shSystemUniqueId", id), s);
    }

    /**
     * Creates only the login user for a stakeholder and links it to the GLAM_SRM_CLIENT
     * application role in one transaction; no stakeholder row is written. Returns the new user id,
     * or null when the role is missing, in which case the user is still committed without the
     * link. A HibernateException rolls back both writes and is rethrown.
     */
    public String addStakeholderUser(Stakeholder stakeholder, String lastChangedBy)
            throws HibernateException {

        String id = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Batch creation of stakeholder");
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            ConverterStakeholder conv = new ConverterStakeholder();

            // First and last name both take the stakeholder name; username and password are the
            // credentials the stakeholder uses to call this system, the them-to-us pair.
            KrfUser shUser = new KrfUser();
            shUser.setUsrFirstname(stakeholder.getShName());
            shUser.setUsrLastname(stakeholder.getShName());
            shUser.setUsrUsername(stakeholder.getShThemToUsUsername());
            shUser.setUsrPassword(stakeholder.getShThemToUsPassword());
            shUser.setUsrIsActive(true);

            BaseUserDao daoSysUser = new BaseUserDao();
            id = daoSysUser.add(shUser, s);

            ApplicationRoleDao daoRole = new ApplicationRoleDao();
            KrfApplicationRole role = daoRole.findByName("GLAM_SRM_CLIENT", s);
            if (role != null) {
                // The link key is a fixed first part, the same literal used by the other
                // application links in this class, followed by the new user id and the role id.
                KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", id, role.getAppRoleId());
                KrfUserApplication appRole = new KrfUserApplication(pk);
                UserApplicationDao daoUserApp = new UserApplicationDao();
                daoUserApp.addWithHistory(s, appRole, lastChangedBy);
            } else {
                logger.error("Could not find GLAM_SRM!");
                id = null;
            }

            // Committed even when the role lookup failed, so the user row persists in that case
            // while null is returned.
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            id = null;
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return id;
    }

    /**
     * Public wrapper that resolves or creates the stakeholder's tag in a session of its own. No
     * transaction is begun here, so the rollback only runs if the helper left one active; the
     * session is cleared and closed in every case. An EntityNotFoundException from the helper
     * passes through untouched.
     */
    public Integer handleStakeholderTag(Stakeholder stakeholder, String lastChangedBy)
            throws HibernateException, EntityNotFoundException {

        Session s = null;
        Integer tagId = null;
        try {
            s = sessionFactory.openSession();
            tagId = handleStakeholderTag(s, stakeholder, lastChangedBy);
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return tagId;
    }

    /**
     * Resolves the tag on the API stakeholder to a tag id inside the caller's session. No tag
     * gives null; a nonzero tagId must exist or EntityNotFoundException is thrown; a tagId of 0
     * means a new tag, which is converted, saved with history attributed to lastChangedBy, and its
     * generated id written back into stakeholder.getTag(). For example a tag sent with id 0 is
     * inserted, and the caller's tag object then carries the new id.
     */
    private Integer handleStakeholderTag(Session s, Stakeholder stakeholder, String lastChangedBy)
            throws HibernateException, EntityNotFoundException {

        Integer tagId = null;
        if (stakeholder.getTag() != null) {
            if (stakeholder.getTag().getTagId() != 0) {
                // uniqueResult gives null when no tag matches and throws NonUniqueResultException
                // if more than one does.
                GlamTag glamTag = (GlamTag) s.createCriteria(GlamTag.class)
                        .add(Expression.eq("tagId", stakeholder.getTag().getTagId())).uniqueResult();
                if (glamTag != null) {
                    tagId = glamTag.getTagId();
                } else {
                    logger.warn("Could not find specified tag.");
                    throw EntityNotFoundException.build("tagId", stakeholder.getTag().getTagId());
                }
            } else {
                ConverterTag convTag = new ConverterTag();
                GlamTag glamTag = convTag.toDBOInstance(stakeholder.getTag());

                TagDao tagDao = new TagDao();
                tagId = tagDao.addWithHistory(s, glamTag, lastChangedBy);
                stakeholder.getTag().setTagId(tagId);
            }
        }

        return tagId;
    }

    /**
     * Same session handling as the public handleStakeholderTag, applied to the domain; no
     * transaction is begun here either.
     */
    public Integer handleStakeholderDomain(Stakeholder stakeholder)
            throws HibernateException {

        Session s = null;
        Integer id = null;
        try {
            s = sessionFactory.openSession();
            id = handleStakeholderDomain(s, stakeholder);
        } catch (HibernateException ex) {
            if (s != null) {
                if (s.getTransaction() != null && s.getTransaction().isActive()) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.clear();
                s.close();
            }
        }

        return id;
    }

    /**
     * Only looks a domain up and never creates one: a missing domain object or an unknown domainId
     * gives null after a warning, and the stakeholder is then stored without a domain.
     */
    private Integer handleStakeholderDomain(Session s, Stakeholder stakeholder)
            throws HibernateException {

        Integer domainId = null;
        if (stakeholder.getDomain() != null) {
            GlamDomain glamDomain = (GlamDomain) s.createCriteria(GlamDomain.class)
                    .add(Expression.eq("domainId", stakeholder.getDomain().getDomainId())).uniqueResult();
            if (glamDomain != null) {
                domainId = glamDomain.getDomainId();
            } else {
                logger.warn("Could not find specified tag.");
            }
        }

        return domainId;
    }

    /**
     * Registers a stakeholder entered on this system. In one transaction it finds or creates the
     * login user, makes sure of the ROLE_SERVICE role and the GLAM_SRM_CLIENT application link,
     * resolves tag and domain, inserts the stakeholder as active, unconfirmed and offline, and
     * queues an SrmActionAutoDiscover notice describing this system to the new stakeholder.
     * Returns the new stakeholder id, or null after a rollback when the notice could not be
     * serialized; other failures roll back and rethrow.
     */
    public String addStakeholder(Stakeholder stakeholder, String lastChangedBy)
            throws HibernateException {

        String id = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Batch creation of stakeholder");
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            ConverterStakeholder conv = new ConverterStakeholder();
            GlamSrmStakeholder glamStakeholder = conv.toDBOInstance(stakeholder);
            // Provisional policy; the caller's policy replaces it further down, before the row is
            // saved.
            glamStakeholder.setShSharePolicy(eSharePolicy.NO_AUTH_REQ);

            // Prepared for the case where no user with this username exists; it is only saved in
            // the else branch below.
            KrfUser shUser = new KrfUser();
            shUser.setUsrFirstname(stakeholder.getShName());
            shUser.setUsrLastname(stakeholder.getShName());
            shUser.setUsrUsername(stakeholder.getShThemToUsUsername());
            shUser.setUsrPassword(stakeholder.getShThemToUsPassword());
            shUser.setUsrIsActive(true);

            BaseUserDao daoSysUser = new BaseUserDao();
            // An existing username is reused only if its user is not already a system user,
            // keyholder or stakeholder; otherwise UsernameException ends the whole registration
            // with a rollback.
            KrfUser checkUserName = daoSysUser.findByUsername(stakeholder.getShThemToUsUsername(), s);
            if (checkUserName != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found user with same username...maybe we can use it.");
                }
                SystemUserDao daoSystemUser = new SystemUserDao();
                GlamSystemuser sysUser = daoSystemUser.findById(checkUserName.getUsrId(), s);
                KeyholderDao daoKeyholder = new KeyholderDao();
                GlamObjholder objHolder = daoKeyholder.findKeyholderById(checkUserName.getUsrId(), s);
                SrmStakeholderDao daoSh = new SrmStakeholderDao();
                GlamSrmStakeholder checkSh = daoSh.findByUserId(checkUserName.getUsrId(), s);

                if (sysUser != null || objHolder != null || checkSh != null) {
                    logger.warn("User already exists for another purpose.");
                    throw new UsernameException("User already used in system.");
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Using user details");
                    }
                    id = checkUserName.getUsrId();
                }
            } else {
                // New user saved with history attributed to lastChangedBy; id now holds the user
                // id.
                id = daoSysUser.addWithHistory(s, shUser, lastChangedBy);
            }

            //get or create ROLE_SERVICE
            KrfRoleDao daoKrfRole = new KrfRoleDao();
            String roleId = daoKrfRole.findOrCreateRoleId("ROLE_SERVICE", s);
            //check if user is assign the ROLE_SERVICE. If not then assign.
            KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
            // ROLE_SERVICE is added only when findRoleForUser finds no such assignment, so a
            // reused user is not given the role a second time.
            KrfUserRole checkUserRole = daoBaseUserRole.findRoleForUser(id, roleId, s);
            if (checkUserRole == null) {
                if (logger.isInfoEnabled()) {
                    logger.info("Keyholder was not assigned 'ROLE_USER'...updating this.");
                }
                KrfUserRole baseUserRole = new KrfUserRole(roleId, id);
                daoBaseUserRole.add(baseUserRole, s);
            }

            ApplicationRoleDao daoRole = new ApplicationRoleDao();
            // A null role id aborts the registration: the HibernateException thrown below reaches
            // this method's handler, which rolls back the user and role work.
            String appRoleId = daoRole.findOrCreateRoleId("GLAM_SRM_CLIENT", s);
            if (appRoleId != null) {
                KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", id, appRoleId);
                KrfUserApplication appRole = new KrfUserApplication(pk);
                UserApplicationDao daoUserApp = new UserApplicationDao();
                // Uses the saveOrUpdate form, so an application link that a reused user may
                // already have is not inserted a second time.
                daoUserApp.saveOrUpdateWithHistory(s, appRole, lastChangedBy);
            } else {
                logger.error("Could not find GLAM_SRM_CLIENT.");
                id = null;
                throw new HibernateException("Could not find GLAM_SRM_CLIENT.");
            }

            Integer tagId = null;
            try {
                // A tag id that does not exist is logged and ignored, leaving the stakeholder
                // untagged; unlike the public handleStakeholderTag, the exception does not end the
                // registration.
                tagId = handleStakeholderTag(s, stakeholder, lastChangedBy);
            } catch (EntityNotFoundException e) {
                logger.error("could not find tagId" + e.getError().getFieldValue());
            }

            Integer domainId = handleStakeholderDomain(s, stakeholder);

            // At this point id is the user id; add below reassigns id to the new stakeholder id.
            glamStakeholder.setShUserId(id);
            glamStakeholder.setShDateCreated(Calendar.getInstance().getTime());
            glamStakeholder.setIsDeleted(false);
            glamStakeholder.setShShareConfirmStatus(eConfirmation.UNCONFIRMED);
            glamStakeholder.setShShareSystemStatus(eStatus.OFFLINE);
            glamStakeholder.setShDescription(stakeholder.getShDescription());
            // The SysToSh fields hold the credentials this system uses to call the stakeholder,
            // the us-to-them pair.
            glamStakeholder.setShSysToShUsername(stakeholder.getShUsToThemUsername());
            glamStakeholder.setShSysToShPwd(stakeholder.getShUsToThemPassword());
            glamStakeholder.setShSharePolicy(stakeholder.getShPolicy());
            glamStakeholder.setLastChangedBy(lastChangedBy);
            glamStakeholder.setLastChangedOn(Calendar.getInstance().getTime());
            glamStakeholder.setShIsActive(true);
            glamStakeholder.setStakeholderTagId(tagId);
            glamStakeholder.setStakeholderDomainId(domainId);

            // id switches from the user id to the new stakeholder id, which is what the method
            // returns.
            id = add(glamStakeholder, s);

            SystemDetailDao daoSysDetails = new SystemDetailDao();
            // The single system-details row supplies this system's unique name, display name and
            // service URL for the discover notice.
            GlamSystemDetails sysDetails = daoSysDetails.findFirstAndOnlyCreate(s);
            Stakeholder usToThem = new Stakeholder();
            usToThem.setShId(id);
            usToThem.setShUniqueId(sysDetails.getSystemUniqueName());
            usToThem.setShName(sysDetails.getSystemName());
            if (sysDetails.getSystemServiceUrl() != null) {
                String url = sysDetails.getSystemServiceUrl().trim();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                if (!url.endsWith("/glamservice")) {
                    url = url + "/glamservice";
                }
                usToThem.setShUrl(url);
            }

            // The credential pairs are swapped, so each side reads the notice from its own point
            // of view: what this system uses to reach the stakeholder becomes the stakeholder's
            // them-to-us pair, and the stakeholder's login here becomes its us-to-them pair.
            usToThem.setShThemToUsUsername(stakeholder.getShUsToThemUsername());
            usToThem.setShThemToUsPassword(stakeholder.getShUsToThemPassword());
            usToThem.setShUsToThemUsername(stakeholder.getShThemToUsUsername());
            usToThem.setShUsToThemPassword(stakeholder.getShThemToUsPassword());
            usToThem.setShPolicy(stakeholder.getShPolicy());

            SrmActionAutoDiscover action = new SrmActionAutoDiscover();
            // Writes the new stakeholder id back into the caller's object.
            stakeholder.setShId(id);
            action.setStakeholder(usToThem);
            // SrmUtils.create serializes the action addressed to glamStakeholder and can throw
            // IOException, which is handled below by rollback and a null return.
            GlamSrmShNotificationLog log = SrmUtils.create(action, glamStakeholder);

            SrmActionLogDao daoNotify = new SrmActionLogDao();
            daoNotify.add(log, s);

            s.getTransaction().commit();
        } catch (IOException ex) {
            // A serialization failure is not rethrown: the caller only sees null, and nothing
            // written by this registration is kept.
            logger.error("Could not write action log, rolling back");
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            return null;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            id = null;
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return id;
    }

    /**
     * Registers a stakeholder announced by a remote system, keyed on its unique id. If a
     * stakeholder with that unique id exists, returns its API form with the caller's shId and the
     * linked user's current username and password. Otherwise it creates a user under a free
     * username, the roles, and an inactive, unconfirmed, offline stakeholder, and returns the
     * caller's object carrying the username actually used. Returns null when the unique id is null
     * or the insert yields no id.
     */
    public Stakeholder autoAddStakeholder(Stakeholder stakeholder, String lastChangedBy)
            throws HibernateException {

        Stakeholder result = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Batch creation of stakeholder");
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            ConverterStakeholder conv = new ConverterStakeholder();
            // A null stakeholder raises NullPointerException, which the HibernateException handler
            // does not catch; only the finally block runs and closes the session.
            if (stakeholder != null) {
                if (stakeholder.getShUniqueId() != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Unique id to search for: " + stakeholder.getShUniqueId());
                    }
                    // This lookup is made without the session s, so it reads outside this
                    // transaction.
                    GlamSrmStakeholder checkExist = findByUserUniqueId(stakeholder.getShUniqueId());
                    if (checkExist == null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Stakeholder does NOT exist.");
                        }
                        GlamSrmStakeholder glamStakeholder = conv.toDBOInstance(stakeholder);
                        glamStakeholder.setShSharePolicy(eSharePolicy.NO_AUTH_REQ);

                        KrfUser shUser = new KrfUser();
                        shUser.setUsrFirstname(stakeholder.getShName());
                        shUser.setUsrLastname(stakeholder.getShName());
                        shUser.setUsrUsername(stakeholder.getShThemToUsUsername());
                        shUser.setUsrPassword(stakeholder.getShThemToUsPassword());
                        shUser.setUsrIsActive(true);

                        BaseUserDao daoSysUser = new BaseUserDao();
                        String username = stakeholder.getShThemToUsUsername();
                        KrfUser newSrmUser = null;
                        KrfUser checkUserName = daoSysUser.findByUsername(username, s);
                        newSrmUser = checkUserName;
                        // cnt widens the range of the random suffix after each collision.
                        int cnt = 0;
                        String id = null;
                        // Try random suffixes until the username is free or belongs to an unused plain user.
                        do {
                            // checkUserName is the user currently holding the candidate username;
                            // null means the name is free, and the loop ends with id still null so
                            // a new user is created.
                            if (checkUserName != null) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Found user with same username...maybe we can use it.");
                                }
                                SystemUserDao daoSystemUser = new SystemUserDao();
                                GlamSystemuser sysUser = daoSystemUser.findById(checkUserName.getUsrId(), s);
                                KeyholderDao daoKeyholder = new KeyholderDao();
                                GlamObjholder objHolder = daoKeyholder.findKeyholderById(checkUserName.getUsrId(), s);
                                SrmStakeholderDao daoSh = new SrmStakeholderDao();
                                GlamSrmStakeholder checkSh = daoSh.findByUserId(checkUserName.getUsrId(), s);

                                // A taken name gets a random number appended to the original
                                // username, not to the previous candidate. The first draw is from
                                // 0 to 9, the second from 0 to 10, and so on; for example base
                                // name site with a draw of 7 gives site7, and if site7 is also
                                // held by a user in use, the next draw is from 0 to 10.
                                if (sysUser != null || objHolder != null || checkSh != null) {
                                    // A new Random is seeded from the current time in milliseconds
                                    // on every collision.
                                    Random r = new Random(Calendar.getInstance().getTimeInMillis());
                                    int randName = r.nextInt(10 + cnt++);
                                    username = stakeholder.getShThemToUsUsername() + Integer.toString(randName);
                                    checkUserName = daoSysUser.findByUsername(username, s);

                                } else {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Using user details");
                                    }
                                    // A user that holds the candidate name but is not a system
                                    // user, keyholder or stakeholder is adopted instead of
                                    // creating a new one.
                                    id = checkUserName.getUsrId();
                                    break;

                                }
                            } else {
                                break;
                            }
                        } while (checkUserName != null);

                        // id is still null only when no user was adopted; the new user gets the
                        // final candidate name, which is also written back into the caller's
                        // stakeholder so the returned object carries it.
                        if (id == null) {
                            shUser.setUsrUsername(username);
                            id = daoSysUser.add(shUser, s);
                            stakeholder.setShThemToUsUsername(username);
                        }

                        //get or create ROLE_SERVICE
                        KrfRoleDao daoKrfRole = new KrfRoleDao();
                        String roleId = daoKrfRole.findOrCreateRoleId("ROLE_SERVICE", s);
                        //check if user is assign the ROLE_SERVICE. If not then assign.
                        KrfUserRoleDao daoBaseUserRole = new KrfUserRoleDao();
                        KrfUserRole checkUserRole = daoBaseUserRole.findRoleForUser(id, roleId, s);
                        if (checkUserRole == null) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Keyholder was not assigned 'ROLE_USER'...updating this.");
                            }
                            KrfUserRole baseUserRole = new KrfUserRole(roleId, id);
                            daoBaseUserRole.add(baseUserRole, s);
                        }

                        ApplicationRoleDao daoRole = new ApplicationRoleDao();
                        String appRoleId = daoRole.findOrCreateRoleId("GLAM_SRM_CLIENT", s);
                        if (appRoleId != null) {
                            KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", id, appRoleId);
                            KrfUserApplication appRole = new KrfUserApplication(pk);
                            UserApplicationDao daoUserApp = new UserApplicationDao();
                            daoUserApp.addWithHistory(s, appRole, lastChangedBy);
                        } else {
                            logger.error("Could not find GLAM_SRM_CLIENT.");
                            result = null;
                            throw new HibernateException("Could not find GLAM_SRM_CLIENT.");
                        }

                        glamStakeholder.setShUserId(id);
                        glamStakeholder.setShDateCreated(Calendar.getInstance().getTime());
                        glamStakeholder.setIsDeleted(false);
                        glamStakeholder.setShShareConfirmStatus(eConfirmation.UNCONFIRMED);
                        glamStakeholder.setShShareSystemStatus(eStatus.OFFLINE);
                        glamStakeholder.setShDescription(stakeholder.getShDescription());
                        glamStakeholder.setShSysToShUsername(stakeholder.getShUsToThemUsername());
                        glamStakeholder.setShSysToShPwd(stakeholder.getShUsToThemPassword());
                        glamStakeholder.setShSharePolicy(stakeholder.getShPolicy());
                        // lastChangedBy on the stakeholder comes from SecurityUtils.getUserId; the
                        // lastChangedBy argument only attributes the application-link history
                        // above.
                        glamStakeholder.setLastChangedBy(SecurityUtils.getUserId());
                        glamStakeholder.setLastChangedOn(Calendar.getInstance().getTime());
                        // Stored inactive, whereas addStakeholder stores its stakeholders active.
                        glamStakeholder.setShIsActive(false);

                        id = add(glamStakeholder, s);
                        // result is the caller's object, not a converted copy of the saved row.
                        if (id != null) {
                            result = stakeholder;
                        }

                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Stakeholder already exists.");
                        }
                        KrfUser srmUser = null;
                        BaseUserDao daoSysUser = new BaseUserDao();
                        // Fetches the user linked to the existing stakeholder; when that user is
                        // missing, result stays null and the method returns null.
                        KrfUser checkUserName = daoSysUser.findById(checkExist.getShUserId(), s);
                        if (checkUserName != null) {
                            Stakeholder existingSh = conv.toAPIInstance(checkExist);
                            // The returned copy keeps the caller's shId in place of the stored
                            // one.
                            existingSh.setShId(stakeholder.getShId());
                            existingSh.setShThemToUsUsername(checkUserName.getUsrUsername());
                            existingSh.setShThemToUsPassword(checkUserName.getUsrPassword());
                            result = existingSh;
                        }
                    }
                } else {
                    // A stakeholder without a unique id is neither looked up nor created; the
                    // empty transaction commits and null is returned.
                    result = null;
                }
            } else {
                throw new NullPointerException();
            }

            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            result = null;
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return result;
    }

    /**
     * Starts deletion of a stakeholder. A history row for its login user is written first. An
     * offline stakeholder is deleted at once through deleteStakeholder; an online one gets an
     * SrmActionDeleteStakeholder notice queued and its confirm status set to PENDING_DELETION,
     * leaving the rest for later. Returns the stakeholder as it was, or null when the id is
     * unknown.
     */
    public Stakeholder reqDeleteStakeholder(String id, String userId)
            throws HibernateException, IOException {

        Stakeholder oldStakeholder = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting stakeholder\n");
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            ConverterStakeholder conv = new ConverterStakeholder();
            GlamSrmStakeholder glamStakeholder = findById(id, s);
            if (glamStakeholder != null) {

                BaseUserDao daoSysUser = new BaseUserDao();
                // This DAO gets the session factory because findById below is called without the
                // session s.
                daoSysUser.setSessionFactory(sessionFactory);
                KrfUser shUser = daoSysUser.findById(glamStakeholder.getShUserId());
                if (shUser != null) {
                    // The history row marks the account DELETED before either branch runs, so it
                    // is also written when deletion is only pending.
                    logStakeholderAccountDelete(s, shUser, userId);
                }

                if (glamStakeholder.getShShareSystemStatus() == eStatus.OFFLINE) {
                    if (logger.isInfoEnabled()) {
                        logger.info("Stakeholder already offline, just delete.");
                    }
                    // deleteStakeholder opens and commits a session of its own, so its removal
                    // stands even if this outer transaction later rolls back.
                    deleteStakeholder(glamStakeholder.getShId(), userId);
                    oldStakeholder = conv.toAPIInstance(glamStakeholder);
                } else {

                    oldStakeholder = conv.toAPIInstance(glamStakeholder);
                    SrmActionDeleteStakeholder shareLock = new SrmActionDeleteStakeholder();
                    shareLock.setStakeholder(oldStakeholder);

                    GlamSrmShNotificationLog log = SrmUtils.create(shareLock, glamStakeholder);

                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                    daoActionLog.add(log, s);

                    // PENDING_DELETION marks the stakeholder as waiting on the remote side;
                    // s.update stores it with the requesting user.
                    glamStakeholder.setShShareConfirmStatus(eConfirmation.PENDING_DELETION);
                    glamStakeholder.setLastChangedBy(userId);
                    s.update(glamStakeholder);
                }
            }
            s.getTransaction().commit();
        } catch (IOException | HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            oldStakeholder = null;
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return oldStakeholder;
    }

    /**
     * Copies the user's fields, password included, into a GlamHisSystemuser row with action
     * DELETED, attributed to userId and stamped with the current time. The row is written by
     * daoHisSystemUser.add without the session s, through the session factory set on that DAO.
     */
    private void logStakeholderAccountDelete(Session s, KrfUser shUser, String userId) {
        DaoHistorySystemUser daoHisSystemUser = new DaoHistorySystemUser();
        daoHisSystemUser.setSessionFactory(sessionFactory);
        GlamHisSystemuser hsys = new GlamHisSystemuser();
        hsys.setLastChangedOn(Calendar.getInstance().getTime());
        hsys.setIsDeleted(shUser.getIsDeleted());
        hsys.setLastChangedBy(userId);
        hsys.setHisAction("DELETED");
        hsys.setUsrContactCellNo(shUser.getUsrContactCellNo());
        hsys.setUsrContactEmail(shUser.getUsrContactEmail());
        hsys.setUsrContactWorkNo(shUser.getUsrContactWorkNo());
        hsys.setUsrEmployeeNo(shUser.getUsrEmployeeNo());
        hsys.setUsrFirstname(shUser.getUsrFirstname());
        hsys.setUsrId(shUser.getUsrId());
        hsys.setUsrIsActive(shUser.getUsrIsActive());
        hsys.setUsrLastLogin(shUser.getUsrLastLogin());
        hsys.setUsrLastname(shUser.getUsrLastname());
        hsys.setUsrPassword(shUser.getUsrPassword());
        hsys.setUsrUsername(shUser.getUsrUsername());
        daoHisSystemUser.add(hsys);
    }

    /**
     * Removes a stakeholder and what hangs on it in one transaction: its GLAM_SRM_CLIENT link and
     * login user, the locks linked to it through stakeholder access-point rows (flagged deleted,
     * links removed), the shares of this system's locks with it, the stakeholder row, and its
     * GlamActionable rows. Returns the API form taken before any change, or null when the id is
     * unknown; a HibernateException rolls all of it back.
     */
    public Stakeholder deleteStakeholder(String id, String userId)
            throws HibernateException {

        Stakeholder oldStakeholder = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting stakeholder\n");
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            ConverterStakeholder conv = new ConverterStakeholder();
            GlamSrmStakeholder glamStakeholder = findById(id, s);
            if (glamStakeholder != null) {
                oldStakeholder = conv.toAPIInstance(glamStakeholder);

                BaseUserDao daoSysUser = new BaseUserDao();
                // A missing login user is only logged; the lock and share cleanup still runs.
                KrfUser shUser = daoSysUser.findById(glamStakeholder.getShUserId(), s);
                if (shUser != null) {

                    ApplicationRoleDao daoRole = new ApplicationRoleDao();
                    KrfApplicationRole role = daoRole.findByName("GLAM_SRM_CLIENT", s);
                    if (role != null) {
                        // Built from the same fixed first part and role id as when the link was
                        // created, so findByPk can find it; a missing link is skipped.
                        KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", shUser.getUsrId(), role.getAppRoleId());
                        KrfUserApplication appRole = null;

                        UserApplicationDao daoUserApp = new UserApplicationDao();
                        appRole = daoUserApp.findByPk(pk, s);
                        if (appRole != null) {
                            daoUserApp.deleteWithHistory(s, appRole, userId);
                        }
                    } else {
                        logger.error("Could not find GLAM_SRM_CLIENT.");
                    }
                    daoSysUser.deleteWithHistory(s, shUser, userId);
                } else {
                    logger.warn("Stakeholder user is missing...");
                }

                SrmStakeholderAccessPointDao daoShLocks = new SrmStakeholderAccessPointDao();
                LockDao daoLock = new LockDao();

                // offset is never advanced: each pass re-reads the first page of up to 1000 rows,
                // and the loop ends only when findStakeholderLocks returns an empty page, which
                // relies on the rows handled in a pass no longer matching.
                int offset = 0;
                int limit = 1000;

                int batch = 0;

                List<GlamSrmStakeholderAccessPoint> aps;
                do {
                    aps = daoShLocks.findStakeholderLocks(glamStakeholder.getShId(), limit, offset, s);
                    if (!aps.isEmpty()) {
                        for (GlamSrmStakeholderAccessPoint ap : aps) {
                            // The lock row is kept but flagged deleted, and the stakeholder's link
                            // to it is removed with history.
                            ap.getGlamAccessPoint().setIsDeleted(true);
                            daoLock.update(ap.getGlamAccessPoint(), s);
                            daoShLocks.deleteWithHistory(s, ap, userId);
                            // Post-increment means a flush on the 1st, 21st, 41st row and so on;
                            // flush writes pending changes and clear empties the session, keeping
                            // memory bounded in large deletions. batch carries on into the shares
                            // loop below, so that loop continues the same count.
                            if (batch++ % 20 == 0) {
                                s.flush();
                                s.clear();
                            }
                        }
                    }
                    offset = 0;
                } while (!aps.isEmpty());

                offset = 0;
                SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                List<GlamSrmSharedAccessPoint> shLocks;
                do {
                    shLocks = daoShared.findStakeholderSharedLocks(glamStakeholder.getShId(), limit, offset, s);
                    if (!shLocks.isEmpty()) {
                        for (GlamSrmSharedAccessPoint ap : shLocks) {
                            daoShared.deleteWithHistory(s, ap, userId);
                            // Queried after this share is deleted, so an empty result means no
                            // stakeholder still shares the lock.
                            List<GlamSrmSharedAccessPoint> sharedOthers = daoShared.findLockSharedWith(ap.getGlamAccessPoint().getAccessPointId(), s);
                            if (sharedOthers == null || sharedOthers.isEmpty()) {
                                // A bulk HQL update goes straight to the database and bypasses the
                                // session, so the in-memory lock is also set to NONE just after,
                                // keeping a later flush from writing the old status back.
                                Query q = s.createQuery("UPDATE GlamAccessPoint"
                                        + " SET lockShareStatus = :lockShareStatus "
                                        + " WHERE accessPointId = :accessPointId");
                                q.setString("lockShareStatus", eLockShareStatus.NONE.name());
                                q.setString("accessPointId", ap.getGlamAccessPoint().getAccessPointId());
                                q.executeUpdate();
                                ap.getGlamAccessPoint().setAccessPointShareStatus(eLockShareStatus.NONE);
                            }
                            if (batch++ % 20 == 0) {
                                s.flush();
                                s.clear();
                            }
                        }
                    }
                    offset = 0;
                } while (!shLocks.isEmpty());
                // Writes the remaining batch and empties the session before the stakeholder itself
                // is changed.
                s.flush();
                s.clear();

                glamStakeholder.setLastChangedBy(userId);
                glamStakeholder.setLastChangedOn(Calendar.getInstance().getTime());
                // The deleting user and the time are written to the row just before it is deleted,
                // inside the same transaction.
                update(glamStakeholder, s);
                delete(glamStakeholder, s);

                // Removes the GlamActionable rows for this stakeholder id in bulk, without loading
                // them into the session.
                Query q = s.createQuery("DELETE FROM GlamActionable WHERE stakeholderId = :stakeholderId");
                q.setString("stakeholderId", id);
                q.executeUpdate();
            }
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when deleting stakeholder : " + ex);
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            oldStakeholder = null;
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return oldStakeholder;
    }

    /**
     * Hands one of this system's locks to a stakeholder. Returns a MultiServiceError carrying the
     * operation when the stakeholder or lock is unknown, or REASON_NOT_OWNER when the lock's share
     * status is other than NONE or SHARED_TO; in those cases nothing is changed. Otherwise every
     * existing share is removed with a delete-lock notice to its stakeholder, the lock is flagged
     * deleted with a history row and a transfer-history row, and an SrmActionTransferLock notice
     * is queued to the target. null means success.
     */
    public MultiServiceError<SrmLockOperation> transferLock(SrmLockOperation op, String lastChangedBy)
            throws HibernateException, IOException {

        MultiServiceError<SrmLockOperation> error = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Batch transfer of stakeholder lock.");
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            GlamSrmStakeholder sh = findById(op.getStakeholderId(), s);

            LockDao daoLock = new LockDao();
            GlamAccessPoint ap = daoLock.findLockById(op.getLockId(), s);

            if (sh != null && ap != null) {
                // Any status other than NONE or SHARED_TO means the lock is not held here; the
                // error is returned and the empty transaction commits.
                if (ap.getAccessPointShareStatus() != eLockShareStatus.NONE
                        && ap.getAccessPointShareStatus() != eLockShareStatus.SHARED_TO) {
                    ServiceErrorList serviceErrors = new ServiceErrorList();
                    error = new MultiServiceError<>(op, serviceErrors);
                    serviceErrors.add(new InvalidOperationError("REASON_NOT_OWNER", "Not owner of this lock."));
                } else {

                    // Remove the existing shares of this lock and notify about the deletion.
                    SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                    List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(ap.getAccessPointId(), s);
                    SrmSharedAccessPointDao daoShare = new SrmSharedAccessPointDao();
                    if (sharedWith != null && !sharedWith.isEmpty()) {
                        for (GlamSrmSharedAccessPoint shared : sharedWith) {
                            // Looks the share row up again by its stakeholder and lock key before
                            // deleting it; a row that is already gone is skipped.
                            GlamSrmSharedAccessPointPK pk = new GlamSrmSharedAccessPointPK(shared.getGlamSrmStakeholder().getShId(), op.getLockId());
                            GlamSrmSharedAccessPoint shareAp = daoShare.findByPK(pk, s);
                            if (shareAp != null) {
                                daoShare.deleteWithHistory(s, shareAp, lastChangedBy);
                            }
                            // shared.getGlamAccessPoint is the lock being transferred, so it is
                            // flagged unshared and deleted once for each share.
                            shared.getGlamAccessPoint().setAccessPointShareStatus(eLockShareStatus.NONE);
                            shared.getGlamAccessPoint().setIsDeleted(Boolean.TRUE);
                            s.update(shared.getGlamAccessPoint());

                            SrmActionDeleteLock delLock = new SrmActionDeleteLock();
                            DLock lock = new ConvertDLock().toAPI(ap);
                            delLock.setLock(lock);

                            GlamSrmShNotificationLog srmLog = SrmUtils.create(delLock, shared.getGlamSrmStakeholder());
                            SrmActionLogDao daoActionLog = new SrmActionLogDao();
                            daoActionLog.add(srmLog, s);
                        }
                    }

                    // The lock stays as a row but is flagged deleted and unshared, since from now
                    // on it is held by the target.
                    ap.setAccessPointShareStatus(eLockShareStatus.NONE);
                    ap.setIsDeleted(Boolean.TRUE);

                    daoLock.update(ap, s);

                    DaoHistoryAccessPoint daoHisAp = new DaoHistoryAccessPoint();
                    GlamHisAccessPoint hisAp = daoHisAp.fromAccessPoint(ap, lastChangedBy);
                    hisAp.setHisAction("DELETED");
                    // The id of this history row ties the transfer record made by
                    // GlamSrmTransferHistory.transferLock to the deletion.
                    long hisId = daoHisAp.add(hisAp, s);
                    s.save(GlamSrmTransferHistory.transferLock(hisId, lastChangedBy));
                    // This is the one we are tranferring
                    boolean addShare = false;
                    GlamSrmSharedAccessPointPK pk = new GlamSrmSharedAccessPointPK(op.getStakeholderId(), op.getLockId());
                    // If the target itself held a share of the lock it was already handled by the
                    // loop above; this removes any share row for it that is still found.
                    GlamSrmSharedAccessPoint shareAp = daoShare.findByPK(pk, s);
                    if (shareAp != null) {
                        daoShare.deleteWithHistory(s, shareAp, lastChangedBy);
                    }

                    DLock lock = new ConvertDLock().toAPI(ap);
                    SrmActionTransferLock shareLock = new SrmActionTransferLock();
                    shareLock.setLock(lock);

                    // Queued last, after the local lock has been flagged deleted.
                    GlamSrmShNotificationLog log = SrmUtils.create(shareLock, sh);

                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                    daoActionLog.add(log, s);
                }
            } else {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                error = new MultiServiceError<>(op, serviceErrors);
                if (sh == null) {
                    serviceErrors.add(new EntityNotFoundError("stakeholderId", op.getStakeholderId()));
                }
                if (ap == null) {
                    serviceErrors.add(new EntityNotFoundError("lockId", op.getLockId()));
                }
            }

            s.getTransaction().commit();
        } catch (org.hibernate.NonUniqueResultException ex) {
            // Caught before HibernateException because it is a subclass of it; both paths roll
            // back and rethrow.
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (IOException ex) {
            logger.error("Could NOT serialize the java instance.");
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return error;
    }

    /**
     * Hands a key to a stakeholder by soft-deleting it here and queueing an SrmActionTransferKey
     * notice with its id, box number, serial number and comms interface, after writing a DELETED
     * history row and a transfer-history row. Unknown stakeholder or key ids come back as errors
     * in the list with nothing changed; an empty list means success. transferKeyRollback clears
     * the soft delete again, while transferKeySuccess removes the row.
     */
    public ServiceErrorList transferKey(SrmKeyTransfer op, String userId)
            throws HibernateException, IOException {

        ServiceErrorList errors = new ServiceErrorList();
        if (logger.isDebugEnabled()) {
            logger.debug("Transfer of stakeholder key.");
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            GlamSrmStakeholder sh = findById(op.getStakeholderId(), s);

            KeyDao keyDao = new KeyDao();
            GlamAccessObjectKey glamKey = keyDao.findKeyById(op.getKeyId(), s);
            if (sh != null && glamKey != null) {
                // Soft delete only: the row stays, so transferKeyRollback can restore it.
                glamKey.setIsDeleted(true);
                glamKey.setLastChangedBy(userId);
                glamKey.setLastChangedOn(Calendar.getInstance().getTime());
                s.update(glamKey);

                DaoHistoryAccessObject daoHisKey = new DaoHistoryAccessObject();
                GlamHisAccessObjectKey historyKey = daoHisKey.fromAccessObjectKey(glamKey, userId);
                historyKey.setHisAction("DELETED");
                long hisId = daoHisKey.add(historyKey, s);
                // Transfer record tied to the id of the history row written just above.
                s.save(GlamSrmTransferHistory.transferKey(hisId, userId));

                SrmKey srmKey = new SrmKey();
                srmKey.setKeyId(glamKey.getAccessObjectId());
                srmKey.setKeyBoxNo(glamKey.getKeyBoxNo());
                srmKey.setKeySerialNo(glamKey.getAccessObjSerialNo());
                srmKey.setCommsInterface(glamKey.getKeyCommsInterface());

                SrmActionTransferKey transferKey = new SrmActionTransferKey();
                transferKey.setKey(srmKey);

                GlamSrmShNotificationLog log = SrmUtils.create(transferKey, sh);

                SrmActionLogDao daoActionLog = new SrmActionLogDao();
                daoActionLog.add(log, s);
            } else {
                if (sh == null) {
                    errors.add(new EntityNotFoundError("stakeholderId", op.getStakeholderId()));
                }
                if (glamKey == null) {
                    errors.add(new EntityNotFoundError("keyId", op.getKeyId()));
                }
            }
            s.getTransaction().commit();
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (IOException ex) {
            logger.error("Could NOT serialize the java instance.");
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return errors;
    }

    /**
     * Restores a key soft-deleted by transferKey by clearing its deleted flag, and returns its API
     * form. An unknown key id adds an EntityNotFoundError to the caller's errors list and returns
     * null. No history row is written here.
     */
    public Key transferKeyRollback(String keyId, ServiceErrorList errors)
            throws HibernateException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Transfer of key failed, perform rollback.");
        }
        Key resultKey = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            KeyDao keyDao = new KeyDao();
            GlamAccessObjectKey glamKey = keyDao.findKeyById(keyId, s);
            if (glamKey != null) {
                glamKey.setIsDeleted(false);
                // Converted after the flag is cleared, so the returned key already shows it as not
                // deleted.
                resultKey = new ConverterKey().toAPIInstance(glamKey);
                s.update(glamKey);
            } else if (glamKey == null) {
                errors.add(new EntityNotFoundError("keyId", keyId));
            }
            s.getTransaction().commit();
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return resultKey;
    }

    /**
     * Completes a key transfer by removing the key row and writing a DELETED history row
     * attributed to the key's own lastChangedBy, which transferKey set to the transferring user.
     * Returns the key as it was; an unknown id adds an error to errors and returns null.
     */
    public Key transferKeySuccess(String keyId, ServiceErrorList errors)
            throws HibernateException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Transfer of key success.");
        }
        Key resultKey = null;
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            KeyDao keyDao = new KeyDao();
            GlamAccessObjectKey glamKey = keyDao.findKeyById(keyId, s);
            if (glamKey != null) {
                resultKey = new ConverterKey().toAPIInstance(glamKey);
                s.delete(glamKey);
                // glamKey's fields stay readable after s.delete, since Hibernate removes the row
                // only when the session flushes at commit.
                DaoHistoryAccessObject daoHistoryAccessObject = new DaoHistoryAccessObject();
                GlamHisAccessObjectKey hisKey = daoHistoryAccessObject.fromAccessObjectKey(glamKey, glamKey.getLastChangedBy());
                hisKey.setHisAction("DELETED");
                daoHistoryAccessObject.add(hisKey, s);
            } else if (glamKey == null) {
                errors.add(new EntityNotFoundError("keyId", keyId));
            }
            s.getTransaction().commit();
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return resultKey;
    }

    /**
     * Changes the transaction policy on an existing share of the lock with the stakeholder. The
     * same not-found and not-owner checks as transferLock return a MultiServiceError. When no
     * share row exists for the pair, nothing changes and null is still returned.
     */
    public MultiServiceError<SrmLockOperation> updatePolicy(SrmLockOperation op, String lastChangedBy)
            throws HibernateException, IOException {

        MultiServiceError<SrmLockOperation> error = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Batch lock policy updating...");
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            GlamSrmStakeholder sh = findById(op.getStakeholderId(), s);

            LockDao daoLock = new LockDao();
            GlamAccessPoint ap = daoLock.findLockById(op.getLockId(), s);

            if (sh != null && ap != null) {
                if (ap.getAccessPointShareStatus() != eLockShareStatus.NONE
                        && ap.getAccessPointShareStatus() != eLockShareStatus.SHARED_TO) {
                    ServiceErrorList serviceErrors = new ServiceErrorList();
                    error = new MultiServiceError<>(op, serviceErrors);
                    serviceErrors.add(new InvalidOperationError("REASON_NOT_OWNER", "Not owner of this lock."));
                } else {

                    boolean addShare = false;
                    SrmSharedAccessPointDao daoShare = new SrmSharedAccessPointDao();
                    GlamSrmSharedAccessPointPK pk = new GlamSrmSharedAccessPointPK(op.getStakeholderId(), op.getLockId());
                    GlamSrmSharedAccessPoint shareAp = daoShare.findByPK(pk, s);

                    if (shareAp != null) {
                        shareAp.setGlamSrmShTransactionPolicy(op.getSharePolicy());
                        daoShare.updateWithHistory(s, shareAp, lastChangedBy);
                    }
                }
            } else {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                error = new MultiServiceError<>(op, serviceErrors);
                if (sh == null) {
                    serviceErrors.add(new EntityNotFoundError("stakeholderId", op.getStakeholderId()));
                }
                if (ap == null) {
                    serviceErrors.add(new EntityNotFoundError("lockId", op.getLockId()));
                }
            }

            s.getTransaction().commit();
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return error;
    }

    /**
     * Shares one of this system's locks with a stakeholder. After the not-found and not-owner
     * checks it inserts a share row in PENDING_ADDITION with the requested policy, queues an
     * SrmActionAddLock notice, and sets the lock's share status to SHARED_TO. Returns null on
     * success.
     */
    public MultiServiceError<SrmLockOperation> shareLock(SrmLockOperation op, String lastChangedBy)
            throws HibernateException, IOException {

        MultiServiceError<SrmLockOperation> error = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Batch creation of stakeholder");
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            GlamSrmStakeholder sh = findById(op.getStakeholderId(), s);

            LockDao daoLock = new LockDao();
            GlamAccessPoint ap = daoLock.findLockById(op.getLockId(), s);

            if (sh != null && ap != null) {
                if (ap.getAccessPointShareStatus() != eLockShareStatus.NONE
                        && ap.getAccessPointShareStatus() != eLockShareStatus.SHARED_TO) {
                    ServiceErrorList serviceErrors = new ServiceErrorList();
                    error = new MultiServiceError<>(op, serviceErrors);
                    serviceErrors.add(new InvalidOperationError("REASON_NOT_OWNER", "Not owner of this lock."));
                } else {

                    boolean addShare = false;
                    GlamSrmSharedAccessPointPK pk = new GlamSrmSharedAccessPointPK(op.getStakeholderId(), op.getLockId());
                    // The key is the pair of stakeholder id and lock id, so there is one share per
                    // stakeholder and lock.
                    GlamSrmSharedAccessPoint shareAp = new GlamSrmSharedAccessPoint(pk);

                    shareAp.setGlamSrmShareStatus(eShareStatus.PENDING_ADDITION);
                    shareAp.setGlamSrmShTransactionPolicy(op.getSharePolicy());
                    shareAp.setGlamSrmShareCreatedOn(Calendar.getInstance().getTime());

                    SrmSharedAccessPointDao daoShare = new SrmSharedAccessPointDao();
                    daoShare.addWithHistory(s, shareAp, lastChangedBy);

                    DLock lock = new ConvertDLock().toAPI(ap);
                    SrmActionAddLock shareLock = new SrmActionAddLock();
                    shareLock.setLock(lock);
                    shareLock.setShId(sh.getShId());

                    // The notice is serialized here with ObjectOutputStream in place of
                    // SrmUtils.create; writeObject throws an IOException if SrmActionAddLock or
                    // anything it references cannot be serialized, which the handler below rolls
                    // back.
                    ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
                    ObjectOutputStream objOut = null;

                    objOut = new java.io.ObjectOutputStream(bout);
                    objOut.writeObject(shareLock);

                    GlamSrmShNotificationLog log = new GlamSrmShNotificationLog();
                    log.setShnlAction(bout.toByteArray());
                    log.setShnlDateCreated(Calendar.getInstance().getTime());
                    // A new notice starts with a retry count of 3.
                    log.setShnlRetryCount(3);
                    log.setShnlShId(sh);

                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                    daoActionLog.add(log, s);

                    // Set on the loaded lock and through LockDao.updateLockShareState in the same
                    // session; SHARED_TO is the status that makes logKeyLog forward key events for
                    // this lock.
                    ap.setAccessPointShareStatus(eLockShareStatus.SHARED_TO);
                    daoLock.updateLockShareState(ap, eLockShareStatus.SHARED_TO, s);
                }
            } else {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                error = new MultiServiceError<>(op, serviceErrors);
                if (sh == null) {
                    serviceErrors.add(new EntityNotFoundError("stakeholderId", op.getStakeholderId()));
                }
                if (ap == null) {
                    serviceErrors.add(new EntityNotFoundError("lockId", op.getLockId()));
                }
            }

            s.getTransaction().commit();
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (IOException ex) {
            logger.error("Could NOT serialize the java instance.");
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return error;
    }

    /**
     * First step of unsharing: marks the share PENDING_REMOVAL and queues an SrmActionDeleteLock
     * notice to the stakeholder, while delShareLock removes the row. The share is marked before
     * the stakeholder is looked up, so an unknown stakeholder id still leaves a marked share,
     * committed together with the returned error.
     */
    public MultiServiceError<SrmLockOperation> preDeleteShareLock(SrmLockOperation op, String lastChangeBy)
            throws HibernateException, IOException {

        MultiServiceError<SrmLockOperation> error = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Batch creation of stakeholder");
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            SrmSharedAccessPointDao daoShare = new SrmSharedAccessPointDao();
            GlamSrmSharedAccessPointPK pk = new GlamSrmSharedAccessPointPK(op.getStakeholderId(), op.getLockId());
            GlamSrmSharedAccessPoint shareAp = daoShare.findByPK(pk, s);
            // A missing share is skipped silently; the notice below is still queued when the
            // stakeholder exists.
            if (shareAp != null) {
                shareAp.setGlamSrmShareStatus(eShareStatus.PENDING_REMOVAL);
                daoShare.updateWithHistory(s, shareAp, lastChangeBy);
            }


            GlamSrmStakeholder sh = findById(op.getStakeholderId(), s);

            LockDao daoLock = new LockDao();
            GlamAccessPoint ap = daoLock.findLockById(op.getLockId(), s);

            if (sh != null) {
                DLock lock = new ConvertDLock().toAPI(ap);
                SrmActionDeleteLock shareLock = new SrmActionDeleteLock();
                shareLock.setLock(lock);
                shareLock.setShId(sh.getShId());

                ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
                ObjectOutputStream objOut = null;

                objOut = new java.io.ObjectOutputStream(bout);
                objOut.writeObject(shareLock);

                GlamSrmShNotificationLog log = new GlamSrmShNotificationLog();
                log.setShnlAction(bout.toByteArray());
                log.setShnlDateCreated(Calendar.getInstance().getTime());
                log.setShnlRetryCount(3);
                log.setShnlShId(sh);

                SrmActionLogDao daoActionLog = new SrmActionLogDao();
                daoActionLog.add(log, s);

            } else {
                ServiceErrorList serviceErrors = new ServiceErrorList();
                error = new MultiServiceError<>(op, serviceErrors);
                if (sh == null) {
                    serviceErrors.add(new EntityNotFoundError("stakeholderId", op.getStakeholderId()));
                }
            }

            s.getTransaction().commit();
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

        return error;
    }

    /**
     * Deletes the share of a lock with a stakeholder and, once no shares of that lock remain, sets
     * the lock's share status back to NONE. For example with shares to A and B, removing A leaves
     * a count of 1 and the status unchanged; removing B then gives 0 and NONE. Returns true
     * whenever the body completes, including when no share existed.
     */
    public boolean delShareLock(SrmLockOperation op, String lastChangeBy)
            throws HibernateException, IOException {

        boolean success = false;
        if (logger.isDebugEnabled()) {
            logger.debug("Batch creation of stakeholder");
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            SrmSharedAccessPointDao daoShare = new SrmSharedAccessPointDao();
            GlamSrmSharedAccessPointPK pk = new GlamSrmSharedAccessPointPK(op.getStakeholderId(), op.getLockId());
            GlamSrmSharedAccessPoint shareAp = daoShare.findByPK(pk, s);
            if (shareAp != null) {
                daoShare.deleteWithHistory(s, shareAp, lastChangeBy);
            }

            // Counted after the delete, so the result is the number of other stakeholders still
            // sharing the lock.
            int shareCnt = daoShare.getCount(GlamSrmSharedAccessPoint.class,
                    Expression.eq("glamSrmSharedAccessPointPK.accessPointId", op.getLockId()), s);
            if (logger.isDebugEnabled()) {
                logger.debug("Lock still shared with " + shareCnt + " other stakeholders.");
            }
            if (shareCnt <= 0) {
                LockDao daoLock = new LockDao();
                GlamAccessPoint ap = daoLock.findLockById(op.getLockId(), s);
                if (ap != null) {
                    ap.setAccessPointShareStatus(eLockShareStatus.NONE);
                    s.update(ap);
                }
            }
            success = true;

            s.getTransaction().commit();
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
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
     * Stores a transaction sent by stakeholder sh together with its schedules. The transaction is
     * created locally, owned by sh, when its id is unknown. For each schedule on a lock known here
     * it makes sure the object holder and keys exist and are linked to sh and its tag, gives the
     * schedule a confirmation status, and adds it unless an equal one is present. Schedules on
     * locks held here are then relayed, grouped per stakeholder, to every other stakeholder
     * sharing those locks.
     */
    public void createOwnerTransaction(SrmTransaction transaction, GlamSrmStakeholder sh)
            throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            TransactionDao daoTrans = new TransactionDao();
            GlamTransaction glamTrans = daoTrans.getTransactionFull(transaction.getTransId(), s);
            if (glamTrans == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating transaction on stakeholder.");
                }
                glamTrans = new GlamTransaction();
                // The local copy is never the owner; transactionIdOwner records sh as the owner.
                glamTrans.setTransactionIsOwner(false);
                glamTrans.setTransactionIdOwner(sh.getShId());
                if (transaction.getTranStart() != null) {
                    // Dates are stored as whole seconds in an int: getTime is in milliseconds, so
                    // 90500 ms becomes 90.
                    glamTrans.setTransactionDateStart((int) (transaction.getTranStart().getTime() / 1000));
                }
                if (transaction.getTransEnd() != null) {
                    glamTrans.setTransactionDateEnd((int) (transaction.getTransEnd().getTime() / 1000));
                }
                if (transaction.getRadius() != null) {
                    glamTrans.setTransactionGpsRadius(transaction.getRadius().floatValue());
                }

                // A point is stored only when latitude and longitude are both present and not 0.0.
                // The JTS Coordinate takes x then y, so longitude comes first.
                if (transaction.getLatitude() != null
                        && transaction.getLatitude() != 0.0d
                        && transaction.getLatitude() != Double.NaN
                        && transaction.getLongitude() != null
                        && transaction.getLongitude() != 0.0d
                        && transaction.getLongitude() != Double.NaN) {

                    Coordinate coor = new Coordinate(transaction.getLongitude(), transaction.getLatitude());
                    glamTrans.setTransactionLocation(new GeometryFactory().createPoint(coor));
                }

                // Empty collection that the loop below fills; it reaches the database through
                // daoTrans.update at the end.
                glamTrans.setGlamTransactionScheduleCollection(new ArrayList<GlamTransactionSchedule>());

                daoTrans.add(glamTrans, transaction.getTransId(), s);
            }

            LockDao daoLock = new LockDao();
            KeyholderDao daoKeyholder = new KeyholderDao();
            BaseUserDao daoBaseUser = new BaseUserDao();
            KeyDao daoKey = new KeyDao();

            Map<GlamTransactionSchedulePK, GlamTransactionSchedule> recScheds = new HashMap<>();
            List<SrmSchedule> relaySchedules = new ArrayList<>();
            if (transaction.getSchedules() != null) {
                ConverterDSchedule convSched = new ConverterDSchedule();

                for (SrmSchedule sched : transaction.getSchedules()) {
                    GlamAccessPoint checkLock = daoLock.findLockById(sched.getLockId(), s);
                    if (checkLock != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Found lock being scheduled.");
                        }
                        // Two paths for the object holder: an id with a login user is extended
                        // into a keyholder through GlamObjHolderOnly; otherwise a GlamObjholder is
                        // created from the sent names unless one already exists. In both creation
                        // cases the holder is linked to sh and, when sh has a tag, tagged.
                        KrfUser baseUser = daoBaseUser.findById(sched.getObjHolderId(), s);
                        if (baseUser == null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("No base user found, just adding keyholder.");
                            }
                            GlamObjholder glamKeyholder = daoKeyholder.findKeyholderById(sched.getObjHolderId(), s);
                            // An existing keyholder with no login user gets no new stakeholder
                            // link or tag here.
                            if (glamKeyholder == null) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Adding keyholder to this system.");
                                }
                                glamKeyholder = new GlamObjholder();
                                glamKeyholder.setUsrFirstname(sched.getObjHolderFirstName());
                                glamKeyholder.setUsrLastname(sched.getObjHolderLastName());
                                glamKeyholder.setObjholderIsOwner(false);
                                glamKeyholder.setIsDeleted(false);
                                daoKeyholder.add(glamKeyholder, sched.getObjHolderId(), s);
                                // flush writes the new keyholder before the link rows refer to it,
                                // and clear empties the session; every entity loaded earlier,
                                // glamTrans included, is detached from here on.
                                s.flush();
                                s.clear();

                                GlamSrmStakeholderObjholderPK pk = new GlamSrmStakeholderObjholderPK(sh.getShId(), sched.getObjHolderId());
                                GlamSrmStakeholderObjholder shHolder = new GlamSrmStakeholderObjholder(pk);
                                shHolder.setGlamSrmShareCreatedOn(Calendar.getInstance().getTime());

                                s.saveOrUpdate(shHolder);

                                // Both the tag entity and its id must be set for tagging to
                                // happen.
                                if (sh.getStakeholderTag() != null
                                        && sh.getStakeholderTagId() != null) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("This object holder will be tagged accordingly.");
                                    }
                                    GlamTagObjectHolderPK pkOhTag = new GlamTagObjectHolderPK(sh.getStakeholderTagId(), sched.getObjHolderId());
                                    GlamTagObjectHolder ohTag = new GlamTagObjectHolder(pkOhTag);

                                    s.saveOrUpdate(ohTag);
                                }
                            }
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Base user existed...extending to keyholder.");
                            }

                            // GlamObjHolderOnly carries just the keyholder fields for the existing
                            // user's id, so the user row itself is left as it is.
                            GlamObjHolderOnly objHolderOnly = new GlamObjHolderOnly();
                            objHolderOnly.setId(sched.getObjHolderId());
                            objHolderOnly.setObjholderIsOwner(false);
                            objHolderOnly.setIsDeleted(false);
                            s.saveOrUpdate(objHolderOnly);
                            s.flush();
                            s.clear();

                            GlamSrmStakeholderObjholderPK pk = new GlamSrmStakeholderObjholderPK(sh.getShId(), sched.getObjHolderId());
                            GlamSrmStakeholderObjholder shHolder = new GlamSrmStakeholderObjholder(pk);
                            shHolder.setGlamSrmShareCreatedOn(Calendar.getInstance().getTime());

                            s.saveOrUpdate(shHolder);

                            if (sh.getStakeholderTag() != null
                                    && sh.getStakeholderTagId() != null) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("This object holder will be tagged accordingly.");
                                }
                                GlamTagObjectHolderPK pkOhTag = new GlamTagObjectHolderPK(sh.getStakeholderTagId(), sched.getObjHolderId());
                                GlamTagObjectHolder ohTag = new GlamTagObjectHolder(pkOhTag);

                                s.saveOrUpdate(ohTag);
                            }
                        }

                        // Keys are matched by id, then by serial number, then by an access object
                        // with that serial but no key row; a key found by id is only reassigned to
                        // the schedule's object holder when it has another holder or none.
                        if (sched.getKeys() != null) {
                            for (SrmKey key : sched.getKeys()) {
                                GlamAccessObjectKey glamKey = daoKey.findKeyById(key.getKeyId(), s);
                                if (glamKey == null) {
                                    if (key.getKeySerialNo() != null) {
                                        if (logger.isInfoEnabled()) {
                                            logger.info("Pre-existing key found...changing owner...");
                                        }
                                        // A key known here under another id is reassigned to the
                                        // holder and then renamed to the sender's id, so both
                                        // systems use one key id. For example a local key k1 with
                                        // serial 500, sent as k9: the key is updated, then the
                                        // access object row's id changes from k1 to k9.
                                        glamKey = daoKey.findKeyBySerial(key.getKeySerialNo().intValue(), s);
                                        if (glamKey != null) {
                                            logger.warn("Key existed on system. Updating to match transaction owner.");
                                            glamKey.setUserId(sched.getObjHolderId());
                                            glamKey.setKeyIsOwner(false);
                                            glamKey.setIsDeleted(false);
                                            daoKey.update(glamKey, s);
                                            s.flush();
                                            s.clear();

                                            // The bulk HQL rename runs after flush and clear, so
                                            // no managed entity still holds the old id; glamKey
                                            // keeps reporting the old id, because a bulk update
                                            // does not change objects in memory.
                                            Query qUpdateAP = s.createQuery("UPDATE GlamAccessObject"
                                                    + " set accessObjectId = :newAccessObjectId WHERE accessObjectId = :accessObjectId");
                                            qUpdateAP.setString("newAccessObjectId", key.getKeyId());
                                            qUpdateAP.setString("accessObjectId", glamKey.getAccessObjectId());
                                            logger.info("Executing HQL...");
                                            qUpdateAP.executeUpdate();
                                        } else {
                                            GlamAccessObject glamAccessObject = (GlamAccessObject) s.createCriteria(GlamAccessObject.class)
                                                    .add(Expression.eq("accessObjSerialNo", key.getKeySerialNo())).uniqueResult();
                                            if (glamAccessObject != null) {
                                                logger.warn("Somehow there is an access object but NOT key!");
                                                // An access object with this serial but no key row:
                                                // a minimal key row is saved for the same id, then
                                                // the full key is reloaded and renamed like the
                                                // branch above.
                                                GlamAccessObjectKeyMin minKey = new GlamAccessObjectKeyMin();
                                                minKey.setAccessObjectId(glamAccessObject.getAccessObjectId());
                                                minKey.setKeyBoxNo(key.getKeyBoxNo());
                                                minKey.setIsDeleted(false);
                                                minKey.setKeyIsOwner(false);
                                                glamKey = new GlamAccessObjectKey();
                                                glamKey.setAccessObjectId(glamAccessObject.getAccessObjectId());
                                                // Evicted so that the session holds no managed copy
                                                // of this id while minKey is saved.
                                                s.evict(glamAccessObject);
                                                s.saveOrUpdate(minKey);
                                                s.flush();
                                                s.clear();
                                                // refresh loads the key row just created, by the id
                                                // set on glamKey, after the session was cleared.
                                                s.refresh(glamKey);

                                                Query qUpdateAP = s.createQuery("UPDATE GlamAccessObject"
                                                        + " set accessObjectId = :newAccessObjectId WHERE accessObjectId = :accessObjectId");
                                                qUpdateAP.setString("newAccessObjectId", key.getKeyId());
                                                qUpdateAP.setString("accessObjectId", glamKey.getAccessObjectId());
                                                logger.info("Executing HQL...");
                                                qUpdateAP.executeUpdate();
                                            } else {
                                                if (logger.isDebugEnabled()) {
                                                    logger.debug("Adding key to this system.");
                                                }
                                                // Nothing matches the serial, so a new key is stored
                                                // under the sender's key id.
                                                glamKey = new GlamAccessObjectKey();
                                                glamKey.setAccessObjSerialNo(key.getKeySerialNo());
                                                glamKey.setKeyBoxNo(key.getKeyBoxNo());
                                                glamKey.setUserId(sched.getObjHolderId());
                                                glamKey.setIsDeleted(false);
                                                glamKey.setKeyIsOwner(false);
                                                daoKey.add(glamKey, key.getKeyId(), s);
                                                s.flush();
                                                s.clear();
                                            }
                                        }

                                        // Only keys sent with a serial number reach this link and
                                        // tag step; a new key without a serial is stored in the
                                        // else branch below with no stakeholder link.
                                        GlamSrmStakeholderAccessObjectPK pk
                                                = new GlamSrmStakeholderAccessObjectPK(sh.getShId(), key.getKeyId());
                                        GlamSrmStakeholderAccessObject shAo = new GlamSrmStakeholderAccessObject(pk);
                                        shAo.setGlamSrmShareCreatedOn(Calendar.getInstance().getTime());
                                        s.saveOrUpdate(shAo);

                                        if (sh.getStakeholderTag() != null
                                                && sh.getStakeholderTagId() != null) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("This object holder will be tagged accordingly.");
                                            }
                                            GlamTagAccessObjectPK pkAoTag = new GlamTagAccessObjectPK(sh.getStakeholderTagId(), key.getKeyId());
                                            GlamTagAccessObject aoTag = new GlamTagAccessObject(pkAoTag);

                                            s.saveOrUpdate(aoTag);
                                        }
                                    } else {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Adding key to this system.");
                                        }
                                        glamKey = new GlamAccessObjectKey();
                                        glamKey.setAccessObjSerialNo(key.getKeySerialNo());
                                        glamKey.setKeyBoxNo(key.getKeyBoxNo());
                                        glamKey.setUserId(sched.getObjHolderId());
                                        glamKey.setIsDeleted(false);
                                        glamKey.setKeyIsOwner(false);
                                        daoKey.add(glamKey, key.getKeyId(), s);
                                        s.flush();
                                        s.clear();
                                    }
                                } else {
                                    // For a key found by id the holder is updated only when it
                                    // differs, and no stakeholder link is added.
                                    if (glamKey.getUserId() == null || !glamKey.getUserId().equals(sched.getObjHolderId())) {
                                        glamKey.setUserId(sched.getObjHolderId());
                                        daoKey.update(glamKey, s);
                                    }
                                }
                            }
                        }
                        // The schedule key uses the transaction's id, not the transaction id
                        // carried on the schedule.
                        GlamTransactionSchedulePK pk = new GlamTransactionSchedulePK(
                                sched.getLockId(), sched.getObjHolderId(), transaction.getTransId());
                        GlamTransactionSchedule glamSched = new GlamTransactionSchedule(pk);
                        // For a lock held here the confirmation follows sh's policy; for a lock
                        // held elsewhere the status sent by sh is kept.
                        if (checkLock.getAccessPointShareStatus() == eLockShareStatus.NONE
                                || checkLock.getAccessPointShareStatus() == eLockShareStatus.SHARED_TO) {

                            // SHARE_DEFINED defers to the policy on sh's share of this lock:
                            // NO_AUTH_REQ approves and anything else waits as PENDING. With no
                            // share row glamSched gets no status and the incoming schedule keeps
                            // its own.
                            if (sh.getShSharePolicy() == eSharePolicy.SHARE_DEFINED) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Stakeholder authorization set to allow pre-authorization.");
                                }
                                SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                                GlamSrmSharedAccessPointPK sharePK = new GlamSrmSharedAccessPointPK(sh.getShId(), checkLock.getAccessPointId());
                                GlamSrmSharedAccessPoint sharedPoint = daoShared.findByPK(sharePK, s);
                                if (sharedPoint != null) {
                                    if (sharedPoint.getGlamSrmShTransactionPolicy()
                                            == eSharePolicy.NO_AUTH_REQ) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("No Authorization required, lock schedule automagically approved.");
                                        }
                                        glamSched.setSrmScheduleConfirmationStatus(eScheduleConfirmation.APPROVED);
                                        // The incoming schedule is updated too, so the copies
                                        // relayed below carry the status decided here.
                                        sched.setScheduleConfirmation(eScheduleConfirmation.APPROVED);
                                    } else {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Approval is requireld by a NOC operator.");
                                        }
                                        glamSched.setSrmScheduleConfirmationStatus(eScheduleConfirmation.PENDING);
                                        sched.setScheduleConfirmation(eScheduleConfirmation.PENDING);
                                    }
                                }
                            } else if (sh.getShSharePolicy() == eSharePolicy.NO_AUTH_REQ) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Stakeholder auto approve all requests.");
                                }
                                glamSched.setSrmScheduleConfirmationStatus(eScheduleConfirmation.APPROVED);
                                sched.setScheduleConfirmation(eScheduleConfirmation.APPROVED);
                            } else if (sh.getShSharePolicy() == eSharePolicy.AUTH_REQ) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Stakeholder policy set to not pre-authorize any schedule.");
                                }

                                glamSched.setSrmScheduleConfirmationStatus(eScheduleConfirmation.PENDING);
                                sched.setScheduleConfirmation(eScheduleConfirmation.PENDING);
                            }

                            ActionLogDao daoActionLog = new ActionLogDao();
                            // An action-log entry for sh, the object holder and the lock is
                            // recorded only for locks held here.
                            daoActionLog.srmSchedule(sh, sched.getObjHolderId(), sched.getLockId(), s);
                        } else {
                            glamSched.setSrmScheduleConfirmationStatus(sched.getScheduleConfirmation());
                        }
                        glamSched.setTransSchedIsOwner(false);
                        glamSched.setSrmShId(sh.getShId());
                        glamSched.setTransactionOperation(sched.getScheduleOperation());

                        String jobCard = sched.getJobCard();
                        String schedFieldA = sched.getSchedFieldA();
                        String schedFieldB = sched.getSchedFieldB();
                        logger.debug(String.format("owner saving job card: %s", jobCard));
                        logger.debug(String.format("owner saving schedFieldA: %s", schedFieldA));
                        logger.debug(String.format("owner saving schedFieldB: %s", schedFieldB));
                        glamSched.setSchedJobCard(jobCard);
                        glamSched.setSchedFieldA(schedFieldA);
                        glamSched.setSchedFieldB(schedFieldB);

                        boolean add = true;
                        // Skips the new schedule when one equal to it by
                        // GlamTransactionSchedule.equals is already in the collection, so
                        // resending a transaction adds nothing twice.
                        for (GlamTransactionSchedule existingSched : glamTrans.getGlamTransactionScheduleCollection()) {
                            if (existingSched.equals(glamSched)) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            glamTrans.getGlamTransactionScheduleCollection().add(glamSched);
                        }
                        if (checkLock.getAccessPointShareStatus() == eLockShareStatus.NONE
                                || checkLock.getAccessPointShareStatus() == eLockShareStatus.SHARED_TO) {
                            relaySchedules.add(sched);
                        }
                    } else {
                        logger.error("Could not find specified lock on this system.");
                    }
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("No schedules sent in the transaction.");
                }
            }

            // Groups relayed schedules by each other stakeholder sharing their lock, leaving sh
            // out. For example S1 on a lock shared with B and C and S2 on a lock shared with C
            // give B with S1 and C with S1 and S2, and each of B and C gets one
            // SrmActionTransForLockOwner notice.
            if (!relaySchedules.isEmpty()) {
                SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();

                Map<String, List<SrmSchedule>> sharedTo = new HashMap<>();
                for (SrmSchedule relaySched : relaySchedules) {
                    List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(relaySched.getLockId(), s);
                    if (sharedWith != null && !sharedWith.isEmpty()) {
                        for (GlamSrmSharedAccessPoint shared : sharedWith) {
                            if (!shared.getGlamSrmStakeholder().getShId().equals(sh.getShId())) {
                                if (!sharedTo.containsKey(shared.getGlamSrmStakeholder().getShId())) {
                                    sharedTo.put(shared.getGlamSrmStakeholder().getShId(), new ArrayList<SrmSchedule>());
                                }
                                sharedTo.get(shared.getGlamSrmStakeholder().getShId()).add(relaySched);
                            }
                        }
                    }
                }

                for (String shId : sharedTo.keySet()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Relay schedule to: " + shId);
                    }
                    List<SrmSchedule> dSchedules = new ArrayList<>();
                    dSchedules.addAll(sharedTo.get(shId));
                    // Overwrites the schedules on the caller's transaction with this stakeholder's
                    // group before it is serialized into the notice; after the loop the caller's
                    // object holds the last group.
                    transaction.setSchedules(dSchedules);

                    SrmActionTransForLockOwner shareLock = new SrmActionTransForLockOwner();
                    shareLock.setTrans(transaction);
                    SrmStakeholderDao daoSh = new SrmStakeholderDao();
                    GlamSrmStakeholder glamStakeholder = daoSh.findById(shId, s);

                    GlamSrmShNotificationLog log = SrmUtils.create(shareLock, glamStakeholder);

                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                    daoActionLog.add(log, s);
                }
            }

            // Writes glamTrans with its schedule collection; the update also covers the case where
            // the clear calls above left it detached.
            daoTrans.update(glamTrans, s);

            s.getTransaction().commit();
        } catch (IOException ex) {
            // An IOException from serializing a notice is rolled back and rethrown wrapped in
            // HibernateException, so callers only see HibernateException.
            logger.error("IOException could not create SRM log entry. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw new HibernateException(ex);
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

    }

    /**
     * Deletes schedules named in a transaction from sh and relays an SrmActionDeleteSchedule
     * notice to the other stakeholders sharing the affected locks held here. Each schedule is
     * found by its own lock, object holder and transaction id; schedules not found are skipped and
     * not relayed.
     */
    public void deleteSchedule(SrmTransaction transaction, GlamSrmStakeholder sh)
            throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            TransactionDao daoTrans = new TransactionDao();
            LockDao daoLock = new LockDao();
            KeyholderDao daoKeyholder = new KeyholderDao();
            KeyDao daoKey = new KeyDao();

            ScheduleDao daoSchedule = new ScheduleDao();
            List<SrmSchedule> relaySchedules = new ArrayList<>();
            if (transaction.getSchedules() != null) {
                ConverterDSchedule convSched = new ConverterDSchedule();

                for (SrmSchedule sched : transaction.getSchedules()) {
                    // Schedule
                    GlamTransactionSchedulePK pk = new GlamTransactionSchedulePK(
                            sched.getLockId(), sched.getObjHolderId(), sched.getTransId());
                    GlamTransactionSchedule glamTransSched = daoSchedule.findByPK(pk, s);
                    if (glamTransSched != null) {
                        // The lock is read before the delete so its share status can decide the
                        // relay afterwards.
                        GlamAccessPoint ap = glamTransSched.getGlamAccessPoint();
                        daoSchedule.delete(glamTransSched, s);

                        if (ap.getAccessPointShareStatus() == eLockShareStatus.NONE
                                || ap.getAccessPointShareStatus() == eLockShareStatus.SHARED_TO) {
                            relaySchedules.add(sched);
                        }
                    }

                }
            }

            if (!relaySchedules.isEmpty()) {
                SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();

                Map<String, List<SrmSchedule>> sharedTo = new HashMap<>();
                for (SrmSchedule relaySched : relaySchedules) {
                    List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(relaySched.getLockId(), s);
                    if (sharedWith != null && !sharedWith.isEmpty()) {
                        for (GlamSrmSharedAccessPoint shared : sharedWith) {
                            // sh sent the deletion, so it is left out of the relay.
                            if (!shared.getGlamSrmStakeholder().getShId().equals(sh.getShId())) {
                                if (!sharedTo.containsKey(shared.getGlamSrmStakeholder().getShId())) {
                                    sharedTo.put(shared.getGlamSrmStakeholder().getShId(), new ArrayList<SrmSchedule>());
                                }
                                sharedTo.get(shared.getGlamSrmStakeholder().getShId()).add(relaySched);
                            }
                        }
                    }
                }

                for (String shId : sharedTo.keySet()) {
                    List<SrmSchedule> dSchedules = new ArrayList<>();
                    dSchedules.addAll(sharedTo.get(shId));
                    // As in createOwnerTransaction, the caller's transaction ends up holding the
                    // last stakeholder's group.
                    transaction.setSchedules(dSchedules);

                    SrmActionDeleteSchedule shareLock = new SrmActionDeleteSchedule();
                    shareLock.setTrans(transaction);
                    SrmStakeholderDao daoSh = new SrmStakeholderDao();
                    GlamSrmStakeholder glamStakeholder = daoSh.findById(shId, s);

                    GlamSrmShNotificationLog log = SrmUtils.create(shareLock, glamStakeholder);

                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                    daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                    daoActionLog.add(log, s);
                }
            }

            s.getTransaction().commit();
        } catch (IOException ex) {
            logger.error("IOException could not create SRM log entry. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw new HibernateException(ex);
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

    }

    /**
     * Applies updated schedule operations sent by sh. An existing schedule gets the new operation;
     * a missing one is created along with a transaction under the sent transaction id, provided
     * the lock is known here. Schedules on locks held here are then relayed as
     * SrmActionUpdateSchedule notices to the other stakeholders sharing them.
     */
    public void updateSchedule(SrmTransaction transaction, GlamSrmStakeholder sh)
            throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            TransactionDao daoTrans = new TransactionDao();
            LockDao daoLock = new LockDao();
            KeyholderDao daoKeyholder = new KeyholderDao();
            KeyDao daoKey = new KeyDao();
            ScheduleDao daoSchedule = new ScheduleDao();

            List<SrmSchedule> relaySchedules = new ArrayList<>();
            if (transaction.getSchedules() != null) {
                ConverterDSchedule convSched = new ConverterDSchedule();
                for (SrmSchedule sched : transaction.getSchedules()) {
                    // Schedule
                    GlamTransactionSchedulePK pk = new GlamTransactionSchedulePK(
                            sched.getLockId(), sched.getObjHolderId(), sched.getTransId());
                    GlamTransactionSchedule glamTransSched = daoSchedule.findByPK(pk, s);
                    if (glamTransSched != null) {
                        GlamAccessPoint ap = glamTransSched.getGlamAccessPoint();
                        // Only the operation changes; confirmation status and the other fields
                        // stay as they are.
                        glamTransSched.setTransactionOperation(sched.getScheduleOperation());
                        daoSchedule.update(glamTransSched, s);

                        if (ap.getAccessPointShareStatus() == eLockShareStatus.NONE
                                || ap.getAccessPointShareStatus() == eLockShareStatus.SHARED_TO) {
                            relaySchedules.add(sched);
                        }
                    } else {
                        GlamAccessPoint ap = daoLock.findLockById(sched.getLockId(), s);
                        if (ap != null) {
                            // A GlamTransaction is added for each missing schedule, each with
                            // transaction.getTransId and the times in seconds; no owner id, radius
                            // or location is set on it.
                            GlamTransaction trans = new GlamTransaction();
                            if (transaction.getTranStart() != null) {
                                trans.setTransactionDateStart((int) (transaction.getTranStart().getTime() / 1000));
                            }
                            if (transaction.getTransEnd() != null) {
                                trans.setTransactionDateEnd((int) (transaction.getTransEnd().getTime() / 1000));
                            }
                            trans.setTransactionIsOwner(Boolean.FALSE);
                            daoTrans.add(trans, transaction.getTransId(), s);

                            GlamTransactionSchedulePK schedPK = new GlamTransactionSchedulePK(
                                    sched.getLockId(), sched.getObjHolderId(), transaction.getTransId());
                            // The new schedule has no stakeholder id and no confirmation status
                            // set.
                            GlamTransactionSchedule newGlamSched = new GlamTransactionSchedule(schedPK);
                            newGlamSched.setTransSchedIsOwner(Boolean.FALSE);
                            newGlamSched.setTransactionOperation(sched.getScheduleOperation());
                            daoSchedule.add(newGlamSched, s);

                            if (ap.getAccessPointShareStatus() == eLockShareStatus.NONE
                                    || ap.getAccessPointShareStatus() == eLockShareStatus.SHARED_TO) {
                                relaySchedules.add(sched);
                            }
                        } else {
                            logger.error("Could not update schedule as the lock does NOT exists on this system.");
                        }
                    }
                }
            }

            if (!relaySchedules.isEmpty()) {
                SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();

                Map<String, List<SrmSchedule>> sharedTo = new HashMap<>();
                for (SrmSchedule relaySched : relaySchedules) {
                    List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(relaySched.getLockId(), s);
                    if (sharedWith != null && !sharedWith.isEmpty()) {
                        for (GlamSrmSharedAccessPoint shared : sharedWith) {
                            if (!shared.getGlamSrmStakeholder().getShId().equals(sh.getShId())) {
                                if (!sharedTo.containsKey(shared.getGlamSrmStakeholder().getShId())) {
                                    sharedTo.put(shared.getGlamSrmStakeholder().getShId(), new ArrayList<SrmSchedule>());
                                }
                                sharedTo.get(shared.getGlamSrmStakeholder().getShId()).add(relaySched);
                            }
                        }
                    }
                }

                for (String shId : sharedTo.keySet()) {
                    List<SrmSchedule> dSchedules = new ArrayList<>();
                    dSchedules.addAll(sharedTo.get(shId));
                    transaction.setSchedules(dSchedules);

                    SrmActionUpdateSchedule shareLock = new SrmActionUpdateSchedule();
                    shareLock.setTrans(transaction);
                    SrmStakeholderDao daoSh = new SrmStakeholderDao();
                    GlamSrmStakeholder glamStakeholder = daoSh.findById(shId, s);

                    GlamSrmShNotificationLog log = SrmUtils.create(shareLock, glamStakeholder);

                    SrmActionLogDao daoActionLog = new SrmActionLogDao();
                    daoActionLog.add(log, s);
                }
            }

            s.getTransaction().commit();
        } catch (IOException ex) {
            logger.error("IOException could not create SRM log entry. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw new HibernateException(ex);
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

    }

    /**
     * Writes the confirmation status sent for each schedule onto the matching local schedule and
     * records a history row for it attributed to userId. Schedules unknown here are logged and
     * skipped, and nothing is relayed to other stakeholders.
     */
    public void confirmSchedules(SrmTransaction transaction, GlamSrmStakeholder sh, String userId)
            throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            ScheduleDao daoSchedule = new ScheduleDao();

            if (transaction.getSchedules() != null) {
                ConverterDSchedule convSched = new ConverterDSchedule();
                for (SrmSchedule sched : transaction.getSchedules()) {
                    GlamTransactionSchedulePK pk = new GlamTransactionSchedulePK(sched.getLockId(), sched.getObjHolderId(),
                            sched.getTransId());
                    GlamTransactionSchedule glamTransSched = daoSchedule.findByPK(pk, s);
                    if (glamTransSched != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Updating schedule to: " + sched.getScheduleConfirmation().toString());
                        }
                        glamTransSched.setSrmScheduleConfirmationStatus(sched.getScheduleConfirmation());
                        daoSchedule.update(glamTransSched, s);

                        DaoHistoryTransactionSchedule daoHisSched = new DaoHistoryTransactionSchedule();
                        GlamHisTransactionSchedule hisGlamTransSched = daoHisSched.updated(glamTransSched, userId);
                        daoHisSched.add(hisGlamTransSched, s);
                    } else {
                        logger.warn("We do NOT know anything about this schedule.");
                    }
                }
            }

            s.getTransaction().commit();
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

    }

    /**
     * Variant of createOwnerTransaction that acts only when the transaction id is unknown here and
     * otherwise commits without changes. It creates keyholders without the login-user check, keys
     * without stakeholder links or tags, and schedules with no confirmation status, and adds the
     * transaction only after all schedules are collected. Relayed notices go to every stakeholder
     * sharing the lock, sh included, and are written through daoActionLog.add without the session
     * s.
     */
    public void createOwnerTransactionBackup(SrmTransaction transaction, GlamSrmStakeholder sh)
            throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            TransactionDao daoTrans = new TransactionDao();
            GlamTransaction glamTrans = daoTrans.findByTransactionId(transaction.getTransId(), s);
            if (glamTrans == null) {
                glamTrans = new GlamTransaction();
                glamTrans.setTransactionIsOwner(false);
                glamTrans.setTransactionIdOwner(sh.getShId());
                if (transaction.getTranStart() != null) {
                    glamTrans.setTransactionDateStart((int) (transaction.getTranStart().getTime() / 1000));
                }
                if (transaction.getTransEnd() != null) {
                    glamTrans.setTransactionDateEnd((int) (transaction.getTransEnd().getTime() / 1000));
                }
                if (transaction.getRadius() != null) {
                    glamTrans.setTransactionGpsRadius(transaction.getRadius().floatValue());
                }

                if (transaction.getLatitude() != null
                        && transaction.getLatitude() != 0.0d
                        && transaction.getLatitude() != Double.NaN
                        && transaction.getLongitude() != null
                        && transaction.getLongitude() != 0.0d
                        && transaction.getLongitude() != Double.NaN) {

                    Coordinate coor = new Coordinate(transaction.getLongitude(), transaction.getLatitude());
                    glamTrans.setTransactionLocation(new GeometryFactory().createPoint(coor));
                }

                glamTrans.setGlamTransactionScheduleCollection(new ArrayList<GlamTransactionSchedule>());
                LockDao daoLock = new LockDao();
                KeyholderDao daoKeyholder = new KeyholderDao();
                KeyDao daoKey = new KeyDao();

                Map<GlamTransactionSchedulePK, GlamTransactionSchedule> recScheds = new HashMap<>();
                List<SrmSchedule> relaySchedules = new ArrayList<>();
                if (transaction.getSchedules() != null) {
                    ConverterDSchedule convSched = new ConverterDSchedule();

                    for (SrmSchedule sched : transaction.getSchedules()) {
                        GlamAccessPoint checkLock = daoLock.findLockById(sched.getLockId(), s);
                        if (checkLock != null) {
                            GlamObjholder glamKeyholder = daoKeyholder.findKeyholderById(sched.getObjHolderId(), s);
                            if (glamKeyholder == null) {
                                glamKeyholder = new GlamObjholder();
                                glamKeyholder.setUsrFirstname(sched.getObjHolderFirstName());
                                glamKeyholder.setUsrLastname(sched.getObjHolderLastName());
                                glamKeyholder.setObjholderIsOwner(false);
                                // The new keyholder is created without a deleted flag, stakeholder
                                // link or tag.
                                daoKeyholder.add(glamKeyholder, sched.getObjHolderId(), s);
                            }
                            if (sched.getKeys() != null) {
                                for (SrmKey key : sched.getKeys()) {
                                    GlamAccessObjectKey glamKey = daoKey.findKeyById(key.getKeyId(), s);
                                    if (glamKey == null) {
                                        if (key.getKeySerialNo() != null) {
                                            glamKey = daoKey.findKeyBySerial(key.getKeySerialNo().intValue(), s);
                                            if (glamKey != null) {
                                                logger.warn("Key existed on system. Updating to match transaction owner.");
                                                glamKey.setUserId(sched.getObjHolderId());
                                                glamKey.setKeyIsOwner(false);
                                                daoKey.update(glamKey, s);
                                                s.flush();
                                                s.clear();

                                                Query qUpdateAP = s.createQuery("UPDATE GlamAccessObject"
                                                        + " set accessObjectId = :newAccessObjectId WHERE accessObjectId = :accessObjectId");
                                                qUpdateAP.setString("newAccessObjectId", key.getKeyId());
                                                qUpdateAP.setString("accessObjectId", glamKey.getAccessObjectId());
                                                logger.info("Executing HQL...");
                                                qUpdateAP.executeUpdate();
                                                // continue moves on to the next key, so a key
                                                // renamed here is not also created below.
                                                continue;
                                            }
                                            glamKey = new GlamAccessObjectKey();
                                            glamKey.setAccessObjSerialNo(key.getKeySerialNo());
                                            glamKey.setKeyBoxNo(key.getKeyBoxNo());
                                            glamKey.setUserId(sched.getObjHolderId());
                                            glamKey.setKeyIsOwner(false);
                                            daoKey.add(glamKey, key.getKeyId(), s);
                                        } else {
                                            glamKey = new GlamAccessObjectKey();
                                            glamKey.setAccessObjSerialNo(key.getKeySerialNo());
                                            glamKey.setKeyBoxNo(key.getKeyBoxNo());
                                            glamKey.setUserId(sched.getObjHolderId());
                                            glamKey.setKeyIsOwner(false);
                                            daoKey.add(glamKey, key.getKeyId(), s);
                                        }
                                    } else {
                                        if (glamKey.getUserId() == null
                                                || !glamKey.getUserId().equals(sched.getObjHolderId())) {
                                            glamKey.setUserId(sched.getObjHolderId());
                                            daoKey.update(glamKey, s);
                                        }
                                    }
                                }
                            }
                            GlamTransactionSchedulePK pk = new GlamTransactionSchedulePK(
                                    sched.getLockId(), sched.getObjHolderId(), transaction.getTransId());
                            GlamTransactionSchedule glamSched = new GlamTransactionSchedule(pk);
                            glamSched.setTransSchedIsOwner(Boolean.FALSE);
                            glamSched.setSrmShId(sh.getShId());
                            glamSched.setTransactionOperation(sched.getScheduleOperation());

                            // Added without checking the collection for an equal schedule.
                            glamTrans.getGlamTransactionScheduleCollection().add(glamSched);

                            if (checkLock.getAccessPointShareStatus() == eLockShareStatus.NONE
                                    || checkLock.getAccessPointShareStatus() == eLockShareStatus.SHARED_TO) {
                                relaySchedules.add(sched);
                            }
                        } else {
                            logger.error("Could not find specified lock on this system.");
                        }
                    }
                }

                if (!relaySchedules.isEmpty()) {
                    SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();

                    Map<String, List<SrmSchedule>> sharedTo = new HashMap<>();
                    for (SrmSchedule relaySched : relaySchedules) {
                        List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(relaySched.getLockId(), s);
                        if (sharedWith != null && !sharedWith.isEmpty()) {
                            for (GlamSrmSharedAccessPoint shared : sharedWith) {
                                // No test against sh here, so sh also receives the relay when it
                                // shares the lock.
                                if (!sharedTo.containsKey(shared.getGlamSrmStakeholder().getShId())) {
                                    sharedTo.put(shared.getGlamSrmStakeholder().getShId(), new ArrayList<SrmSchedule>());
                                }
                                sharedTo.get(shared.getGlamSrmStakeholder().getShId()).add(relaySched);
                            }
                        }
                    }

                    for (String shId : sharedTo.keySet()) {
                        List<SrmSchedule> dSchedules = new ArrayList<>();
                        dSchedules.addAll(sharedTo.get(shId));
                        transaction.setSchedules(dSchedules);

                        SrmActionTransForLockOwner shareLock = new SrmActionTransForLockOwner();
                        shareLock.setTrans(transaction);
                        SrmStakeholderDao daoSh = new SrmStakeholderDao();
                        // findById here and daoActionLog.add below are called without the session
                        // s.
                        GlamSrmStakeholder glamStakeholder = daoSh.findById(shId);

                        GlamSrmShNotificationLog log = SrmUtils.create(shareLock, glamStakeholder);

                        SrmActionLogDao daoActionLog = new SrmActionLogDao();
                        daoActionLog.setSessionFactory(daoLock.getSessionFactory());
                        daoActionLog.add(log);
                    }
                }

                // The transaction and its collected schedules are added last, under the sent
                // transaction id.
                daoTrans.add(glamTrans, transaction.getTransId(), s);
            }

            s.getTransaction().commit();
        } catch (IOException ex) {
            logger.error("IOException could not create SRM log entry. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw new HibernateException(ex);
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

    }

    /**
     * Handles a key event log sent by sh. If the lock is known here and SHARED_TO, the event is
     * forwarded as an SrmActionLogEvent to each other stakeholder sharing it. Independently of the
     * lock, an event row is built and stored when its event type matches a known notification.
     */
    public void logKeyLog(SrmLog evtLog, GlamSrmStakeholder sh)
            throws HibernateException {
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            TransactionDao daoTrans = new TransactionDao();
            LockDao daoLock = new LockDao();
            KeyholderDao daoKeyholder = new KeyholderDao();
            KeyDao daoKey = new KeyDao();

            ScheduleDao daoSchedule = new ScheduleDao();
            GlamAccessPoint ap = daoLock.findLockById(evtLog.getLockId(), s);
            if (ap != null) {
                // Only SHARED_TO forwards; a lock in any other state sends no notices.
                if (ap.getAccessPointShareStatus() == eLockShareStatus.SHARED_TO) {
                    SrmSharedAccessPointDao daoShared = new SrmSharedAccessPointDao();
                    List<GlamSrmSharedAccessPoint> sharedWith = daoShared.findLockSharedWith(ap.getAccessPointId(), s);

                    if (sharedWith != null && !sharedWith.isEmpty()) {
                        for (GlamSrmSharedAccessPoint shared : sharedWith) {
                            if (!shared.getGlamSrmStakeholder().getShId().equals(sh.getShId())) {

                                SrmActionLogEvent logEvent = new SrmActionLogEvent();
                                logEvent.setLog(evtLog);

                                GlamSrmStakeholder glamStakeholder = shared.getGlamSrmStakeholder();

                                GlamSrmShNotificationLog log = SrmUtils.create(logEvent, glamStakeholder);

                                SrmActionLogDao daoActionLog = new SrmActionLogDao();
                                daoActionLog.add(log, s);
                            }
                        }
                    }
                }
            } else {
                logger.warn("Unknown lock to this system...skipping log entry.");
            }

            // The event row is built even when the lock is unknown here.
            EventLogStaticLockDao daoEL = new EventLogStaticLockDao();
            GlamAccessPointLog log = new GlamAccessPointLog();

            log.setAccessObjectId(evtLog.getKeyId());
            log.setAccessObjectSerialNo(evtLog.getKeySerialNo());
            log.setAccessPointId(evtLog.getLockId());
            log.setLockRfId(evtLog.getLockRfId());
            log.setKeyholderId(evtLog.getKeyholderId());

            // Longitude is x and latitude y in the JTS Coordinate.
            Coordinate coor = new Coordinate(evtLog.getEvtLongitude(), evtLog.getEvtLatitude());
            log.setApLogLocation(new GeometryFactory().createPoint(coor));

            log.setKeyLogTime(evtLog.getEvtTime());
            if (logger.isDebugEnabled()) {
                logger.debug("Time: " + evtLog.getEvtTime());
            }

            NotificationDao daoNotify = new NotificationDao();
            // The event type is looked up as a notification id; an unknown one drops the event row
            // with a warning, while any notices queued above still commit.
            GlamNotification glamNotification = daoNotify.findNotificationById(evtLog.getEvtType(), s);
            if (glamNotification != null) {
                log.setLogNotificationId(glamNotification);

                daoEL.add(log, s);
            } else {
                logger.warn("Unknown notification...skipping this event.");
            }

            s.getTransaction().commit();
        } catch (IOException ex) {
            logger.error("IOException could not create SRM log entry. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw new HibernateException(ex);
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

    }

    /**
     * Disconnects a stakeholder without deleting it: locks linked to it are flagged deleted and
     * their links removed, shares of this system's locks with it are removed with share status
     * reset to NONE where no other share remains, and the stakeholder is set UNCONFIRMED and
     * OFFLINE. Its row and login user stay.
     */
    public void deleteStakeholder(GlamSrmStakeholder sh, String lastChangedBy)
            throws HibernateException {

        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();

            LockDao daoLock = new LockDao();
            KeyholderDao daoKeyholder = new KeyholderDao();

            // delete all locks stakeholder has system locks.
            SrmStakeholderAccessPointDao daoStakeholderAp = new SrmStakeholderAccessPointDao();
            SrmSharedAccessPointDao daoSharedAp = new SrmSharedAccessPointDao();

            // offset stays 0, so each pass reads the first page of up to 1000 again; both loops
            // end only once a page comes back empty.
            int limit = 1000;
            int offset = 0;
            int buc = 0;

            List<GlamSrmStakeholderAccessPoint> sharedWith;
            do {
                sharedWith = daoStakeholderAp.findStakeholderLocks(sh.getShId(), limit, offset, s);
                if (!sharedWith.isEmpty()) {
                    for (GlamSrmStakeholderAccessPoint ap : sharedWith) {
                        ap.getGlamAccessPoint().setIsDeleted(Boolean.TRUE);
                        s.update(ap.getGlamAccessPoint());

                        daoStakeholderAp.deleteWithHistory(s, ap, lastChangedBy);
                        // buc is shared by both loops and post-incremented: the first loop flushes
                        // when buc is a multiple of 10, the second when it is a multiple of 20.
                        // For example 15 locks flush at 0 and 10, leaving buc at 15, so the shares
                        // loop first flushes at 20.
                        if (buc++ % 10 == 0) {
                            s.flush();
                            s.clear();
                        }
                    }
                }
                offset = 0;
            } while (!sharedWith.isEmpty());

            offset = 0;
            List<GlamSrmSharedAccessPoint> ourLockToThem;
            SrmSharedAccessPointDao daoSharedLock = new SrmSharedAccessPointDao();
            do {
                ourLockToThem = daoSharedAp.findStakeholderSharedLocks(sh.getShId(), limit, offset, s);
                if (!ourLockToThem.isEmpty()) {
                    for (GlamSrmSharedAccessPoint ap : ourLockToThem) {
                        daoSharedLock.deleteWithHistory(s, ap, lastChangedBy);
                        // Queried after the delete, so an empty result means no other stakeholder
                        // still shares this lock.
                        List<GlamSrmSharedAccessPoint> sharedOthers = daoSharedAp.findLockSharedWith(ap.getGlamAccessPoint().getAccessPointId(), s);
                        if (sharedOthers == null || sharedOthers.isEmpty()) {
                            // The bulk update bypasses the session, so the in-memory lock is set
                            // to NONE too, keeping a later flush from restoring the old value.
                            Query q = s.createQuery("UPDATE GlamAccessPoint"
                                    + " SET lockShareStatus = :lockShareStatus "
                                    + " WHERE accessPointId = :accessPointId");
                            q.setString("lockShareStatus", eLockShareStatus.NONE.name());
                            q.setString("accessPointId", ap.getGlamAccessPoint().getAccessPointId());
                            q.executeUpdate();
                            ap.getGlamAccessPoint().setAccessPointShareStatus(eLockShareStatus.NONE);
                        }
                        if (buc++ % 20 == 0) {
                            s.flush();
                            s.clear();
                        }
                    }
                }
                offset = 0;
            } while (!ourLockToThem.isEmpty());

            sh.setShShareConfirmStatus(eConfirmation.UNCONFIRMED);
            sh.setShShareSystemStatus(eStatus.OFFLINE);
            // sh comes from the caller and is attached to this session by update.
            s.update(sh);
            s.getTransaction().commit();
        } catch (org.hibernate.NonUniqueResultException ex) {
            logger.error("Unique constraint voilates share lock with stakeholder. " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } catch (HibernateException ex) {
            logger.error("Rolling backup, error when creating stakeholder : " + ex);
            if (s != null) {
                if (s.getTransaction() != null) {
                    s.getTransaction().rollback();
                }
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }

    }
}
