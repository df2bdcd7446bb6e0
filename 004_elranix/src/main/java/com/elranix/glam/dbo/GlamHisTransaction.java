/*
 * Maps one row of glam_his_transaction to a JPA entity. Each row stores a transaction's fields,
 * including a geographic point, next to a database-generated history key (hisId) and an action
 * label (hisAction). transactionId is required but is not the key, so the mapping lets several
 * rows share one transactionId. Each named query selects rows where one attribute equals a bound
 * parameter, and equals, hashCode and toString depend on hisId alone. Fields are mapped through
 * field access because @Id is placed on a field.
 */
package com.elranix.glam.dbo;

import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_his_transaction")
@XmlRootElement
@NamedQueries({
    // Queries compare with =, so a null parameter matches no rows, and findByTransactionGpsRadius
    // matches only an exactly equal float value. No query filters on transactionLocation or
    // transactionGroupId.
    @NamedQuery(name = "GlamHisTransaction.findAll", query = "SELECT g FROM GlamHisTransaction g"),
    @NamedQuery(name = "GlamHisTransaction.findByHisId", query = "SELECT g FROM GlamHisTransaction g WHERE g.hisId = :hisId"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionId", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionId = :transactionId"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionDateStart", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionDateStart = :transactionDateStart"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionDateEnd", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionDateEnd = :transactionDateEnd"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionAuthNo", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionAuthNo = :transactionAuthNo"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionGpsRadius", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionGpsRadius = :transactionGpsRadius"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionDescription", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionDescription = :transactionDescription"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionRecursion", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionRecursion = :transactionRecursion"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionIdOwner", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionIdOwner = :transactionIdOwner"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionAuthenticatedBy", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionAuthenticatedBy = :transactionAuthenticatedBy"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionIsOwner", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionIsOwner = :transactionIsOwner"),
    @NamedQuery(name = "GlamHisTransaction.findByLastChangedBy", query = "SELECT g FROM GlamHisTransaction g WHERE g.lastChangedBy = :lastChangedBy"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionJobCard", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionJobCard = :transactionJobCard"),
    @NamedQuery(name = "GlamHisTransaction.findByTransactionType", query = "SELECT g FROM GlamHisTransaction g WHERE g.transactionType = :transactionType"),
    @NamedQuery(name = "GlamHisTransaction.findByHisAction", query = "SELECT g FROM GlamHisTransaction g WHERE g.hisAction = :hisAction"),
    @NamedQuery(name = "GlamHisTransaction.findByLastChangedOn", query = "SELECT g FROM GlamHisTransaction g WHERE g.lastChangedOn = :lastChangedOn")})
public class GlamHisTransaction implements Serializable {
    private static final long serialVersionUID = 1L;

    // IDENTITY leaves the key to the database on insert; after the insert the provider writes the
    // generated value back into this field.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "his_id")
    private Long hisId;
    
    // optional = false makes transactionId required by the mapping; it is not unique here, since
    // hisId is the key.
    @Basic(optional = false)
    @Column(name = "transaction_id")
    private String transactionId;
   
    // Start and end are Integer columns without @Temporal, so they are stored as plain numbers,
    // and nothing in the mapping converts them to dates or checks their order.
    @Column(name = "transaction_date_start")
    private Integer transactionDateStart;
    
    @Column(name = "transaction_date_end")
    private Integer transactionDateEnd;
   
    @Column(name = "transaction_auth_no")
    private Integer transactionAuthNo;
    
    // Float allows null, meaning no radius is stored; equality queries on a float value are
    // sensitive to rounding.
    @Column(name = "transaction_gps_radius")
    private Float transactionGpsRadius;
    
    @Column(name = "transaction_description")
    private String transactionDescription;
    
    @Column(name = "transaction_recursion")
    private String transactionRecursion;
    
    @Column(name = "transaction_id_owner")
    private String transactionIdOwner;
    
    // Stored as an Integer, unlike lastChangedBy, which is a String.
    @Column(name = "transaction_authenticated_by")
    private Integer transactionAuthenticatedBy;
    
    // Boolean admits null as well as true and false; a query for false returns no rows where the
    // column is null.
    @Column(name = "transaction_is_owner")
    private Boolean transactionIsOwner;
    
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    
    @Column(name = "transaction_job_card")
    private String transactionJobCard;
   
    // The Hibernate Spatial user type GeometryUserType converts between the JTS Point and the
    // database geometry value, and @Lob marks the column as a large object. Changing the field
    // type or removing @Type changes how the column is read and written.
    @Lob
    @Column(name = "transaction_location")
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point transactionLocation;
    
    @Column(name = "transaction_type")
    private String transactionType;
    
    @Column(name = "his_action")
    private String hisAction;

    // TIMESTAMP keeps both the date and the time of day; this is the only java.util.Date field in
    // the entity.
    @Column(name = "last_changed_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    
    // Mapped and persisted, but not used by any named query above.
    @Column(name = "transaction_group_id")
    private String transactionGroupId;

    public GlamHisTransaction() {
    }

    // Sets only hisId, leaving transactionId and the rest null.
    public GlamHisTransaction(Long hisId) {
        this.hisId = hisId;
    }

    // Fills both attributes declared optional = false.
    public GlamHisTransaction(Long hisId, String transactionId) {
        this.hisId = hisId;
        this.transactionId = transactionId;
    }

    public Long getHisId() {
        return hisId;
    }

    public void setHisId(Long hisId) {
        this.hisId = hisId;
    }

    public String getTransactionId() {
        return transactionId;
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

    public String getHisAction() {
        return hisAction;
    }

    public void setHisAction(String hisAction) {
        this.hisAction = hisAction;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getTransactionGroupId() {
        return transactionGroupId;
    }

    public void setTransactionGroupId(String transactionGroupId) {
        this.transactionGroupId = transactionGroupId;
    }

    @Override
    public int hashCode() {
        // The hash is 0 while hisId is null, otherwise Long.hashCode of hisId, which XORs the high
        // and low 32-bit halves. For hisId 42 the result is 42; for 4294967297 both halves are 1,
        // so the result is 0.
        int hash = 0;
        hash += (hisId != null ? hisId.hashCode() : 0);
        return hash;
    }

    // Equality looks only at hisId. instanceof returns false for null and for other classes, and
    // two ids match when both are null or when Long.equals holds. So ids 5 and 5 are equal, null
    // and 7 are not, and null and null are.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamHisTransaction)) {
            return false;
        }
        GlamHisTransaction other = (GlamHisTransaction) object;
        if ((this.hisId == null && other.hisId != null) || (this.hisId != null && !this.hisId.equals(other.hisId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints the fully qualified class name and hisId only, so no transaction field appears in
        // the output.
        return "com.elranix.glam.dbo.GlamHisTransaction[ hisId=" + hisId + " ]";
    }
    
}
