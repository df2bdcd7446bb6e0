package com.elranix.spring.security;

import com.elranix.krest.base.SystemUser;
import com.elranix.krest.manager.dbo.KrfUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Reads users and their application roles from the user tables for Spring Security, and creates
 * the local record of a user who logs in through an external identity provider.
 */
public class KrestUserService implements UserDetailsService {

    private static final Logger logger = Logger.getLogger(KrestUserService.class);

    private static final String ROLES_BY_USER_ID =
            "select ua.appRoleId.appRoleName from KrfUserApplication ua where ua.krfUserApplicationPK.usrId = :usrId";

    private final SessionFactory sessionFactory;

    /**
     * The outcome of createOrRetrieveDetails: the id of the local user and whether it was created
     * by that call.
     */
    public static class SupplementaryInfo {
        private final String userId;
        private final boolean created;

        public SupplementaryInfo(String userId, boolean created) {
            this.userId = userId;
            this.created = created;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isCreated() {
            return created;
        }
    }

    public KrestUserService(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Loads a user with its roles. Deleted users are not found; inactive users are disabled.
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // Deleted is only checked here; createOrRetrieveDetails and the role lookups still find
        // deleted users.
        Session s = sessionFactory.openSession();
        try {
            KrfUser user = findUser(s, username);
            if (user == null || Boolean.TRUE.equals(user.getIsDeleted())) {
                throw new UsernameNotFoundException("User not found: " + username);
            }
            List<GrantedAuthority> roles = getRoles(s, user.getUsrId());
            // Only the enabled flag varies; a disabled user is rejected by Spring's
            // pre-authentication checks before the password is checked.
            boolean enabled = Boolean.TRUE.equals(user.getUsrIsActive());
            return new KrestUser(user.getUsrId(), user.getUsrUsername(), user.getUsrPassword(),
                    enabled, true, true, true, roles);
        } finally {
            s.close();
        }
    }

    /**
     * Finds the local user with the user's login name, or creates it (active, external account)
     * when there is none. A new user gets a random id when generateId is set, else the id the user
     * carries.
     */
    public SupplementaryInfo createOrRetrieveDetails(SystemUser glamUser, boolean generateId) {
        Session s = sessionFactory.openSession();
        try {
            // An existing user, deleted or not, is returned as is; its names and email are not
            // updated from the external user.
            KrfUser user = findUser(s, glamUser.getUserName());
            if (user != null) {
                return new SupplementaryInfo(user.getUsrId(), false);
            }

            String userId = generateId ? UUID.randomUUID().toString() : glamUser.getUserId();
            if (logger.isDebugEnabled()) {
                logger.debug("Creating user " + glamUser.getUserName() + " with id " + userId);
            }
            // The transaction covers only the insert; the lookup above runs outside it.
            s.beginTransaction();
            user = new KrfUser(userId);
            user.setUsrUsername(glamUser.getUserName());
            user.setUsrFirstname(glamUser.getFirstName());
            user.setUsrLastname(glamUser.getLastName());
            user.setUsrContactEmail(glamUser.getEmail());
            // The password column gets a fixed non-null value for external accounts.
            user.setUsrPassword("na");
            user.setUsrIsActive(true);
            user.setIsDeleted(false);
            user.setAccountType(SystemUser.eAccountType.EXTERNAL);
            // The new user is recorded as its own last changer.
            user.setLastChangedBy(userId);
            user.setLastChangedOn(Calendar.getInstance().getTime());
            s.save(user);
            s.getTransaction().commit();
            return new SupplementaryInfo(userId, true);
        } catch (HibernateException ex) {
            // Rolled back only on HibernateException, and only while the transaction is still
            // active; the exception is then rethrown.
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback();
            }
            throw ex;
        } finally {
            s.close();
        }
    }

    /**
     * The application roles held by the user with this id.
     */
    public List<GrantedAuthority> getRolesForUserId(String userId) {
        Session s = sessionFactory.openSession();
        try {
            return getRoles(s, userId);
        } finally {
            s.close();
        }
    }

    /**
     * The application roles held by the user with this login name; empty when there is no such
     * user.
     */
    public List<GrantedAuthority> findUserApplicationRolesByUsername(String username) {
        Session s = sessionFactory.openSession();
        try {
            KrfUser user = findUser(s, username);
            if (user == null) {
                return new ArrayList<GrantedAuthority>();
            }
            return getRoles(s, user.getUsrId());
        } finally {
            s.close();
        }
    }

    private KrfUser findUser(Session s, String username) {
        // With several rows of the same username, any one of them is taken, as no order is given.
        List<?> users = s.createCriteria(KrfUser.class)
                .add(Restrictions.eq("usrUsername", username))
                .setMaxResults(1).list();
        return users.isEmpty() ? null : (KrfUser) users.get(0);
    }

    private List<GrantedAuthority> getRoles(Session s, String userId) {
        List<GrantedAuthority> roles = new ArrayList<GrantedAuthority>();
        List<?> names = s.createQuery(ROLES_BY_USER_ID).setParameter("usrId", userId).list();
        // Null role names are skipped; duplicates are kept.
        for (Object name : names) {
            if (name != null) {
                roles.add(new SimpleGrantedAuthority(name.toString()));
            }
        }
        return roles;
    }
}
