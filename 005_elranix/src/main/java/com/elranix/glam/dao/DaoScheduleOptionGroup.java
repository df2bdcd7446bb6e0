/*
 * Looks up schedule option groups by groupId and maps a stored field value to the name of the
 * group it refers to.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamScheduleOptionGroup;
import com.elranix.glam.utils.IntegerUtils;
import com.elranix.krest.dao.DaoNumericId;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoScheduleOptionGroup extends DaoNumericId<GlamScheduleOptionGroup> 
{   
    public DaoScheduleOptionGroup()
    {
        
    }
    
    public DaoScheduleOptionGroup(SessionFactory sessionFactory)
    {
        this.sessionFactory = sessionFactory;
    }
    
    public GlamScheduleOptionGroup findByGroupId(Integer groupId)
    {
        return this.findBy(GlamScheduleOptionGroup.class, Expression.eq("groupId", groupId));
    }
    
    /**
     * Treats fieldValue as a group id. Text that IntegerUtils.parse cannot turn into a number,
     * such as "abc", comes back unchanged. "12" returns the name of group 12, and a number with no
     * matching group gives null.
     */
    public String getFieldGroupName(String fieldValue) 
    {
        Integer fieldOptionId = IntegerUtils.parse(fieldValue);
        if(fieldOptionId == null)
            return fieldValue;

        GlamScheduleOptionGroup glamScheduleOption = this.findByGroupId(fieldOptionId);

        if(glamScheduleOption == null)
            return null;

        return glamScheduleOption.getGroupName();
    }
    
}
