package com.elranix.glam.dao;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dbo.GlamRefreshToken;
import com.elranix.test.TestDb;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Refresh tokens of the login: a token is used only by the user it was issued to, and not once
 * expired (that it is used once: TokenControllerTest).
 */
public class DaoTokenTest {

    @ClassRule
    public static final TestDb DB = new TestDb("dao_token_test", GlamRefreshToken.class);

    @After
    public void clear() {
        // Each test starts without tokens left over from the one before.
        DB.clear();
    }

    @Test
    public void tokenOfAnotherUserIsRefusedAndKept() throws Exception {
        DaoToken dao = new DaoToken(DB.sessionFactory());
        String token = dao.requestRefreshToken("user-1", 3600);

        // A refused attempt by another user must not use up the token.
        assertFalse(dao.refreshToken("user-2", token));
        assertTrue("the owner can still use it", dao.refreshToken("user-1", token));
    }

    @Test
    public void expiredTokenIsRefused() throws Exception {
        DaoToken dao = new DaoToken(DB.sessionFactory());
        // A lifetime of -60 gives a token that expired a minute before it was issued.
        String token = dao.requestRefreshToken("user-1", -60);

        assertFalse(dao.refreshToken("user-1", token));
    }
}
