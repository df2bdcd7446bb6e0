/*
 * Holds one system's configuration as a JPA entity mapped to the glam_system_details table:
 * identity and names, service, key and NB-IoT endpoints, display colours, a home point, a welcome
 * bitmap, feature flags and session settings. Rows are read through the named queries declared on
 * the class, and callers read or change them through plain getters and setters that do no checks.
 * Equality, hashing and toString use only systemId, so two instances count as the same row exactly
 * when their ids match.
 */
package com.elranix.glam.dbo;

import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "glam_system_details")
@XmlRootElement

@NamedQueries({
    // findAll returns every row; each of the other seven queries matches one column by equality,
    // so text columns match only exact strings.
    @NamedQuery(name = "GlamSystemDetails.findAll", query = "SELECT g FROM GlamSystemDetails g"),
    @NamedQuery(name = "GlamSystemDetails.findBySystemId", query = "SELECT g FROM GlamSystemDetails g WHERE g.systemId = :systemId"),
    @NamedQuery(name = "GlamSystemDetails.findBySystemName", query = "SELECT g FROM GlamSystemDetails g WHERE g.systemName = :systemName"),
    @NamedQuery(name = "GlamSystemDetails.findBySystemUniqueName", query = "SELECT g FROM GlamSystemDetails g WHERE g.systemUniqueName = :systemUniqueName"),
    @NamedQuery(name = "GlamSystemDetails.findBySystemServiceUrl", query = "SELECT g FROM GlamSystemDetails g WHERE g.systemServiceUrl = :systemServiceUrl"),
    @NamedQuery(name = "GlamSystemDetails.findBySystemSharePolicy", query = "SELECT g FROM GlamSystemDetails g WHERE g.systemSharePolicy = :systemSharePolicy"),
    @NamedQuery(name = "GlamSystemDetails.findBySystemKeyIpAddress", query = "SELECT g FROM GlamSystemDetails g WHERE g.systemKeyIpAddress = :systemKeyIpAddress"),
    @NamedQuery(name = "GlamSystemDetails.findBySystemKeyPort", query = "SELECT g FROM GlamSystemDetails g WHERE g.systemKeyPort = :systemKeyPort")})
public class GlamSystemDetails implements Serializable {
    // Fixed so that instances serialized earlier still deserialize after the class changes;
    // changing it breaks reading those instances back.
    private static final long serialVersionUID = 1L;
    // No generator is declared for the key, so the caller must assign systemId before persisting a
    // new row.
    @Id

    @Basic(optional = false)
    @Column(name = "system_id")
    private Integer systemId;
    @Column(name = "system_name")
    private String systemName;
    // The only column besides the id that is marked non-optional, so persisting a row with it null
    // fails.
    @Basic(optional = false)
    @Column(name = "system_unique_name")
    private String systemUniqueName;
    @Column(name = "system_service_url")
    private String systemServiceUrl;
    @Column(name = "system_share_policy")
    private String systemSharePolicy;
    @Column(name = "system_key_ip_address")
    private String systemKeyIpAddress;
    @Column(name = "system_key_port")
    private Integer systemKeyPort;
    @Column(name = "system_geoserver_url")
    private String systemGeoserverURL;
    // Hibernate Spatial's geometry user type converts between the JTS Point and the stored column
    // value.
    @Lob
    @Column(name = "system_home_coordinates")
    @Type(type="org.hibernatespatial.GeometryUserType")
    private Point systemHomeCoodinates;
    @Column(name = "system_main_colour")
    private Integer systemMainColour;
    @Column(name = "system_sub_colour")
    private Integer systemSubColour;
    
    // The getter and setter pass this array reference through unchanged, so a caller that edits
    // the returned array changes the entity's state.
    @Lob
    @Column(name = "system_welcome_bitmap")
    private byte[] systemWelcomeBitmap;

    // The APN registering devices are given.
    @Column(name = "default_apn_id")
    private Integer defaultApnId;

    // Where NB-IoT devices connect to, and the port they fetch OTA updates from.
    @Column(name = "system_nb_iot_server")
    private String systemNbIotServer;
    @Column(name = "system_nb_iot_port")
    private Integer systemNbIotPort;
    @Column(name = "system_ota_port")
    private Integer systemOtaPort;

    // Ids of the schedule option groups that fill the schedule fields A and B of access requests.
    @Column(name = "schedule_field_a")
    private String scheduleFieldA;
    @Column(name = "schedule_field_b")
    private String scheduleFieldB;

    // Whether creating a site also creates its keyholder.
    @Column(name = "create_keyholder_with_site")
    private Boolean createKeyholderWithSite;

    @Column(name = "last_changed_by")
    private String lastChangedBy;
    
    // These flags are primitives and cannot hold null, unlike the Boolean createKeyholderWithSite,
    // which stays null until it is set.
    @Column(name = "system_allow_no_start_date")
    boolean sysAllowNoStartDate;
    
    @Column(name = "system_allow_no_end_date")
    boolean sysAllowNoEndDate;
    
    @Column(name = "system_allow_no_coordinates")
    boolean sysAllowNoCoordinates;
    
    @Column(name = "system_srm_enabled")
    boolean sysSrmEnabled;
    
    @Column(name = "system_limit_keys")
    boolean sysLimitKeys;
    
    @Column(name = "system_lid_tracking_enabled")
    boolean sysLidTrackEnabled;
    
    @Column(name = "system_acl_enabled")
    boolean sysACLEnabled;
    
    @Column(name = "default_schema_id")
    Integer defaultSchemaId;
    
    // Both initializers run in every constructor, so even the id-only constructors start with 20
    // and 3; values loaded from a row replace them.
    @Column(name = "system_session_timeout")
    Integer sessionTimeout=20;

    @Column(name = "system_login_rollover")
    Integer loginEventRollover=3;
    
    @Column(name = "log_key_login")
    boolean logKeyLogin=false;

    
            
//Default values for system properties here.
    public GlamSystemDetails()
    {
        // Primitive booleans already start as false, so these assignments only make the defaults
        // explicit; the colour defaults are set only here.
        sysAllowNoStartDate=false;
        sysAllowNoEndDate=false;
        sysAllowNoCoordinates=false;
        sysSrmEnabled=false;
        sysLimitKeys=false;
        sysLidTrackEnabled=false;
        sysACLEnabled=false;
        // Stored as plain integers, so 0x2E85F1 is written to the column as 3048945.
        systemMainColour = 0x2E85F1;
        systemSubColour = 0x79CDCD;
    }

    // Skips the no-argument constructor, so both colours stay null here, while the flags are false
    // and sessionTimeout, loginEventRollover and logKeyLogin keep their field initializers.
    public GlamSystemDetails(Integer systemId) {
        this.systemId = systemId;
    }

    // Sets the two columns the mapping marks non-optional; like the id-only constructor, it leaves
    // the colours null.
    public GlamSystemDetails(Integer systemId, String systemUniqueName) {
        this.systemId = systemId;
        this.systemUniqueName = systemUniqueName;
    }

    public Integer getSystemId() {
        return systemId;
    }

    public void setSystemId(Integer systemId) {
        this.systemId = systemId;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getSystemUniqueName() {
        return systemUniqueName;
    }

    public void setSystemUniqueName(String systemUniqueName) {
        this.systemUniqueName = systemUniqueName;
    }

    public String getSystemServiceUrl() {
        return systemServiceUrl;
    }

    public void setSystemServiceUrl(String systemServiceUrl) {
        this.systemServiceUrl = systemServiceUrl;
    }

    public String getSystemSharePolicy() {
        return systemSharePolicy;
    }

    public void setSystemSharePolicy(String systemSharePolicy) {
        this.systemSharePolicy = systemSharePolicy;
    }

    public String getSystemKeyIpAddress() {
        return systemKeyIpAddress;
    }

    public void setSystemKeyIpAddress(String systemKeyIpAddress) {
        this.systemKeyIpAddress = systemKeyIpAddress;
    }

    public Integer getSystemKeyPort() {
        return systemKeyPort;
    }

    public void setSystemKeyPort(Integer systemKeyPort) {
        this.systemKeyPort = systemKeyPort;
    }

    public byte[] getSystemWelcomeBitmap() {
        return systemWelcomeBitmap;
    }

    public void setSystemWelcomeBitmap(byte[] systemWelcomeBitmap) {
        this.systemWelcomeBitmap = systemWelcomeBitmap;
    }

    public String getSystemGeoserverURL() {
        return systemGeoserverURL;
    }

    public void setSystemGeoserverURL(String systemGeoserverURL) {
        this.systemGeoserverURL = systemGeoserverURL;
    }

    // Holds the value mapped to the system_home_coordinates column; a caller that keeps the
    // returned Point and changes it changes the entity.
    public Point getSystemHomeCoodinates() {
        return systemHomeCoodinates;
    }

    public void setSystemHomeCoodinates(Point systemHomeCoodinates) {
        this.systemHomeCoodinates = systemHomeCoodinates;
    }

    public boolean isSysAllowNoStartDate() {
        return sysAllowNoStartDate;
    }

    public void setSysAllowNoStartDate(boolean sysAllowNoStartDate) {
        this.sysAllowNoStartDate = sysAllowNoStartDate;
    }

    public boolean isSysAllowNoEndDate() {
        return sysAllowNoEndDate;
    }

    public void setSysAllowNoEndDate(boolean sysAllowNoEndDate) {
        this.sysAllowNoEndDate = sysAllowNoEndDate;
    }

    public boolean isSysAllowNoCoordinates() {
        return sysAllowNoCoordinates;
    }

    public void setSysAllowNoCoordinates(boolean sysAllowNoCoordinates) {
        this.sysAllowNoCoordinates = sysAllowNoCoordinates;
    }

    public boolean isSysSrmEnabled() {
        return sysSrmEnabled;
    }

    public void setSysSrmEnabled(boolean sysSrmEnabled) {
        this.sysSrmEnabled = sysSrmEnabled;
    }

    public boolean isSysLimitKeys() {
        return sysLimitKeys;
    }

    public void setSysLimitKeys(boolean sysLimitKeys) {
        this.sysLimitKeys = sysLimitKeys;
    }

    public boolean isSysLidTrackEnabled() {
        return sysLidTrackEnabled;
    }

    public void setSysLidTrackEnabled(boolean sysLidTrackEnabled) {
        this.sysLidTrackEnabled = sysLidTrackEnabled;
    }

    public boolean isSysACLEnabled() {
        return sysACLEnabled;
    }

    public void setSysACLEnabled(boolean sysACLEnabled) {
        this.sysACLEnabled = sysACLEnabled;
    }

    // Returns null for an instance built by either id constructor unless a colour was set or
    // loaded.
    public Integer getSystemMainColour() {
        return systemMainColour;
    }

    public void setSystemMainColour(Integer systemMainColour) {
        this.systemMainColour = systemMainColour;
    }

    public Integer getSystemSubColour() {
        return systemSubColour;
    }

    public void setSystemSubColour(Integer systemSubColour) {
        this.systemSubColour = systemSubColour;
    }

    public Integer getDefaultSchemaId() {
        return defaultSchemaId;
    }

    public void setDefaultSchemaId(Integer defaultSchemaId) {
        this.defaultSchemaId = defaultSchemaId;
    }

    // The return type is Integer, so a null column in a loaded row yields null here rather than
    // 20.
    public Integer getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(Integer sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public Integer getLoginEventRollover() {
        return loginEventRollover;
    }

    public void setLoginEventRollover(Integer loginEventRollover) {
        this.loginEventRollover = loginEventRollover;
    }

    public boolean isLogKeyLogin() {
        return logKeyLogin;
    }

    public void setLogKeyLogin(boolean logKeyLogin) {
        this.logKeyLogin = logKeyLogin;
    }

    
    
    @Override
    public int hashCode() {
        // Uses only systemId, which matches equals: an id of 7 hashes to 7, and a null id hashes
        // to 0.
        int hash = 0;
        hash += (systemId != null ? systemId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSystemDetails)) {
            return false;
        }
        GlamSystemDetails other = (GlamSystemDetails) object;
        // Returns false when exactly one id is null or the two ids differ, so two instances that
        // both have a null id compare equal. A null argument fails the instanceof test and returns
        // false.
        if ((this.systemId == null && other.systemId != null) || (this.systemId != null && !this.systemId.equals(other.systemId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() 
    {
        // Prints only the id, so two rows with the same id and different fields print the same
        // text.
        return "com.elranix.glam.dbo.GlamSystemDetails[ systemId=" + systemId + " ]";
    }
    
    // Holds the APN id as a plain integer; nothing here checks that a matching APN exists.
    public Integer getDefaultApnId() {
        return defaultApnId;
    }

    public void setDefaultApnId(Integer defaultApnId) {
        this.defaultApnId = defaultApnId;
    }

    public String getSystemNbIotServer() {
        return systemNbIotServer;
    }

    public void setSystemNbIotServer(String systemNbIotServer) {
        this.systemNbIotServer = systemNbIotServer;
    }

    // The NB-IoT and OTA ports are nullable Integers with no range check, so unboxing one that was
    // never set throws a NullPointerException.
    public Integer getSystemNbIotPort() {
        return systemNbIotPort;
    }

    public void setSystemNbIotPort(Integer systemNbIotPort) {
        this.systemNbIotPort = systemNbIotPort;
    }

    public Integer getSystemOtaPort() {
        return systemOtaPort;
    }

    public void setSystemOtaPort(Integer systemOtaPort) {
        this.systemOtaPort = systemOtaPort;
    }

    // Holds the option-group ids as one string; nothing in this class splits or validates it.
    public String getScheduleFieldA() {
        return scheduleFieldA;
    }

    public void setScheduleFieldA(String scheduleFieldA) {
        this.scheduleFieldA = scheduleFieldA;
    }

    public String getScheduleFieldB() {
        return scheduleFieldB;
    }

    public void setScheduleFieldB(String scheduleFieldB) {
        this.scheduleFieldB = scheduleFieldB;
    }

    // Returns null when the column was never set, so unboxing it straight into a boolean throws a
    // NullPointerException.
    public Boolean getCreateKeyholderWithSite() {
        return createKeyholderWithSite;
    }

    public void setCreateKeyholderWithSite(Boolean createKeyholderWithSite) {
        this.createKeyholderWithSite = createKeyholderWithSite;
    }

    // Nothing in this class fills in this value; it changes only when a caller sets it.
    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }
}
