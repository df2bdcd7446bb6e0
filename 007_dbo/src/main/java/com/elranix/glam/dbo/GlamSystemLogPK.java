/*
 * Holds the two-column composite key of system log rows, syslog_time plus pid, as an embeddable
 * value; equals and hashCode both use the two columns, so the persistence layer can match key
 * instances by value rather than by reference.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class GlamSystemLogPK implements Serializable
{
	@Basic(optional = false)
	@Column(name = "syslog_time")
	private int syslogTime;
	
	@Basic(optional = false)
	@Column(name = "pid")
	private String pid;
	
	public GlamSystemLogPK()
	{
	}
	
	/**
	 * Sets both key parts directly; a null pid is accepted, and equals treats two null pids as
	 * equal.
	 */
	public GlamSystemLogPK(int syslogTimes, String pids)
	{
		this.syslogTime = syslogTimes;
		this.pid = pids;
	}
	
	public int getSyslogTime()
	{
		return syslogTime;
	}
	
	public void setSyslogTime(int syslogTime)
	{
		this.syslogTime = syslogTime;
	}
	
	public String getPid()
	{
		return pid;
	}
	
	public void setPid(String pid)
	{
		this.pid = pid;
	}
	
	@Override
	public int hashCode()
	{
		// The hash is the sum of the time and the pid's hash, and int overflow wraps; e.g. time 5
		// with a null pid hashes to 5, in step with equals.
		int hash = 0;
		hash += syslogTime;
		hash += (pid != null ? pid.hashCode() : 0);
		return hash;
	}
	
	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof GlamSystemLogPK))
		{
			return false;
		}
		GlamSystemLogPK other = (GlamSystemLogPK) object;
		if (this.syslogTime != other.syslogTime)
		{
			return false;
		}
		if ((this.pid == null && other.pid != null) || (this.pid != null && !this.pid.equals(other.pid)))
		{
			return false;
		}
		return true;
	}
	
	@Override
	public String toString()
	{
		return "com.elranix.glam.dbo.GlamSystemLogPK[ syslogTime=" + syslogTime + ", pid=" + pid + " ]";
	}
	
}
