/*
 * Stores a flagged entry for a holder at an access point in glam_objholder_not_dock, with the time
 * it was flagged. The embedded key includes hndUserId and hndAccessPointId. The holder, access
 * point and access object are read-only many-to-one links with no setters, so they are filled only
 * when JPA loads a row. The IUnsafeEntry getters return these links and the date, while getUserId
 * and getAccessPointId read the embedded key instead.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_objholder_not_dock")
@XmlRootElement
@NamedQueries({
    // These queries filter on fields of the embedded key. Callers bind hndAccessPointId and
    // hndUserId.
    @NamedQuery(name = "GlamObjholderNotDock.findAll", query = "SELECT g FROM GlamObjholderNotDock g")
    , @NamedQuery(name = "GlamObjholderNotDock.findByHupAccesPointId", query = "SELECT g FROM GlamObjholderNotDock g WHERE g.glamObjholderNotDockPK.hndAccessPointId = :hndAccessPointId")
    , @NamedQuery(name = "GlamObjholderNotDock.findByHupUserId", query = "SELECT g FROM GlamObjholderNotDock g WHERE g.glamObjholderNotDockPK.hndUserId = :hndUserId")})
public class GlamObjholderNotDock implements Serializable, IUnsafeEntry {

	private static final long serialVersionUID = 1L;
	@EmbeddedId
    protected GlamObjholderNotDockPK glamObjholderNotDockPK;
    @Column(name = "hnd_date_flagged")
    @Temporal(TemporalType.TIMESTAMP)
    private Date hndDateFlagged;
    // With insertable and updatable set to false, JPA never writes these join columns through the
    // links. The user and access point values are written from the embedded key.
    @JoinColumn(name = "hnd_user_id", referencedColumnName = "user_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamObjholder glamObjholder;
    @JoinColumn(name = "hnd_access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private GlamAccessPoint glamAccessPoint;
    @JoinColumn(name = "hnd_access_object_id", referencedColumnName = "access_object_id", insertable = false, updatable = false )
    @ManyToOne(optional = false)
    private GlamAccessObject glamAccessObject;

    
    
    /**
	 * @return the glamAccessObject
	 */
    @Override
	public GlamAccessObject getAccessObject() {
		return glamAccessObject;
	}

	/**
	 * @return the glamAccessPoint
	 */
    @Override
	public GlamAccessPoint getAccessPoint() {
		return glamAccessPoint;
	}

	/**
	 * @return the glamObjholder
	 */
    @Override
	public GlamObjholder getKeyholder() {
		return glamObjholder;
	}

	/**
	 * @return the hndDateFlagged
	 */
    @Override
	public Date getDateFlagged() {
		return hndDateFlagged;
	}

	public GlamObjholderNotDock() {
    }

    // On an instance built here the links stay null until the row is loaded from the database.
    // Only the key-based getters give values before then.
    public GlamObjholderNotDock(GlamObjholderNotDockPK glamObjholderNotDockPK) {
        this.glamObjholderNotDockPK = glamObjholderNotDockPK;
    }

    public GlamObjholderNotDockPK getGlamObjholderNotDockPK() {
        return glamObjholderNotDockPK;
    }

    public void setGlamObjholderNotDockPK(GlamObjholderNotDockPK glamObjholderNotDockPK) {
        this.glamObjholderNotDockPK = glamObjholderNotDockPK;
    }

    public Date getHndDateFlagged() {
        return hndDateFlagged;
    }

    public void setHndDateFlagged(Date hndDateFlagged) {
        this.hndDateFlagged = hndDateFlagged;
    }

    public GlamObjholder getGlamObjholder() {
        return glamObjholder;
    }

    public GlamAccessPoint getGlamAccessPoint() {
		return glamAccessPoint;
	}

	public GlamAccessObject getGlamAccessObject() {
		return glamAccessObject;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Because it compares getClass, an object equals this one only if it is exactly this class
		// and has an equal key. Two instances with null keys are equal.
		if (o == null || getClass() != o.getClass())
			return false;
		GlamObjholderNotDock that = (GlamObjholderNotDock) o;
		return Objects.equals(glamObjholderNotDockPK, that.glamObjholderNotDockPK);
	}

	@Override
	public int hashCode() {
		// With a null key this returns Objects.hash of a single null, which is 31.
		return Objects.hash(glamObjholderNotDockPK);
	}

	@Override
	public String getUserId() {
		// An entry without a key returns null here instead of throwing.
		if (glamObjholderNotDockPK != null) {
			return glamObjholderNotDockPK.getHndUserId();
		}
		return null;
	}

	@Override
	public String getAccessPointId() {
		if (glamObjholderNotDockPK != null) {
			return glamObjholderNotDockPK.getHndAccessPointId();
		}
		return null;
	}
}
