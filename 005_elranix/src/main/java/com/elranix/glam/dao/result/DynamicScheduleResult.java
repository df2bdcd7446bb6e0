/*
 * Pairs a count with a list of dynamic schedules so that one value can carry both out of a query.
 * The count is stored as given and is never checked against the list size.
 */
package com.elranix.glam.dao.result;

import com.elranix.glam.dbo.GlamDynamicSchedule;

import java.util.List;

public class DynamicScheduleResult
{
    private int                           m_Count;
    private List<GlamDynamicSchedule>     m_DynamicSchedules;
    
    public DynamicScheduleResult(int count, List<GlamDynamicSchedule> dynamicSchedules)
    {
        m_Count = count;
        m_DynamicSchedules = dynamicSchedules;
    }

    public int getCount()
    {
        return m_Count;
    }

    public void setCount(int count)
    {
        m_Count = count;
    }

    public List<GlamDynamicSchedule> getDynamicSchedules()
    {
        return m_DynamicSchedules;
    }

    public void setDynamicSchedules(List<GlamDynamicSchedule> dynamicSchedules)
    {
        m_DynamicSchedules = dynamicSchedules;
    }

    /**
     * The empty result has a count of 0 and a null list, not an empty one, so callers must
     * null-check getDynamicSchedules before iterating.
     */
    static public DynamicScheduleResult Empty()
    {
        return new DynamicScheduleResult(0, null);
    }
}
