package com.elranix.glam.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dbo.GlamRefreshToken;
import com.elranix.test.TestDb;

import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Refresh tokens of the login: a token is used once, and only by the user it was issued to.
 */
public class DaoTokenTest {

    private static SessionFactory sessionFactory;

    @BeforeClass
    public static void openDb() {
        sessionFactory = TestDb.open("dao_token_test", GlamRefreshToken.class);
    }

    @AfterClass
    public static void closeDb() {
        if (sessionFactory != null) {
            sessionFactory.close();
        }
    }

    @After
    public void clear() {
        TestDb.clear(sessionFactory, GlamRefreshToken.class);
    }

    @Test
    public void tokenRefreshesOnceForItsUser() throws Exception {
        DaoToken dao = new DaoToken(sessionFactory);
        String token = dao.requestRefreshToken("user-1", 3600);

        assertTrue(dao.refreshToken("user-1", token));
        assertFalse("a token is single-use", dao.refreshToken("user-1", token));
    }

    @Test
    public void tokenOfAnotherUserIsRefusedAndKept() throws Exception {
        DaoToken dao = new DaoToken(sessionFactory);
        String token = dao.requestRefreshToken("user-1", 3600);

        assertFalse(dao.refreshToken("user-2", token));
        assertTrue("the owner can still use it", dao.refreshToken("user-1", token));
    }

    @Test
    public void expiredTokenIsRefused() throws Exception {
        DaoToken dao = new DaoToken(sessionFactory);
        String token = dao.requestRefreshToken("user-1", -60);

        assertFalse(dao.refreshToken("user-1", token));
    }
}
