/*
 * Looks up GlamObjholder rows by id or by first and last name through Hibernate Criteria, building
 * a fresh criteria for each call.
 */
package com.elranix.glam.dbo.query;

import com.elranix.glam.dbo.BaseQuery;
import com.elranix.glam.dbo.GlamObjholder;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class QueryKeyholder extends BaseQuery {
    
    public QueryKeyholder(Session session) {
        super(session);
    }

    @Override
    protected Criteria buildCriteria() {
        return session.createCriteria(GlamObjholder.class);
    }
    
    public GlamObjholder findById(String id) {
        
        Criteria criteria = buildCriteria();        
        // uniqueResult gives null when no row matches and throws if more than one row matches.
        return ((GlamObjholder) criteria.add(Expression.eq("usrId", id)).uniqueResult());
    }

    /**
     * Returns null for an empty list instead of letting get(0) throw.
     */
    private GlamObjholder first(List<GlamObjholder> keyholders) {
        if(keyholders.isEmpty()) { return null; }
        return(keyholders.get(0));
    }
    
    public GlamObjholder findFirstByFirstname(String name) {
        Criteria criteria = buildCriteria();
        // With no ordering, the database decides which of several matching rows comes back.
        List<GlamObjholder> keyholders = criteria.add(Expression.eq("usrFirstname", name)).setMaxResults(1).list();
        return(first(keyholders));
    }
    
    public GlamObjholder findFirstByFirstnameAndLastname(String name, String lastname) {
        Criteria criteria = buildCriteria();
        
        List<GlamObjholder> keyholders = 
            criteria.add(Expression.eq("usrFirstname", name)).
                add(Expression.eq("usrLastname", lastname)).setMaxResults(1).list();
        return(first(keyholders));
    }
}
