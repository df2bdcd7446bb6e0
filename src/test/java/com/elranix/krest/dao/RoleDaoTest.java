/*
 * Runs the role, user and user-application DAOs against a test database built from the listed
 * entities, giving each DAO the rule's session factory. Before every test the tables are emptied
 * and a single application row is saved under APP_ID. Roles are then created through
 * findOrCreateRoleId and read back either by application or through a user's granted roles.
 */
package com.elranix.krest.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elranix.glam.dao.ApplicationRoleDao;
import com.elranix.glam.dao.BaseUserDao;
import com.elranix.glam.dao.UserApplicationDao;
import com.elranix.glam.dbo.KrfHisUserApplication;
import com.elranix.krest.manager.dbo.KrfApplication;
import com.elranix.krest.manager.dbo.KrfApplicationRole;
import com.elranix.krest.manager.dbo.KrfUser;
import com.elranix.krest.manager.dbo.KrfUserApplication;
import com.elranix.test.TestDb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The application roles of the user administration, through the project's role DAOs.
 */
public class RoleDaoTest {

    /** The application the role DAOs create their roles under. */
    private static final String APP_ID = "dfcc552b-62ef-11e2-a2e9-e8039a3b0793";

    /** In an order in which rows can be deleted. */
    private static final Class<?>[] ENTITIES = { KrfHisUserApplication.class, KrfUserApplication.class,
        KrfApplicationRole.class, KrfApplication.class, KrfUser.class };

    /**
     * As a class rule the database is set up once and shared by every test; ENTITIES tells it
     * which tables it handles.
     */
    @ClassRule
    public static final TestDb DB = new TestDb("role_dao_test", ENTITIES);

    @Before
    public void clear() {
        DB.clear();
        // Roles are listed by APP_ID below, so the application row is saved again after every
        // clear.
        KrfApplication app = new KrfApplication();
        app.setAppId(APP_ID);
        DB.save(app);
    }

    @Test
    public void unknownRoleIsCreatedOnceAndListedByName() {
        ApplicationRoleDao dao = new ApplicationRoleDao();
        dao.setSessionFactory(DB.sessionFactory());

        String auditor = dao.findOrCreateRoleId("GLAM_AUDITOR");
        assertNotNull(auditor);
        // A second lookup of the same name must return the same id rather than create another
        // role.
        assertEquals(auditor, dao.findOrCreateRoleId("GLAM_AUDITOR"));
        dao.findOrCreateRoleId("GLAM_ADMIN");
        dao.findOrCreateRoleId("GLAM_NOC");

        List<String> names = new ArrayList<String>();
        for (KrfApplicationRole role : dao.findApplicationRoles(APP_ID)) {
            names.add(role.getAppRoleName());
        }
        // The expected order is descending by name, not creation order: N comes before A, and AU
        // before AD.
        assertEquals(Arrays.asList("GLAM_NOC", "GLAM_AUDITOR", "GLAM_ADMIN"), names);
    }

    @Test
    public void grantedRoleIsReadBackForTheUser() {
        ApplicationRoleDao roleDao = new ApplicationRoleDao();
        roleDao.setSessionFactory(DB.sessionFactory());
        String roleId = roleDao.findOrCreateRoleId("GLAM_KEYHOLDER");

        BaseUserDao userDao = new BaseUserDao();
        userDao.setSessionFactory(DB.sessionFactory());
        KrfUser user = new KrfUser();
        user.setUsrUsername("jsmith");
        user.setUsrFirstname("John");
        user.setUsrLastname("Smith");
        // add returns the new user's id, which then keys the user-application row.
        String userId = userDao.add(user);

        UserApplicationDao userAppDao = new UserApplicationDao();
        userAppDao.setSessionFactory(DB.sessionFactory());
        userAppDao.saveOrUpdateWithHistory(new KrfUserApplication(APP_ID, userId, roleId), "admin");

        assertEquals(userId, userDao.findByUsername("jsmith").getUsrId());
        List<KrfUserApplication> roles = userDao.getUserApplicationRoles(userId);
        assertEquals(1, roles.size());
        // The role is reached through the row's role reference, so its name comes back with it.
        assertEquals("GLAM_KEYHOLDER", roles.get(0).getAppRoleId().getAppRoleName());
    }
}
