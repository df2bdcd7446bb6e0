/*
 * Runs KrestUserService against a TestDb database set up for this class with the user and
 * application tables. An SSO user is created on the first call and found on the second, and has no
 * roles until an application, a role and a user-application link are saved. After that, role
 * lookups by user id and by username, and loadUserByUsername, all report that role, while an
 * unknown name is rejected.
 */
package com.elranix.spring.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.krest.base.SystemUser;
import com.elranix.krest.manager.dbo.KrfApplication;
import com.elranix.krest.manager.dbo.KrfApplicationRole;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.krest.manager.dbo.KrfUserApplicationPK;
import com.elranix.test.TestDb;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The user service behind the login and SSO on a real database.
 */
public class KrestUserServiceTest {

    /**
     * Class rule: the database is set up once for the class with these four mapped tables.
     */
    @ClassRule
    public static final TestDb DB = new TestDb("krest_user_service_test", KrfUser.class, KrfUserApplication.class,
                KrfApplicationRole.class, KrfApplication.class);

    /**
     * Keeps the authority strings in order, so a list can be compared as text such as
     * "[GLAM_SUPERVISOR]".
     */
    private static List<String> names(List<GrantedAuthority> roles) {
        List<String> names = new ArrayList<String>();
        for (GrantedAuthority role : roles) {
            names.add(role.getAuthority());
        }
        return names;
    }

    @Test
    public void ssoUserIsCreatedOnceAndLogsInWithItsRoles() {
        KrestUserService service = new KrestUserService(DB.sessionFactory());
        SystemUser samlUser = new SystemUser();
        samlUser.setUserName("jdoe");
        samlUser.setUserId("guid-1");

        // The first call creates the user with the SAML user's id; the second finds it, so
        // isCreated is false and the id is the same.
        KrestUserService.SupplementaryInfo first = service.createOrRetrieveDetails(samlUser, false);
        assertTrue(first.isCreated());
        assertEquals("guid-1", first.getUserId());
        KrestUserService.SupplementaryInfo again = service.createOrRetrieveDetails(samlUser, true);
        assertFalse(again.isCreated());
        assertEquals("guid-1", again.getUserId());
        assertTrue(service.getRolesForUserId("guid-1").isEmpty());

        KrfApplication app = new KrfApplication();
        app.setAppId("app-1");
        KrfApplicationRole role = new KrfApplicationRole("role-1");
        role.setAppRoleName("GLAM_SUPERVISOR");
        role.setAppId(app);
        // The link row is keyed by application id, user id and role id, and the role lookups below
        // find GLAM_SUPERVISOR through it.
        DB.save(app, role, new KrfUserApplication(new KrfUserApplicationPK("app-1", "guid-1", "role-1")));

        assertEquals("[GLAM_SUPERVISOR]", names(service.getRolesForUserId("guid-1")).toString());
        assertEquals("[GLAM_SUPERVISOR]", names(service.findUserApplicationRolesByUsername("jdoe")).toString());

        // The cast gives access to the user id, which the UserDetails type does not expose.
        KrestUser user = (KrestUser) service.loadUserByUsername("jdoe");
        assertEquals("guid-1", user.getUserId());
        assertTrue(user.isEnabled());
        assertEquals("[GLAM_SUPERVISOR]", names(new ArrayList<GrantedAuthority>(user.getAuthorities())).toString());
        try {
            service.loadUserByUsername("nobody");
            // Reached only if no exception was thrown, which fails the test.
            throw new AssertionError("unknown user was found");
        } catch (UsernameNotFoundException expected) {
            // unknown users cannot log in
        }
    }
}
