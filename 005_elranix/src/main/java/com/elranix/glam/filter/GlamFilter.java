package com.elranix.glam.filter;

import org.hibernate.criterion.Criterion;

/**
 * Holds a Hibernate criterion plus an optional second criterion and a flag telling the query side
 * to apply distinct handling.
 */
public class GlamFilter {
	private Criterion m_Filter;
	private Criterion m_DistinctFilter = null;
	private boolean m_UseDistict = false;
	
	public GlamFilter() {
		
	}

	public GlamFilter(Criterion filter) {
		this.m_Filter = filter;
	}
	
	public GlamFilter(Criterion filter, boolean useDistinct) {
		this.m_Filter = filter;
		this.m_UseDistict = useDistinct;
	}
	
	public Criterion getFilter() {
		return m_Filter;
	}
	public void setFilter(Criterion filter) {
		this.m_Filter = filter;
	}
	
	public boolean useDistict() {
		return m_UseDistict;
	}

	
	
	/**
	 * Once distinct is turned on it stays on: this setter can only raise the flag from false to
	 * true, never clear it.
	 */
	public void setUseDistict(boolean useDistictFilter) {
		if (!this.m_UseDistict) {
			this.m_UseDistict = useDistictFilter;
		}
	}

	/**
	 * Forces distinct on unconditionally, unlike setUseDistict which only ever raises the flag.
	 */
	public void useDistinct() {
		this.m_UseDistict = true;
	}
	
	public Criterion getDistinctFilter() {
		return m_DistinctFilter;
	}

	public void setDistinctFilter(Criterion distictFilter) {
		this.m_DistinctFilter = distictFilter;
	}


}
