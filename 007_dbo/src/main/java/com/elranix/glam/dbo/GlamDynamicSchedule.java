/*
 * Maps glam_dynamic_schedule as a JPA entity keyed by a string id, describing a schedule with an
 * operation, perspective, transaction range, radius, location and recurrence text. Several foreign
 * keys are held twice: as plain columns that are actually written, and as read-only associations
 * loaded from the same columns. Access-point and object-holder rows hang off the schedule as
 * lazily loaded child sets. Persistence operations cascade to those children, and the database
 * also deletes them with the schedule. Identity for equals and hashCode rests only on
 * dynScheduleId.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_dynamic_schedule")
@XmlRootElement
public class GlamDynamicSchedule implements Serializable, IPrimaryKey
{
	private static final long serialVersionUID = 20131030L;
	
	
    @Id
    @Basic(optional = false)
    @Column(name = "dyn_schedule_id")    
    protected String dynScheduleId;
    
    /**
     * Written value of dyn_point_id; the glamPoint association only reads it back.
     */
    @Column(name = "dyn_point_id")
    protected String dynPointId;
    
    @Column(name = "dyn_domain_id")
    protected Integer dynDomainId;
    
    /**
     * Written value of dyn_oh_tag_id. To change the stored tag, set this id, because the dynOhTag
     * association is not insertable or updatable.
     */
    @Column(name = "dyn_oh_tag_id")
    protected Integer dynOhTagId;
    
    /**
     * Written value of dyn_ap_tag_id, read back through dynApTag.
     */
    @Column(name = "dyn_ap_tag_id")
    protected Integer dynApTagId;
    
    /**
     * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable
     * as that value.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "dyn_schedule_operation")    
    protected IShareLockEnums.eDynamicScheduleOperation dynScheduleOperation;
    
    @Enumerated(EnumType.STRING)
    @Column(name = "dyn_domain_perspective")    
    protected IShareLockEnums.eDynamicPerspective dynDomainPerspective;
    
    @Column(name = "dyn_transaction_start")
    protected Integer dynTransactionStart;
    
    @Column(name = "dyn_transaction_end")
    protected Integer dynTransactionEnd;
    
    @Column(name = "dyn_transaction_radius")
    protected Float dynTransactionRadius;
    
    @Column(name = "dyn_date_recursion")
    protected String dynDateRecursion;    
    
    /**
     * Geometry column converted by the Hibernate Spatial user type to and from a JTS Point.
     */
    @Lob
    @Column(name = "dyn_transaction_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    protected Point dynTransactionLocation;
    

    @Column(name = "last_changed_by")
    private String dynLastChangedBy;
    
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    
    @Column(name = "dyn_schedule_description")
    private String dynScheduleDescription;
    
    /**
     * Defaults to false for new objects, but a row with a null column can still load null here,
     * which the getter below covers.
     */
    @Column(name = "dyn_is_suspended")
    private Boolean isSuspended =false;
    
    
    /**
     * Cascade ALL passes persist, merge and remove on to each access-point child. OnDelete
     * additionally lets the database remove child rows when the schedule row is deleted. The set
     * is loaded only when first accessed.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamDynamicSchedule", fetch = FetchType.LAZY)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private Set<GlamDynSchedAccessPoint> accessPoints;
    /**
     * Same cascading and lazy loading as accessPoints, for the link rows of GlamDynSchedObjHolder.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamDynamicSchedule", fetch = FetchType.LAZY)
    @org.hibernate.annotations.OnDelete(action = org.hibernate.annotations.OnDeleteAction.CASCADE)
    private Set<GlamDynSchedObjHolder> objHolders;
    
    /**
     * Loaded from dyn_oh_tag_id and joined to tag_id. Assigning a tag here does not change the
     * column; dynOhTagId does.
     */
    @JoinColumn(name = "dyn_oh_tag_id", referencedColumnName = "tag_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    protected GlamTag dynOhTag;
    
    @JoinColumn(name = "dyn_ap_tag_id", referencedColumnName = "tag_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    protected GlamTag dynApTag;    

    /**
     * One-to-one view of dyn_point_id joined to point_id, read-only for the same reason.
     */
    @JoinColumn(name = "dyn_point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    private GlamPoint glamPoint;
    
    /**
     * New schedules start as ACCESS. When a row is loaded, the stored column value replaces this
     * default.
     */
    public GlamDynamicSchedule() 
    {
    	dynScheduleOperation=IShareLockEnums.eDynamicScheduleOperation.ACCESS;
    }
    
    public GlamTag getDynOhTag() {
		return dynOhTag;
	}

	public void setDynOhTag(GlamTag dynOhTag) {
		this.dynOhTag = dynOhTag;
	}

	public GlamTag getDynApTag() {
		return dynApTag;
	}

	public void setDynApTag(GlamTag dynApTag) {
		this.dynApTag = dynApTag;
	}

    /**
     * Assigns the same primary key field as setDynScheduleId.
     */
    public void setId(String id)
    {
    	this.dynScheduleId=id;
    }
    
	public String getDynScheduleId() 
	{
		return dynScheduleId;
	}

	public void setDynScheduleId(String dynScheduleId) 
	{
		this.dynScheduleId = dynScheduleId;
	}

	public String getDynPointId() 
	{
		return dynPointId;
	}

	public void setDynPointId(String dynPointId) 
	{
		this.dynPointId = dynPointId;
	}

	public Integer getDynDomainId() 
	{
		return dynDomainId;
	}

	public void setDynDomainId(Integer dynDomainId) 
	{
		this.dynDomainId = dynDomainId;
	}

	public Integer getDynOhTagId() 
	{
		return dynOhTagId;
	}

	public void setDynOhTagId(Integer dynOhTagId) 
	{
		this.dynOhTagId = dynOhTagId;
	}

	public Integer getDynApTagId() 
	{
		return dynApTagId;
	}

	public void setDynApTagId(Integer dynApTagId) 
	{
		this.dynApTagId = dynApTagId;
	}

	public IShareLockEnums.eDynamicScheduleOperation getDynScheduleOperation() 
	{
		return dynScheduleOperation;
	}

	public void setDynScheduleOperation(IShareLockEnums.eDynamicScheduleOperation dynScheduleOperation) 
	{
		this.dynScheduleOperation = dynScheduleOperation;
	}

	public IShareLockEnums.eDynamicPerspective getDynDomainPerspective() 
	{
		return dynDomainPerspective;
	}

	public void setDynDomainPerspective(IShareLockEnums.eDynamicPerspective dynDomainPerspective) 
	{
		this.dynDomainPerspective = dynDomainPerspective;
	}

	public Integer getDynTransactionStart() 
	{
		return dynTransactionStart;
	}

	public void setDynTransactionStart(Integer dynTransactionStart) 
	{
		this.dynTransactionStart = dynTransactionStart;
	}

	public Integer getDynTransactionEnd() 
	{
		return dynTransactionEnd;
	}

	public void setDynTransactionEnd(Integer dynTransactionEnd) 
	{
		this.dynTransactionEnd = dynTransactionEnd;
	}

	public Float getDynTransactionRadius() 
	{
		return dynTransactionRadius;
	}

	public void setDynTransactionRadius(Float dynTransactionRadius) 
	{
		this.dynTransactionRadius = dynTransactionRadius;
	}

	public String getDynDateRecursion() 
	{
		return dynDateRecursion;
	}

	public void setDynDateRecursion(String dynDateRecursion) 
	{
		this.dynDateRecursion = dynDateRecursion;
	}

	public Point getDynTransactionLocation() 
	{
		return dynTransactionLocation;
	}

	public void setDynTransactionLocation(Point dynTransactionLocation) 
	{
		this.dynTransactionLocation = dynTransactionLocation;
	}

	public String getDynLastChangedBy() 
	{
		return dynLastChangedBy;
	}

	public void setDynLastChangedBy(String dynLastChangedBy) 
	{
		this.dynLastChangedBy = dynLastChangedBy;
	}

	public Date getLastChangedOn() 
	{
		return lastChangedOn;
	}

	public void setLastChangedOn(Date lastChangedOn) 
	{
		this.lastChangedOn = lastChangedOn;
	}
    
	/**
	 * Excluded from XML so that marshalling a schedule neither walks into child rows that point
	 * back at it nor forces the lazy set to load.
	 */
	@XmlTransient    
    public Set<GlamDynSchedAccessPoint> getAccessPoints() 
	{
		return accessPoints;
	}
    
	public void setAccessPoints(Set<GlamDynSchedAccessPoint> accessPoints) 
	{
		this.accessPoints = accessPoints;
	}
	
    /**
     * Same exclusion for the object-holder set.
     */
    @XmlTransient
	public Set<GlamDynSchedObjHolder> getObjHolders() 
	{
		return objHolders;
	}
	
	public void setObjHolders(Set<GlamDynSchedObjHolder> objHolders) 
	{
		this.objHolders = objHolders;
	}
	

	public String getDynScheduleDescription() 
	{
		return dynScheduleDescription;
	}

	public void setDynScheduleDescription(String dynScheduleDescription) 
	{
		this.dynScheduleDescription = dynScheduleDescription;
	}
	
	public GlamPoint getGlamPoint() {
		return glamPoint;
	}

	public void setGlamPoint(GlamPoint glamPoint) {
		this.glamPoint = glamPoint;
	}

	/**
	 * Maps a null flag to false, so callers never unbox null. For example, a row whose
	 * dyn_is_suspended is null reads as not suspended.
	 */
	public Boolean isSuspended() {
		return isSuspended == null ? false : isSuspended;
	}

	public void setIsSuspended(Boolean isSuspended) {
		this.isSuspended = isSuspended;
	}

    /**
     * Hash of the id alone, or 0 when the id is null, matching equals below.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (dynScheduleId != null ? dynScheduleId.hashCode() : 0);
        return hash;
    }

    /**
     * Two schedules are equal when their ids match, including when both are null. Several unsaved
     * schedules with null ids therefore count as one entry in a Set.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof GlamDynamicSchedule)) {
            return false;
        }
        GlamDynamicSchedule other = (GlamDynamicSchedule) object;
        if ((this.dynScheduleId == null && other.dynScheduleId != null) || (this.dynScheduleId != null && !this.dynScheduleId.equals(other.dynScheduleId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "com.elranix.glam.dbo.GlamDynamicScheduleId[ dynScheduleId=" + dynScheduleId + " ]";
    }
		

}
