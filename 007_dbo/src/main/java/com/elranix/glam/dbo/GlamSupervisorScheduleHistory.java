/*
 * Maps one row of glam_supervisor_schedule_history, holding a copy of a supervisor schedule's
 * columns. Every field is a plain value with no entity joins: ids stay strings or integers, two
 * enums are stored by constant name, and the location is a spatial Point. It declares no key, so
 * its identifier comes from GlamHistoryBase.
 */
package com.elranix.glam.dbo;

import com.elranix.glam.api.IShareLockEnums;
import com.elranix.glam.api.ISharedAccessRequestEnums;
import com.vividsolutions.jts.geom.Point;
import org.hibernate.annotations.Type;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * History row of a supervisor schedule (GlamSupervisorSchedule); the shared history columns come
 * from GlamHistoryBase.
 */
@Entity
@Table(name = "glam_supervisor_schedule_history")
@XmlRootElement
public class GlamSupervisorScheduleHistory extends GlamHistoryBase implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The schedule this row copies; as a plain value rather than the key, it may repeat across
     * many history rows.
     */
    @Column(name = "supervisor_schedule_id")
    private Integer supervisorScheduleId;
    @Column(name = "supervisor_id")
    private String supervisorId;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "access_point_id")
    private String accessPointId;
    /**
     * The column transaction_job_card is exposed as supervisorJobCard, so JPQL uses the field name
     * while native SQL uses the column name.
     */
    @Column(name = "transaction_job_card")
    private String supervisorJobCard;
    /**
     * Column and field both keep the spelling transasction, so JPQL must use
     * transasctionOperation. The value is stored as the constant name of
     * IShareLockEnums.eScheduleOperation, so renaming one of its constants leaves old rows
     * unreadable.
     */
    @Column(name = "transasction_operation")
    @Enumerated(EnumType.STRING)
    private IShareLockEnums.eScheduleOperation transasctionOperation;
    /**
     * Start and end are Integer, not Date, so no temporal conversion is applied and the numbers
     * are stored exactly as set.
     */
    @Column(name = "transaction_date_start")
    private Integer transactionDateStart;
    @Column(name = "transaction_date_end")
    private Integer transactionDateEnd;
    /**
     * A JTS Point stored through the hibernate-spatial geometry user type, like the site
     * coordinates.
     */
    @Column(name = "transaction_location")
    @Lob
    @Type(type = "org.hibernatespatial.GeometryUserType")
    private Point transactionLocation;
    /**
     * A nullable Float, so a missing radius stays null rather than becoming 0.
     */
    @Column(name = "transaction_gps_radius")
    private Float transactionGpsRadius;
    @Column(name = "transaction_description")
    private String transactionDescription;
    @Column(name = "transaction_type")
    private String transactionType;
    @Column(name = "transaction_is_declined")
    private Boolean transactionIsDeclined;
    /**
     * The columns transaction_field_a and transaction_field_b are exposed as fieldA and fieldB.
     */
    @Column(name = "transaction_field_a")
    private String fieldA;
    @Column(name = "transaction_field_b")
    private String fieldB;
    @Column(name = "key_box_no")
    private String keyBoxNo;
    /**
     * Stored by constant name of ISharedAccessRequestEnums.eRequestMethod, so the same renaming
     * rule as for the operation applies.
     */
    @Column(name = "request_method")
    @Enumerated(EnumType.STRING)
    private ISharedAccessRequestEnums.eRequestMethod requestMethod;

    public GlamSupervisorScheduleHistory() {
    }

    public Integer getSupervisorScheduleId() {
        return supervisorScheduleId;
    }

    public void setSupervisorScheduleId(Integer supervisorScheduleId) {
        this.supervisorScheduleId = supervisorScheduleId;
    }

    public String getSupervisorId() {
        return supervisorId;
    }

    public void setSupervisorId(String supervisorId) {
        this.supervisorId = supervisorId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getSupervisorJobCard() {
        return supervisorJobCard;
    }

    public void setSupervisorJobCard(String supervisorJobCard) {
        this.supervisorJobCard = supervisorJobCard;
    }

    public IShareLockEnums.eScheduleOperation getTransasctionOperation() {
        return transasctionOperation;
    }

    public void setTransasctionOperation(IShareLockEnums.eScheduleOperation transasctionOperation) {
        this.transasctionOperation = transasctionOperation;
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

    public Point getTransactionLocation() {
        return transactionLocation;
    }

    public void setTransactionLocation(Point transactionLocation) {
        this.transactionLocation = transactionLocation;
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

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Boolean getTransactionIsDeclined() {
        return transactionIsDeclined;
    }

    public void setTransactionIsDeclined(Boolean transactionIsDeclined) {
        this.transactionIsDeclined = transactionIsDeclined;
    }

    public String getFieldA() {
        return fieldA;
    }

    public void setFieldA(String fieldA) {
        this.fieldA = fieldA;
    }

    public String getFieldB() {
        return fieldB;
    }

    public void setFieldB(String fieldB) {
        this.fieldB = fieldB;
    }

    public String getKeyBoxNo() {
        return keyBoxNo;
    }

    public void setKeyBoxNo(String keyBoxNo) {
        this.keyBoxNo = keyBoxNo;
    }

    public ISharedAccessRequestEnums.eRequestMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(ISharedAccessRequestEnums.eRequestMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

}
