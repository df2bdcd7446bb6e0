/*
 * JPA entity for glam_schema_sequence rows, each tying one GlamSchemaAsset and one
 * GlamSchemaAssetGroup to one GlamSchema with an Integer number and an incognito flag. The three
 * associations are all required and are owned by this table's foreign keys. Soft deletion and
 * last-change audit columns sit alongside, with the change time set by the database. Equality and
 * hashing use only the generated seq_id.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_schema_sequence")
@XmlRootElement
@NamedQueries({
        @NamedQuery(name = "GlamSchemaSequence.findAll", query = "SELECT g FROM GlamSchemaSequence g")})
public class GlamSchemaSequence implements Serializable {
    private static final long serialVersionUID = 1L;
    // IDENTITY generation leaves seqId null until the row is inserted and the database key is read
    // back.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "seq_id")
    private Integer seqId;
    // Nullable Integer; nothing here enforces uniqueness or order among sequences of a schema.
    @Column(name = "seq_num")
    private Integer seqNum;
    @Column(name = "seq_incognito")
    private Boolean seqIncognito;
    // Unlike GlamSchemaOperationLogic, the getter returns this value unchanged, so it may be null.
    @Column(name = "is_deleted")
    private Boolean isDeleted;
    // Never written by JPA inserts or updates; the value comes from the database, and the setter
    // only changes the in-memory copy.
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;
    @Column(name = "last_changed_by")
    private String lastChangedBy;
    // Despite the name, groupId holds the GlamSchemaAssetGroup entity; the integer key lives only
    // in the group_id column.
    @JoinColumn(name = "group_id", referencedColumnName = "group_id")
    @ManyToOne(optional = false)
    private GlamSchemaAssetGroup groupId;
    // assetId likewise holds the GlamSchemaAsset entity, and optional=false requires it to be set
    // before the row is written.
    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id")
    @ManyToOne(optional = false)
    private GlamSchemaAsset assetId;
    @JoinColumn(name = "schema_id", referencedColumnName = "schema_id")
    @ManyToOne(optional = false)
    private GlamSchema schema;

    public GlamSchemaSequence() {
    }

    public GlamSchemaSequence(Integer seqId) {
        this.seqId = seqId;
    }

    public Integer getSeqId() {
        return seqId;
    }

    public void setSeqId(Integer seqId) {
        this.seqId = seqId;
    }

    public Integer getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(Integer seqNum) {
        this.seqNum = seqNum;
    }

    public Boolean getSeqIncognito() {
        return seqIncognito;
    }

    public void setSeqIncognito(Boolean seqIncognito) {
        this.seqIncognito = seqIncognito;
    }

    // May return null, so a caller that unboxes to boolean must check for null first.
    public Boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    public GlamSchemaAssetGroup getGroupId() {
        return groupId;
    }

    public void setGroupId(GlamSchemaAssetGroup groupId) {
        this.groupId = groupId;
    }

    public GlamSchemaAsset getAssetId() {
        return assetId;
    }

    public void setAssetId(GlamSchemaAsset assetId) {
        this.assetId = assetId;
    }

    public GlamSchema getSchema() {
        return schema;
    }

    public void setSchema(GlamSchema schema) {
        this.schema = schema;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode is the value, so seqId 12 hashes to 12 and a null id to 0.
        int hash = 0;
        hash += (seqId != null ? seqId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSchemaSequence)) {
            return false;
        }
        GlamSchemaSequence other = (GlamSchemaSequence) object;
        // Trace: ids 12 and 12 are equal; 12 and 13 fail the second clause; a null id against 13
        // fails the first.
        if ((this.seqId == null && other.seqId != null) || (this.seqId != null && !this.seqId.equals(other.seqId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the class name and seqId, so no association is loaded.
        return "com.elranix.sog.logic.dbo.GlamSchemaSequence[ seqId=" + seqId + " ]";
    }
}
