/*
 * Writes history rows for object holders, together with a copy of the application roles they hold.
 * The two fromObjHolder methods build an unsaved row, either from a GlamObjholder or from a
 * KrfUser with active and owner flags supplied by the caller. Saving goes through add: the
 * one-argument form opens its own session and transaction, and the session form sets the
 * supervisor flag, saves the row, then stores one role row per role the user holds. assignToGroup
 * and deassignFromGroup combine these steps for group changes.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamHisObjholder;
import com.elranix.glam.dbo.GlamHisObjholderRole;
import com.elranix.glam.dbo.GlamHisObjholderRolePK;
import com.elranix.glam.dbo.GlamObjholder;
import com.elranix.krest.manager.dbo.KrfApplicationRole;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class DaoHistoryObjholder extends DaoHistoryUserBase<GlamHisObjholder> {

    public DaoHistoryObjholder() {

    }

    /**
     * The one-argument add, and the group methods that call it, open their sessions from this
     * factory.
     */
    public DaoHistoryObjholder(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    private static final Logger logger = LogManager.getLogger(DaoHistoryObjholder.class);

    public static final String ADDED = "ADDED";
    public static final String UPDATED = "UPDATED";
    public static final String DELETED = "DELETED";

    public static final String ASSIGN_GROUP = "ASSIGN_GROUP";
    public static final String DEASSIGN_GROUP = "DEASSIGN_GROUP";

    public static final String ASSIGN_SUPERVISOR = "ASSIGN_SUPERVISOR";
    public static final String DEASSIGN_SUPERVISOR = "DEASSIGN_SUPERVISOR";

    /**
     * Snapshots the holder's own flags, user details, creation stamps and both validation stamps;
     * the action and the supervisor flag are set afterwards by the caller and by add.
     */
    public GlamHisObjholder fromObjHolder(GlamObjholder objHolder, String id) {
        GlamHisObjholder ohh = new GlamHisObjholder();
        ohh.setIsDeleted(objHolder.getIsDeleted());
        ohh.setLastChangedBy(id);
        ohh.setObjholderActive(objHolder.getObjholderActive());
        ohh.setObjholderIsOwner(objHolder.getObjholderIsOwner());

        ohh.setUsrContactCellNo(objHolder.getUsrContactCellNo());
        ohh.setUsrContactEmail(objHolder.getUsrContactEmail());
        ohh.setUsrContactWorkNo(objHolder.getUsrContactWorkNo());
        ohh.setUsrEmployeeNo(objHolder.getUsrEmployeeNo());
        ohh.setUsrFirstname(objHolder.getUsrFirstname());
        ohh.setUsrLastname(objHolder.getUsrLastname());
        ohh.setUsrId(objHolder.getUsrId());
        // The user-active flag is filled from the holder's own user-active value.
        ohh.setUsrIsActive(objHolder.getUsrIsActive());
        ohh.setUsrLastLogin(objHolder.getUsrLastLogin());
        ohh.setUsrPassword(objHolder.getUsrPassword());
        ohh.setUsrUsername(objHolder.getUsrUsername());

        ohh.setUserCreatedBy(objHolder.getUserCreatedBy());
        ohh.setUserCreatedOn(objHolder.getUserCreatedOn());

        ohh.setUserValidatedByA(objHolder.getUserValidatedByA());
        ohh.setUserValidatedOnByA(objHolder.getUserValidatedOnByA());

        ohh.setUserValidatedByB(objHolder.getUserValidatedByB());
        ohh.setUserValidatedOnByB(objHolder.getUserValidatedOnByB());

        // A holder without a group leaves the row's group id unset instead of throwing.
        if(objHolder.getObjHolderGroup() != null) {
            ohh.setGroupId(objHolder.getObjHolderGroup().getGroupId());
        }

        ohh.setPasswordChangeRequired(objHolder.getPasswordChangeRequired());

        return ohh;
    }

    /**
     * Used when the holder comes from a KrfUser: the caller's active flag fills both the
     * holder-active and user-active fields, and no group id is copied.
     */
    public GlamHisObjholder fromObjHolder(KrfUser objHolder, String id, boolean active, boolean isOwner) {
        GlamHisObjholder ohh = new GlamHisObjholder();
        ohh.setIsDeleted(objHolder.getIsDeleted());
        ohh.setLastChangedBy(id);
        ohh.setObjholderActive(active);
        ohh.setObjholderIsOwner(isOwner);
        ohh.setUsrIsActive(active);

        ohh.setUsrContactCellNo(objHolder.getUsrContactCellNo());
        ohh.setUsrContactEmail(objHolder.getUsrContactEmail());
        ohh.setUsrContactWorkNo(objHolder.getUsrContactWorkNo());
        ohh.setUsrEmployeeNo(objHolder.getUsrEmployeeNo());
        ohh.setUsrFirstname(objHolder.getUsrFirstname());
        ohh.setUsrLastname(objHolder.getUsrLastname());
        ohh.setUsrId(objHolder.getUsrId());
        ohh.setUsrLastLogin(objHolder.getUsrLastLogin());
        ohh.setUsrPassword(objHolder.getUsrPassword());
        ohh.setUsrUsername(objHolder.getUsrUsername());

        ohh.setUserCreatedBy(objHolder.getUserCreatedBy());
        ohh.setUserCreatedOn(objHolder.getUserCreatedOn());

        ohh.setUserValidatedByA(objHolder.getUserValidatedByA());
        ohh.setUserValidatedOnByA(objHolder.getUserValidatedOnByA());

        ohh.setUserValidatedByB(objHolder.getUserValidatedByB());
        ohh.setUserValidatedOnByB(objHolder.getUserValidatedOnByB());

        ohh.setPasswordChangeRequired(objHolder.getPasswordChangeRequired());

        return ohh;
    }

    /**
     * Looks up the GLAM_SUPERVISOR role by name and returns true only when the user has a
     * KrfUserApplication row for that role under the fixed application id; a missing role or a
     * missing link gives false.
     */
    private boolean isSupervisor(Session s, String userId) throws HibernateException {
        boolean sup = false;
        UserApplicationDao daoUserApp = new UserApplicationDao();
        ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
        KrfApplicationRole appSogRole = daoAppRole.findByName("GLAM_SUPERVISOR", s);
        if (appSogRole != null) {
            KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", userId, appSogRole.getAppRoleId());
            KrfUserApplication userAppRole = daoUserApp.findByPk(pk, s);
            if (userAppRole != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Object holder was supervisor.");
                }
                sup = true;
            }
        }
        return sup;
    }

    /**
     * For each role of the fixed application that the user holds, saves a role row keyed by the
     * history id and the role id. The counter is tested before it is incremented, so the session
     * is flushed and cleared after the first saved role and then after every twentieth one, that
     * is after the 1st, 21st and 41st.
     */
    private void saveRoles(Session s, long hisId, String userId) throws HibernateException {
        if (logger.isDebugEnabled()) {
            logger.debug("Save roles assigned to user in history table.");
        }
        UserApplicationDao daoUserApp = new UserApplicationDao();
        ApplicationRoleDao daoAppRole = new ApplicationRoleDao();
        int batch = 0;
        List<KrfApplicationRole> appRoles = daoAppRole.findApplicationRoles("dfcc552b-62ef-11e2-a2e9-e8039a3b0793",s);
        // A null role list saves nothing.
        if (appRoles != null) {
            for (KrfApplicationRole appRole : appRoles) {
                KrfUserApplicationPK pk = new KrfUserApplicationPK("dfcc552b-62ef-11e2-a2e9-e8039a3b0793", userId, appRole.getAppRoleId());
                KrfUserApplication userAppRole = daoUserApp.findByPk(pk, s);
                if (userAppRole != null) {
                    GlamHisObjholderRolePK rolePK = new GlamHisObjholderRolePK(hisId, appRole.getAppRoleId());
                    GlamHisObjholderRole sysUserRole = new GlamHisObjholderRole(rolePK);
                    s.saveOrUpdate(sysUserRole);
                    if (batch++ % 20 == 0) {
                        s.flush();
                        s.clear();
                    }
                }
            }
        }
    }

    /**
     * Runs the session form in its own session and transaction; on a HibernateException the
     * transaction is rolled back and the exception rethrown, and the session is closed in every
     * case.
     */
    @Override
    public long add(GlamHisObjholder log) throws HibernateException {
        long newId = 0;
        if (logger.isDebugEnabled()) {
            logger.debug("Adding clazz: " + log.getClass().toString());
        }
        Session s = null;
        try {
            s = sessionFactory.openSession();
            s.beginTransaction();
            newId = this.add(log, s);
            s.getTransaction().commit();
        } catch (HibernateException ex) {
            logger.error("Error adding : " + log.getClass().toString() + " " + ex);
            if (s != null && s.getTransaction() != null) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return newId;
    }

    /**
     * The supervisor flag must be set before save so that it is stored with the row, and roles are
     * saved afterwards because their key needs the generated history id. Nothing is committed
     * here; the caller's transaction decides.
     */
    @Override
    public long add(GlamHisObjholder log, Session s) throws HibernateException {
        long newId = 0;

        log.setIsSupervisor(this.isSupervisor(s, log.getUsrId()));

        Long id = null;
        id = (Long) s.save(log);

        this.saveRoles(s, id, log.getUsrId());

        newId = id.longValue();

        return newId;
    }

    /**
     * Records an ASSIGN_GROUP snapshot of the holder and commits it at once in a new session,
     * separate from any transaction the caller has open.
     */
    public void assignToGroup(GlamObjholder glamHolder, String lastChangedBy) {
        GlamHisObjholder hisOh = fromObjHolder(glamHolder, lastChangedBy);
        hisOh.setHisAction(ASSIGN_GROUP);

        this.add(hisOh);
    }

    /**
     * Works like assignToGroup but with the DEASSIGN_GROUP action; the holder's current group, if
     * it has one, is still copied into the row.
     */
    public void deassignFromGroup(GlamObjholder glamHolder, String lastChangedBy) {
        GlamHisObjholder hisOh = fromObjHolder(glamHolder, lastChangedBy);
        hisOh.setHisAction(DEASSIGN_GROUP);

        this.add(hisOh);
    }
}
