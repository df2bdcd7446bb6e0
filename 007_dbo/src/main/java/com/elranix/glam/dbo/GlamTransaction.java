/*
 * Maps one row of the glam_transaction table to a JPA entity that is also a JAXB root element,
 * keyed by the string transaction_id. Scalar columns are plain getter and setter pairs. Tags,
 * stakeholder links, schedules and actionables are inverse collections owned by those entities,
 * and the last three cascade every operation from here. The group and point links each share their
 * foreign-key column with a writable string field, so the string is what gets stored and the
 * linked object is only read. Identity for equals and hashCode rests on transactionId alone.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Type;

/**
 * This entity is for Generic list of transactions. This can be an activity, task, to do, survey or anything that can
 * be grouped as a transactions.
 */
@Entity
@Table(name = "glam_transaction")
@XmlRootElement
@NamedQueries({
    // Each named query matches one field by exact equality, so findByTransactionDescription needs
    // the whole description and findByTransactionGpsRadius an exact float; transactionType,
    // transactionLocation, pointId and lastChangedOn have no query here.
    @NamedQuery(name = "GlamTransaction.findAll", query = "SELECT g FROM GlamTransaction g"),
    @NamedQuery(name = "GlamTransaction.findByTransactionId", query = "SELECT g FROM GlamTransaction g WHERE g.transactionId = :transactionId"),
    @NamedQuery(name = "GlamTransaction.findByTransactionDateStart", query = "SELECT g FROM GlamTransaction g WHERE g.transactionDateStart = :transactionDateStart"),
    @NamedQuery(name = "GlamTransaction.findByTransactionDateEnd", query = "SELECT g FROM GlamTransaction g WHERE g.transactionDateEnd = :transactionDateEnd"),
    @NamedQuery(name = "GlamTransaction.findByTransactionAuthNo", query = "SELECT g FROM GlamTransaction g WHERE g.transactionAuthNo = :transactionAuthNo"),
    @NamedQuery(name = "GlamTransaction.findByTransactionGpsRadius", query = "SELECT g FROM GlamTransaction g WHERE g.transactionGpsRadius = :transactionGpsRadius"),
    @NamedQuery(name = "GlamTransaction.findByTransactionDescription", query = "SELECT g FROM GlamTransaction g WHERE g.transactionDescription = :transactionDescription"),
    @NamedQuery(name = "GlamTransaction.findByTransactionRecursion", query = "SELECT g FROM GlamTransaction g WHERE g.transactionRecursion = :transactionRecursion"),
    @NamedQuery(name = "GlamTransaction.findByTransactionIdOwner", query = "SELECT g FROM GlamTransaction g WHERE g.transactionIdOwner = :transactionIdOwner"),
    @NamedQuery(name = "GlamTransaction.findByTransactionAuthenticatedBy", query = "SELECT g FROM GlamTransaction g WHERE g.transactionAuthenticatedBy = :transactionAuthenticatedBy"),
    @NamedQuery(name = "GlamTransaction.findByTransactionIsOwner", query = "SELECT g FROM GlamTransaction g WHERE g.transactionIsOwner = :transactionIsOwner"),
    @NamedQuery(name = "GlamTransaction.findByLastChangedBy", query = "SELECT g FROM GlamTransaction g WHERE g.lastChangedBy = :lastChangedBy"),
    @NamedQuery(name = "GlamTransaction.findByTransactionJobCard", query = "SELECT g FROM GlamTransaction g WHERE g.transactionJobCard = :transactionJobCard"),
    @NamedQuery(name = "GlamTransaction.findByTransactionGroupId", query = "SELECT g FROM GlamTransaction g WHERE g.transactionGroupId = :transactionGroupId")})
public class GlamTransaction implements IPrimaryKey, Serializable {

    private static final long serialVersionUID = 1L;
    // Primary key with no generator, so the caller must assign it through the constructor,
    // setTransactionId or setId before the entity is persisted.
    @Id
    @Basic(optional = false)
    @Column(name = "transaction_id")
    private String transactionId;
    // Start and end are stored as Integer columns, not as timestamps like lastChangedOn, and
    // nothing in this class checks that end is after start.
    @Column(name = "transaction_date_start")
    private Integer transactionDateStart;
    @Column(name = "transaction_date_end")
    private Integer transactionDateEnd;
    @Column(name = "transaction_auth_no")
    private Integer transactionAuthNo;
    @Column(name = "transaction_gps_radius")
    private Float transactionGpsRadius;
    // Hibernate Spatial's GeometryUserType converts the JTS Point to and from the column's stored
    // geometry.
    @Lob
    @Column(name = "transaction_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point transactionLocation;
    @Column(name = "transaction_description")
    private String transactionDescription;
    @Column(name = "transaction_recursion")
    private String transactionRecursion;
    @Column(name = "transaction_id_owner")
    private String transactionIdOwner;
    @Column(name = "transaction_authenticated_by")
    private Integer transactionAuthenticatedBy;
    @Column(name = "transaction_is_owner")
    private Boolean transactionIsOwner;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    @Column(name = "transaction_job_card")
    private String transactionJobCard;
    @Column(name = "transaction_type")
    private String transactionType;
    // Inverse side of the many-to-many declared on GlamTag's glamTransactionCollection, so adding
    // or removing tags here alone is not written to the join table, and no cascade applies.
    @ManyToMany(mappedBy = "glamTransactionCollection")
    private Collection<GlamTag> glamTagCollection;
    // Owned by the glamTransaction field of each stakeholder link; CascadeType.ALL carries
    // persist, merge, remove and refresh down to the links, so deleting a transaction deletes its
    // links too.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamTransaction")
    private Collection<GlamSrmStakeholderTransaction> glamSrmStakeholderTransactionCollection;
    // Schedules, and the actionlogs below, follow the same pattern: each is mapped back through
    // its own glamTransaction field and cascades every operation from this entity.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamTransaction")
    private Collection<GlamTransactionSchedule> glamTransactionScheduleCollection;
    //The transaction can have a list of action plans
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "glamTransaction")
    private Collection<GlamActionable> actionlogs;
    // Stored as a full timestamp; nothing in this class sets it, so callers keep it current
    // together with lastChangedBy.
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    // Writable copy of the group foreign key: this is the field JPA inserts and updates for
    // transaction_group_id.
    @Column(name = "transaction_group_id")
    private String transactionGroupId;
    // Shares transaction_group_id with transactionGroupId but is insertable=false and
    // updatable=false, so calling setTransactionGroup alone never changes the stored group; set
    // transactionGroupId to the group's transGroupId as well.
    @JoinColumn(name = "transaction_group_id", referencedColumnName = "trans_group_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    private GlamTransactionGroup transactionGroup;
    // Writable copy of the point foreign key; as with the group, this string decides what is
    // stored in point_id.
    @Column(name = "point_id")
    private String pointId;
    // Read-only view of the same point_id column, joined to GlamPoint's point_id; setGlamPoint
    // alone does not change the stored link.
    @JoinColumn(name = "point_id", referencedColumnName = "point_id", insertable = false, updatable = false)
    @OneToOne(optional = true)
    private GlamPoint glamPoint;

    public GlamTransaction() {
    }

    // Sets only the key; every other field, the collections included, stays null until set or
    // loaded.
    public GlamTransaction(String transactionId) {
        this.transactionId = transactionId;
    }

    // @XmlTransient keeps this and the other collection getters out of XML output;
    // getTransactionGroup is not excluded, and the group hides its own transactions, so
    // marshalling does not loop back from group to transaction.
    @XmlTransient
    public Collection<GlamActionable> getActionlogs() {
        return actionlogs;
    }

    public void setActionlogs(Collection<GlamActionable> actionlogs) {
        this.actionlogs = actionlogs;
    }

    public GlamTransactionGroup getTransactionGroup() {
        return transactionGroup;
    }

    // Changes only the in-memory association; transactionGroupId is what gets persisted.
    public void setTransactionGroup(GlamTransactionGroup transactionGroup) {
        this.transactionGroup = transactionGroup;
    }

    public String getTransactionGroupId() {
        return transactionGroupId;
    }

    public void setTransactionGroupId(String transactionGroupId) {
        this.transactionGroupId = transactionGroupId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    // Writes the same key as setTransactionId under a second name, so setId("T1") makes
    // getTransactionId() return "T1".
    public void setId(String id) {
        transactionId = id;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Integer getTransactionDateStart() {
        return transactionDateStart;
    }

    public void setTransactionDateStart(Integer transactionDateStart) {
        this.transactionDateStart = transactionDateStart;
    }

    public Integer getTransactionDateEnd() {
        return transactionDateEnd;
    }

    public void setTransactionDateEnd(Integer transactionDateEnd) {
        this.transactionDateEnd = transactionDateEnd;
    }

    public Integer getTransactionAuthNo() {
        return transactionAuthNo;
    }

    public void setTransactionAuthNo(Integer transactionAuthNo) {
        this.transactionAuthNo = transactionAuthNo;
    }

    public Float getTransactionGpsRadius() {
        return transactionGpsRadius;
    }

    public void setTransactionGpsRadius(Float transactionGpsRadius) {
        this.transactionGpsRadius = transactionGpsRadius;
    }

    public String getTransactionDescription() {
        return transactionDescription;
    }

    public void setTransactionDescription(String transactionDescription) {
        this.transactionDescription = transactionDescription;
    }

    public String getTransactionRecursion() {
        return transactionRecursion;
    }

    public void setTransactionRecursion(String transactionRecursion) {
        this.transactionRecursion = transactionRecursion;
    }

    public String getTransactionIdOwner() {
        return transactionIdOwner;
    }

    public void setTransactionIdOwner(String transactionIdOwner) {
        this.transactionIdOwner = transactionIdOwner;
    }

    public Integer getTransactionAuthenticatedBy() {
        return transactionAuthenticatedBy;
    }

    public void setTransactionAuthenticatedBy(Integer transactionAuthenticatedBy) {
        this.transactionAuthenticatedBy = transactionAuthenticatedBy;
    }

    public Boolean getTransactionIsOwner() {
        return transactionIsOwner;
    }

    public void setTransactionIsOwner(Boolean transactionIsOwner) {
        this.transactionIsOwner = transactionIsOwner;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public String getTransactionJobCard() {
        return transactionJobCard;
    }

    public void setTransactionJobCard(String transactionJobCard) {
        this.transactionJobCard = transactionJobCard;
    }

    public Point getTransactionLocation() {
        return transactionLocation;
    }

    public void setTransactionLocation(Point transactionLocation) {
        this.transactionLocation = transactionLocation;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public GlamPoint getGlamPoint() {
        return glamPoint;
    }

    public void setGlamPoint(GlamPoint glamPoint) {
        this.glamPoint = glamPoint;
    }

    @XmlTransient
    public Collection<GlamTag> getGlamTagCollection() {
        return glamTagCollection;
    }

    public void setGlamTagCollection(Collection<GlamTag> glamTagCollection) {
        this.glamTagCollection = glamTagCollection;
    }

    @XmlTransient
    public Collection<GlamSrmStakeholderTransaction> getGlamSrmStakeholderTransactionCollection() {
        return glamSrmStakeholderTransactionCollection;
    }

    public void setGlamSrmStakeholderTransactionCollection(Collection<GlamSrmStakeholderTransaction> glamSrmStakeholderTransactionCollection) {
        this.glamSrmStakeholderTransactionCollection = glamSrmStakeholderTransactionCollection;
    }

    @XmlTransient
    public Collection<GlamTransactionSchedule> getGlamTransactionScheduleCollection() {
        return glamTransactionScheduleCollection;
    }

    public void setGlamTransactionScheduleCollection(Collection<GlamTransactionSchedule> glamTransactionScheduleCollection) {
        this.glamTransactionScheduleCollection = glamTransactionScheduleCollection;
    }

    @Override
    public int hashCode() {
        // Hashes only the key, so an entity with a null id hashes to 0, and changing the id of an
        // entity already held in a HashSet or as a HashMap key leaves it under its old hash.
        int hash = 0;
        hash += (transactionId != null ? transactionId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamTransaction)) {
            // instanceof is false for null and for any other type, so equals(null) returns false.
            return false;
        }
        GlamTransaction other = (GlamTransaction) object;
        // Returns false when exactly one id is null or the ids differ; two instances whose ids are
        // both null fall through to true and compare equal.
        if ((this.transactionId == null && other.transactionId != null) || (this.transactionId != null && !this.transactionId.equals(other.transactionId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The class name is a string literal, so moving or renaming the class leaves this text
        // unchanged.
        return "com.elranix.glam.dbo.GlamTransaction[ transactionId=" + transactionId + " ]";
    }
}
