/*
 * Looks up KrfUserRole rows by the parts of their composite key krfUserRolePK, using Hibernate
 * criteria. The two findRoleForUser variants match one user and one role. One runs in a session
 * handled by the inherited findBy, the other in a session the caller supplies. findForUserId lists
 * every role row for a user in a session of its own.
 */
package com.elranix.glam.dao;

import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfUserRole;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class KrfUserRoleDao extends Dao<KrfUserRole>{

    private static final Logger logger = Logger.getLogger(KrfUserRoleDao.class);
    
    public KrfUserRoleDao() {
    }
    
    /**
     * Both key parts must match, so this looks for the single row for this user-role pair; the
     * inherited findBy deals with the session.
     */
    public KrfUserRole findRoleForUser(String usrId, String roleId) {
        Criterion crit = Expression.conjunction()
                .add(Expression.eq("krfUserRolePK.usrId", usrId))
                .add(Expression.eq("krfUserRolePK.roleId", roleId));
        
        return findBy(KrfUserRole.class, crit);
    }    
    
    /**
     * Runs in the caller's session, so the lookup takes part in whatever transaction the caller
     * has open.
     */
    public KrfUserRole findRoleForUser(String usrId, String roleId, Session s) {
        Criterion crit = Expression.conjunction()
                .add(Expression.eq("krfUserRolePK.usrId", usrId))
                .add(Expression.eq("krfUserRolePK.roleId", roleId));
        
        return findBy(KrfUserRole.class, crit, s);
    }  
    
    public List<KrfUserRole> findForUserId(String userId) 
            throws HibernateException {
        Session s = null;
        Order order = null;
        List<KrfUserRole> roles = new ArrayList<>();
            
            
        // Opens and closes its own session. On a Hibernate failure it logs the error and returns
        // the initial empty list, because roles is only reassigned after list() succeeds.
        try {
            s = this.sessionFactory.openSession();
            Criterion filter = Expression.eq("krfUserRolePK.usrId", userId);
            
            Criteria critMain = s.createCriteria(KrfUserRole.class)
                    .add(filter);            
            
            roles = critMain.list();
            
        } catch (HibernateException ex) {
            logger.error("Get apnd caused error: " + ex);  
            
            if (s.getTransaction() != null && s.getTransaction().isActive()) {
                s.getTransaction().rollback(); 
            }
            
            return roles;
        } finally {
            if (s != null) {
                s.close();
            }
        }
        
        return roles;
    }
    
}
