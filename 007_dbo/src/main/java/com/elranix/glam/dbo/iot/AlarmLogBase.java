/*
 * Maps the columns that the alarm log and active alarm entities share, without a table of its own:
 * each subclass that is an entity puts these columns in its own table and gets its own identity
 * key. Most links are stored twice. One side is a plain id column that is written. The other is a
 * many-to-one association over the same column that is only read. So callers change a link through
 * the id setter and see the related row after a reload. Related rows that are missing load as null
 * rather than failing, and the rendered message text lives only in memory.
 */
package com.elranix.glam.dbo.iot;

import com.elranix.glam.api.iot.IOT_Enums;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.dbo.GlamAsset;
import com.elranix.glam.dbo.GlamSite;
import org.hibernate.annotations.JoinColumnOrFormula;
import org.hibernate.annotations.JoinColumnsOrFormulas;
import org.hibernate.annotations.JoinFormula;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Columns shared by the IoT alarm log (AlarmLog) and the active IoT alarm (GlamActiveAlarm): the
 * alarm's category, state, time, the device and node, the lock or asset and site it concerns, its
 * severity and the message template that renders its text. The related entities are read-only
 * views of the id columns.
 */
@MappedSuperclass
public abstract class AlarmLogBase implements Serializable, IIoTAlarm {
    /**
     * The database identity column assigns this on insert; a new object holds 0 until it is
     * persisted, and setId writes the same field.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "alarm_log_id")
    private int alarmLogId;
    /**
     * Category, state and message type are stored by enum constant name, so renaming a constant
     * stops existing rows from mapping to it.
     */
    @Column(name = "alarm_log_alarm_category")
    @Enumerated(EnumType.STRING)
    private IOT_Enums.eAlarmLogAlarmCategory alarmLogAlarmCategory;
    @Column(name = "alarm_log_alarm_state")
    @Enumerated(EnumType.STRING)
    private IOT_Enums.eAlarmLogAlarmState alarmLogAlarmState;
    /**
     * Stored with both date and time of day.
     */
    @Column(name = "alarm_log_alarm_time")
    @Temporal(TemporalType.TIMESTAMP)
    private Date alarmLogAlarmTime;
    /**
     * Primitive ints, so the device and node ids are never null in the object and start at 0 on a
     * new instance; they are the written side of the alarmDevice and alarmNode links.
     */
    @Column(name = "alarm_log_device_id")
    private int alarmLogDeviceId;
    @Column(name = "alarm_log_node_id")
    private int alarmLogNodeId;
    /**
     * Written column behind glamAccessPoint; like the site id it is a String key, not a number.
     */
    @Column(name = "access_point_id")
    private String accessPointId;
    /**
     * An Integer, unlike the device and node ids, so the asset column can be left null.
     */
    @Column(name = "asset_id")
    private Integer assetId;
    @Column(name = "alarm_log_site_id")
    private String alarmLogSiteId;
    @Column(name = "alarm_message_type")
    @Enumerated(EnumType.STRING)
    private IOT_Enums.eMessageType alarmMessageType;
    /**
     * Together with alarmMessageType this picks the glam_alarm_message row that
     * alarmMessageTemplate loads, matching the message_type and message_id of GlamAlarmMessagePK.
     */
    @Column(name = "alarm_message_id")
    private Short alarmMessageId;
    /**
     * Key of the GlamAlarmSeverity row that glamSeverity loads.
     */
    @Column(name = "alarm_severity_id")
    private Short alarmSeverityId;
    /**
     * Read-only view of alarm_log_device_id: insertable and updatable are false, so saving ignores
     * this reference, and with NotFound IGNORE a device id that matches no device loads as null
     * instead of raising an error.
     */
    @JoinColumn(name = "alarm_log_device_id", referencedColumnName = "device_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private Device alarmDevice;
    // Joined by formula so that no foreign key is generated: device alarms carry node id 0.
    @JoinColumnsOrFormulas({
        // A formula join is never written, so alarmNode only reflects alarm_log_node_id; an id
        // with no matching node leaves it null.
        @JoinColumnOrFormula(formula = @JoinFormula(value = "alarm_log_node_id", referencedColumnName = "node_id"))})
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private Node alarmNode;
    /**
     * The access point, asset, site and severity links follow the same read-only pattern: to
     * change one, set its id column, not the entity.
     */
    @JoinColumn(name = "access_point_id", referencedColumnName = "access_point_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAccessPoint glamAccessPoint;
    @JoinColumn(name = "asset_id", referencedColumnName = "asset_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAsset glamAsset;
    @JoinColumn(name = "alarm_log_site_id", referencedColumnName = "site_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamSite glamSite;
    @JoinColumn(name = "alarm_severity_id", referencedColumnName = "severity_id", insertable = false, updatable = false)
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAlarmSeverity glamSeverity;
    /**
     * Joined on both columns of the template key; if either message column is null or the pair
     * matches no template, the template loads as null.
     */
    @JoinColumns({
        @JoinColumn(name = "alarm_message_type", referencedColumnName = "message_type", insertable = false, updatable = false),
        @JoinColumn(name = "alarm_message_id", referencedColumnName = "message_id", insertable = false, updatable = false)})
    @ManyToOne(optional = true)
    @NotFound(action = NotFoundAction.IGNORE)
    private GlamAlarmMessage alarmMessageTemplate;
    /**
     * Not a column: it is never read from or written to the table, so after a load it stays null
     * until a caller sets the text; nothing here derives it from alarmMessageTemplate.
     */
    @Transient
    private String alarmMessage;

    public int getAlarmLogId() {
        return alarmLogId;
    }

    public void setAlarmLogId(int alarmLogId) {
        this.alarmLogId = alarmLogId;
    }

    public IOT_Enums.eAlarmLogAlarmCategory getAlarmLogAlarmCategory() {
        return alarmLogAlarmCategory;
    }

    public void setAlarmLogAlarmCategory(IOT_Enums.eAlarmLogAlarmCategory alarmLogAlarmCategory) {
        this.alarmLogAlarmCategory = alarmLogAlarmCategory;
    }

    public IOT_Enums.eAlarmLogAlarmState getAlarmLogAlarmState() {
        return alarmLogAlarmState;
    }

    public void setAlarmLogAlarmState(IOT_Enums.eAlarmLogAlarmState alarmLogAlarmState) {
        this.alarmLogAlarmState = alarmLogAlarmState;
    }

    public Date getAlarmLogAlarmTime() {
        return alarmLogAlarmTime;
    }

    public void setAlarmLogAlarmTime(Date alarmLogAlarmTime) {
        this.alarmLogAlarmTime = alarmLogAlarmTime;
    }

    public int getAlarmLogDeviceId() {
        return alarmLogDeviceId;
    }

    public void setAlarmLogDeviceId(int alarmLogDeviceId) {
        this.alarmLogDeviceId = alarmLogDeviceId;
    }

    public int getAlarmLogNodeId() {
        return alarmLogNodeId;
    }

    public void setAlarmLogNodeId(int alarmLogNodeId) {
        this.alarmLogNodeId = alarmLogNodeId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public Integer getAssetId() {
        return assetId;
    }

    public void setAssetId(Integer assetId) {
        this.assetId = assetId;
    }

    public String getAlarmLogSiteId() {
        return alarmLogSiteId;
    }

    public void setAlarmLogSiteId(String alarmLogSiteId) {
        this.alarmLogSiteId = alarmLogSiteId;
    }

    public IOT_Enums.eMessageType getAlarmMessageType() {
        return alarmMessageType;
    }

    public void setAlarmMessageType(IOT_Enums.eMessageType alarmMessageType) {
        this.alarmMessageType = alarmMessageType;
    }

    public Short getAlarmMessageId() {
        return alarmMessageId;
    }

    public void setAlarmMessageId(Short alarmMessageId) {
        this.alarmMessageId = alarmMessageId;
    }

    public Short getAlarmSeverityId() {
        return alarmSeverityId;
    }

    public void setAlarmSeverityId(Short alarmSeverityId) {
        this.alarmSeverityId = alarmSeverityId;
    }

    public Device getAlarmDevice() {
        return alarmDevice;
    }

    /**
     * Changes only the in-memory reference; to store a different device, call setAlarmLogDeviceId.
     */
    public void setAlarmDevice(Device alarmDevice) {
        this.alarmDevice = alarmDevice;
    }

    public Node getAlarmNode() {
        return alarmNode;
    }

    public void setAlarmNode(Node alarmNode) {
        this.alarmNode = alarmNode;
    }

    public GlamAccessPoint getGlamAccessPoint() {
        return glamAccessPoint;
    }

    public void setGlamAccessPoint(GlamAccessPoint glamAccessPoint) {
        this.glamAccessPoint = glamAccessPoint;
    }

    public GlamAsset getGlamAsset() {
        return glamAsset;
    }

    public void setGlamAsset(GlamAsset glamAsset) {
        this.glamAsset = glamAsset;
    }

    public GlamSite getGlamSite() {
        return glamSite;
    }

    public void setGlamSite(GlamSite glamSite) {
        this.glamSite = glamSite;
    }

    public GlamAlarmSeverity getGlamSeverity() {
        return glamSeverity;
    }

    public void setGlamSeverity(GlamAlarmSeverity glamSeverity) {
        this.glamSeverity = glamSeverity;
    }

    public GlamAlarmMessage getAlarmMessageTemplate() {
        return alarmMessageTemplate;
    }

    /**
     * Like the other association setters, this does not change alarm_message_type or
     * alarm_message_id when the entity is saved.
     */
    public void setAlarmMessageTemplate(GlamAlarmMessage alarmMessageTemplate) {
        this.alarmMessageTemplate = alarmMessageTemplate;
    }

    public String getAlarmMessage() {
        return alarmMessage;
    }

    public void setAlarmMessage(String alarmMessage) {
        this.alarmMessage = alarmMessage;
    }

    /**
     * Same as setAlarmLogId.
     */
    @Override
    public void setId(int id) {
        // Lets code that holds the object only as an IIoTAlarm assign the key.
        this.alarmLogId = id;
    }
}
