/*
 * Tracks the processing state of one line of a bulk schedule upload and links it to the upload
 * record and to its success and fault rows. create starts a row in PARSING, and pending, created
 * and failed move it to PENDING, CREATED or FAILED. created and failed also build the matching
 * child entity under the same id. No status order is checked here, so callers pick the sequence
 * and must save the returned child themselves.
 */
package com.elranix.glam.dbo.bulk;

import com.elranix.sog.logic.api.SiteTransactionCreated;
import com.elranix.sog.logic.batch.BulkScheduleRowResult;
import com.elranix.sog.logic.batch.BulkScheduleUpload;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
@Table(name = "glam_bulk_schedule_upload_row_result")
public class GlamBulkScheduleUploadRowResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert, so it stays null until the row has been saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "bsurr_id")
    private Integer id;

    /**
     * Writes bsu_id; the glamBulkScheduleUpload association reads the same column but cannot write
     * it.
     */
    @Column(name = "bsu_id")
    private Integer bulkScheduleUploadId;

    @Column(name = "bsurr_line_number")
    private Integer lineNumber;

    @Enumerated(EnumType.STRING)
    @Column(name = "bsurr_status")
    private BulkScheduleRowResult.eRowStatus status;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_on")
    private Date createdOn;

    /**
     * Never written by Hibernate; the value comes only from the database when the row is loaded.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false, insertable = false)
    private Date lastChangedOn;


    @JoinColumn(name = "bsu_id", referencedColumnName = "bsu_id", insertable = false, updatable = false, nullable = true)
    @OneToOne
    private GlamBulkScheduleUpload glamBulkScheduleUpload;

    /**
     * Both collections are the inverse side of the children's glamBulkScheduleUploadRowResult link
     * and load lazily. create does not fill them, so they stay null on a new instance.
     */
    @OneToMany(mappedBy = "glamBulkScheduleUploadRowResult", fetch = FetchType.LAZY)
    private Set<GlamBulkScheduleUploadRowSuccess> rowSuccesses;

    @OneToMany(mappedBy = "glamBulkScheduleUploadRowResult", fetch = FetchType.LAZY)
    private Set<GlamBulkScheduleUploadRowFault> rowFaults;

    //HIBERNATE
    protected GlamBulkScheduleUploadRowResult() {};

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getBulkScheduleUploadId() {
        return bulkScheduleUploadId;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public BulkScheduleRowResult.eRowStatus getStatus() {
        return status;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public GlamBulkScheduleUpload getGlamBulkScheduleUpload() {
        return glamBulkScheduleUpload;
    }

    public Collection<GlamBulkScheduleUploadRowFault> getRowFaults() {
        return rowFaults;
    }

    public Collection<GlamBulkScheduleUploadRowSuccess> getRowSuccesses() {
        return rowSuccesses;
    }

    @Transient
    public static GlamBulkScheduleUploadRowResult create(final Integer uploadScheduleId, final int lineNumber) {
        GlamBulkScheduleUploadRowResult rowResult = new GlamBulkScheduleUploadRowResult();
        rowResult.bulkScheduleUploadId = uploadScheduleId;
        rowResult.lineNumber = lineNumber;
        rowResult.status = BulkScheduleRowResult.eRowStatus.PARSING;
        // Takes the current instant; the UTC zone on the Calendar does not change the Date that
        // getTime returns.
        rowResult.createdOn = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
        return rowResult;
    }

    @Transient
    public BulkScheduleRowResult toApi() {
        BulkScheduleRowResult bulkScheduleRowResult = new BulkScheduleRowResult();
        bulkScheduleRowResult.setId(id);
        bulkScheduleRowResult.setUploadId(bulkScheduleUploadId);
        bulkScheduleRowResult.setStatus(status);
        bulkScheduleRowResult.setLineNumber(lineNumber);
        return bulkScheduleRowResult;
    }

    @Transient
    public void pending() {
        status = BulkScheduleRowResult.eRowStatus.PENDING;
    }

    /**
     * Call only after the row has been saved: getId() is unboxed into the child factory's int
     * parameter, so a null id throws NullPointerException. The returned success must be saved
     * separately.
     */
    @Transient
    public GlamBulkScheduleUploadRowSuccess created(final SiteTransactionCreated created) {
        status = BulkScheduleRowResult.eRowStatus.CREATED;
        return GlamBulkScheduleUploadRowSuccess.create(getId(), created.getSiteTransactionId(), created.getUserId(), created.getAccessPointId(), created.getAssetId());
    }

    /**
     * Same precondition as created; value becomes the fault message, and the status is set to
     * FAILED before the fault is built.
     */
    @Transient
    public GlamBulkScheduleUploadRowFault failed(final BulkScheduleUpload.eFault fault, final String value) {
        status = BulkScheduleRowResult.eRowStatus.FAILED;
        return GlamBulkScheduleUploadRowFault.create(getId(), fault, value);
    }

    /**
     * An unsaved row with a null id equals only itself, and the hash of a null id is 31. The hash
     * changes once the id is assigned, so a row put into a hash set before saving is not found
     * there afterwards.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamBulkScheduleUploadRowResult that = (GlamBulkScheduleUploadRowResult) o;
        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
