package com.elranix.glam.dbo.bulk;

import com.elranix.sog.logic.api.job.LongRunningJob;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity
@Table(name = "glam_long_running_job")
public class GlamLongRunningJob implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation: the database assigns the id on insert, so it is null until the job is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "lrj_id")
    private Integer id;

    /**
     * Stored as the constant's name, so renaming an eStatus constant makes rows holding the old
     * name fail to load.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "lrj_status")
    private LongRunningJob.eStatus status;
    @Column(name = "lrj_type")
    private String   type;
    @Column(name = "lrj_retry_count")
    private Integer   retryCount = 0;
    @Column(name = "lrj_retry_max")
    private Integer   retryMax = 0;
    @Column(name = "lrj_data")
    private String   data;
    @Column(name = "lrj_priority")
    private Integer   priority;
    @Column(name = "lrj_error")
    private String   error;
    @Column(name = "lrj_progress")
    private Float   progress;
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name = "lrj_run_after")
    private Date     runAfter;
    
    /**
     * JPA increments it on each update through the entity and rejects the update if the stored
     * version changed in between.
     */
    @Version
    @Column(name = "version")
    private Integer   version;

    // Life-Cycle data
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name = "created_on")
    private Date createdOn;

    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name = "started_on")
    private Date startedOn;

    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name = "completed_on")
    private Date completedOn;

   
    /**
     * Neither inserted nor updated by Hibernate; it only carries what the database column holds
     * when the row is loaded.
     */
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    @Column(name = "last_changed_on", updatable = false,  insertable = false)
    private Date lastChangedOn;
    
    protected GlamLongRunningJob() {
        // required by hibernate and builder pattern 

    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public LongRunningJob.eStatus getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public Integer getRetryMax() {
        return retryMax;
    }

    public String getData() {
        return data;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getError() {
        return error;
    }

    public Float getProgress() {
        return progress;
    }

    public Date getRunAfter() {
        return runAfter;
    }

    public Integer getVersion() {
        return version;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public Date getStartedOn() {
        return startedOn;
    }

    public Date getCompletedOn() {
        return completedOn;
    }

    public Date getLastChangedOn() {
		return lastChangedOn;
	}

	// ** Factory Methode **
    @Transient
    public static GlamLongRunningJob create(String type, String data) {
        // Sets only status, type, data and priority; id, runAfter and every timestamp stay null,
        // and both retry counters keep their initial 0.
        GlamLongRunningJob glamLongRunningJob = new GlamLongRunningJob();
        glamLongRunningJob.status   = LongRunningJob.eStatus.CREATED;
        glamLongRunningJob.type     = type;
        glamLongRunningJob.data     = data;
        glamLongRunningJob.priority = 0;
        return glamLongRunningJob;
    }

    @Transient    
    public LongRunningJob   toDomain() {
        // Copies id, status, data and type only; priority, retries, progress, error and timestamps
        // are not carried over.
        LongRunningJob domain = new LongRunningJob();
        domain.setId(id);
        domain.setStatus(status);
        domain.setData(data);
        domain.setType(type);
        return (domain);
    }
    
    @Transient    
    public GlamLongRunningJob   start() { 
        // Changes only the in-memory status, which a managed instance writes at the next flush;
        // returns this so calls can be chained.
        status = LongRunningJob.eStatus.BUSY; 
        return(this);
    }
    
    @Transient    
    public GlamLongRunningJob   succeded() { 
        // Same pattern as start: only the status changes, and error, progress and completedOn keep
        // their values.
        status = LongRunningJob.eStatus.SUCCEEDED; 
        return(this);
    }
    
    @Transient    
    public GlamLongRunningJob   failed() { 
        status = LongRunningJob.eStatus.FAILED; 
        return(this);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GlamLongRunningJob that = (GlamLongRunningJob) o;
        // An unsaved job whose id is still null equals only itself.
        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone: every unsaved job hashes to 31, Objects.hash of one null, while a
        // saved job with id 5 hashes to 31 + 5 = 36, so the hash changes once the job is saved.
        return Objects.hash(id);
    }
}
