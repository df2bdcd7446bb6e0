package com.elranix.glam.dao.result;

import org.hibernate.Criteria;

/**
 * Holds a criteria along with a flag to notify the client that the criteria
 * requires a DISTINCT root entity
 */
public class CriteriaResult
{    
    /** Flag to determine if the criteria requires a DISTINCT root entity */
    private boolean             m_UseDistinct = false;
    
    /** The criteria object */
    private Criteria            m_Criteria;
    
    /**
     * CTOR
     */
    public CriteriaResult()
    {
    }
    
    /**
     * CTOR
     * @param criteria 
     */
    public CriteriaResult(Criteria criteria)
    {
        // Leaves the distinct flag false, so callers get plain rows unless they set it afterwards.
        m_Criteria = criteria;
    }
    
    /**
     * CTOR
     * @param distinct
     * @param criteria 
     */
    public CriteriaResult(boolean distinct, Criteria criteria)
    {
        // A true flag tells the caller to apply a distinct root entity transformer, because joins
        // in the criteria can repeat the same root row.
        m_UseDistinct = distinct;
        m_Criteria = criteria;
    }

    /**
     * Returns flag if criteria requires a DISTINCT root entity
     * @return 
     */
    public boolean useDistinct()
    {
        return m_UseDistinct;
    }

    /**
     * Set flag if criteria requires a DISTINCT root entity
     * @param useDistinct 
     */
    public void setUseDistinct(boolean useDistinct)
    {
        m_UseDistinct = useDistinct;
    }

    /**
     * Return the criteria
     * @return 
     */
    public Criteria getCriteria()
    {
        return m_Criteria;
    }

    /**
     * Set the criteria
     * @param criteria 
     */
    public void setCriteria(Criteria criteria)
    {
        m_Criteria = criteria;
    }
}
