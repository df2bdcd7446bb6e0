/*
 * Looks up the id of the user whose username is "glamd", falling back to a fixed id when no such
 * row exists. The no-argument getUserId opens and closes its own session and delegates to
 * getUserId(Session). That method runs the Criteria query in its own transaction on the session it
 * is given and leaves closing that session to the caller.
 */
package com.elranix.glam.and.dao;

import com.elranix.krest.dao.DaoBase;
import com.elranix.krest.manager.dbo.KrfUser;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Expression;

public class DaoGlamAnd extends DaoBase {

    private static final Logger logger = Logger.getLogger(DaoGlamAnd.class);
    
    public String getUserId() {
        Session session = null;
        String userId = null;
        try {
            session = sessionFactory.openSession();
            userId = getUserId(session);    
        } catch (HibernateException ex) {
            logger.error("Could not retrieve glam_and id. " + ex);
            // A failure inside getUserId(Session), such as uniqueResult throwing because more than
            // one glamd row exists, can leave its transaction open, so it is rolled back here. The
            // method then returns null rather than the fallback id.
            if (session != null && session.getTransaction() != null && session.getTransaction().isActive()) {
                session.getTransaction().rollback();
            }
        } finally {
            if (session != null) {
                session.clear();
                session.close();
            }
        }
        return userId;
    }
    
    public String getUserId(Session session) {
        // Fallback id used when no "glamd" user is stored
        String glamdUserId = "f7cd20ad-97fe-48ff-a175-3d16cba90894";
        Transaction txFind = session.beginTransaction();
        KrfUser glamAndUser = (KrfUser) session
                .createCriteria(KrfUser.class)
                .add(
                Expression.eq("usrUsername", "glamd")
                )
                .uniqueResult();
        if ( glamAndUser != null ){
            glamdUserId = glamAndUser.getUsrId();
        }
        txFind.commit();
        return glamdUserId;
    }
}
