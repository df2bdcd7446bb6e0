/*
 * Looks up schedule option records by their optionid property through the generic numeric-id DAO
 * it extends; the session factory can be passed to the constructor.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamScheduleOption;
import com.elranix.krest.dao.DaoNumericId;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoScheduleOption extends DaoNumericId<GlamScheduleOption> 
{   
    public DaoScheduleOption()
    {
        
    }
    
    public DaoScheduleOption(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }
    
    public GlamScheduleOption findByOptionId(Integer optionId)
    {
        return this.findBy(GlamScheduleOption.class, Expression.eq("optionid", optionId));
    }
}
