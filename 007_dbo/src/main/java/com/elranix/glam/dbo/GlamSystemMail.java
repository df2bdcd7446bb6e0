/*
 * Maps a row of glam_system_mail that links a user id to a notification. The row is identified
 * only by its embedded composite key of user id and notification id, and that key alone drives
 * equals and hashCode. The named queries filter on either key part. The notification object is
 * loaded through the same notification_id column that the key holds.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_system_mail")
@XmlRootElement
@NamedQueries(
{ @NamedQuery(name = "GlamSystemMail.findAll", query = "SELECT g FROM GlamSystemMail g"), @NamedQuery(name = "GlamSystemMail.findByUserId", query = "SELECT g FROM GlamSystemMail g WHERE g.glamSystemMailPK.userId = :userId"), @NamedQuery(name = "GlamSystemMail.findByNotificationId", query = "SELECT g FROM GlamSystemMail g WHERE g.glamSystemMailPK.notificationId = :notificationId") })
public class GlamSystemMail implements Serializable
{
	private static final long serialVersionUID = 1L;
	@EmbeddedId
	protected GlamSystemMailPK glamSystemMailPK;
	// The column is shared with the key, so it is marked read-only here; JPA writes
	// notification_id only from glamSystemMailPK, and calling setGlamNotification alone does not
	// change the stored link.
	@JoinColumn(name = "notification_id", referencedColumnName = "notification_id", insertable = false, updatable = false)
	@ManyToOne(optional = false)
	private GlamNotification glamNotification;

	public GlamSystemMail()
	{
	}

	public GlamSystemMail(GlamSystemMailPK glamSystemMailPK)
	{
		this.glamSystemMailPK = glamSystemMailPK;
	}

	// Builds the key from the two parts; the notification reference stays null until it is loaded
	// or set.
	public GlamSystemMail(String userId, int notificationId)
	{
		this.glamSystemMailPK = new GlamSystemMailPK(userId, notificationId);
	}

	public GlamSystemMailPK getGlamSystemMailPK()
	{
		return glamSystemMailPK;
	}

	public void setGlamSystemMailPK(GlamSystemMailPK glamSystemMailPK)
	{
		this.glamSystemMailPK = glamSystemMailPK;
	}

	public GlamNotification getGlamNotification()
	{
		return glamNotification;
	}

	public void setGlamNotification(GlamNotification glamNotification)
	{
		this.glamNotification = glamNotification;
	}

	@Override
	public int hashCode()
	{
		// The hash follows the key alone, so it is 0 while the key is null, and equal keys give
		// equal hashes as equals needs.
		int hash = 0;
		hash += (glamSystemMailPK != null ? glamSystemMailPK.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof GlamSystemMail))
		{
			return false;
		}
		GlamSystemMail other = (GlamSystemMail) object;
		if ((this.glamSystemMailPK == null && other.glamSystemMailPK != null) || (this.glamSystemMailPK != null && !this.glamSystemMailPK.equals(other.glamSystemMailPK)))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "com.elranix.glam.dbo.GlamSystemMail[ glamSystemMailPK=" + glamSystemMailPK + " ]";
	}

}
