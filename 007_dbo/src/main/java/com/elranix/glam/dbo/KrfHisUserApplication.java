/*
 * Records one change to a user's application role as a history row in krf_his_user_application,
 * copying the user, application and role ids into an entity built on GlamHistoryBase. The public
 * factories created, updated and deleted each delegate to one private builder and differ only in
 * the action text they store.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.KrfUserApplication;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "krf_his_user_application")
@XmlRootElement
public class KrfHisUserApplication extends GlamHistoryBase implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * All three id columns are non-optional, so each must be set before the row is persisted; the
	 * builder below sets all three.
	 */
	@Basic(optional = false)
    @Column(name = "app_id")
    private String appId;
    @Basic(optional = false)
    @Column(name = "usr_id")
    private String usrId;
    @Basic(optional = false)
    @Column(name = "app_role_id")
    private String appRoleId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public String getAppRoleId() {
        return appRoleId;
    }

    public void setAppRoleId(String appRoleId) {
        this.appRoleId = appRoleId;
    }
    
    @XmlTransient
    private static KrfHisUserApplication from(KrfUserApplication userAppRole, String userId, String hisAction) {
    	KrfHisUserApplication history = new KrfHisUserApplication();
    	history.setHisAction(hisAction);
    	history.setLastChangedBy(userId);
    	history.setAppId(userAppRole.getKrfUserApplicationPK().getAppId());
    	history.setAppRoleId(userAppRole.getKrfUserApplicationPK().getAppRoleId());
    	history.setUsrId(userAppRole.getKrfUserApplicationPK().getUsrId());
    	return history;
    }
    
    @XmlTransient
    public static KrfHisUserApplication created(KrfUserApplication userApplicationRole, String userId) {
    	return from(userApplicationRole, userId, "CREATED");
    }
    
    @XmlTransient
    public static KrfHisUserApplication updated(KrfUserApplication userApplicationRole, String userId) {
    	return from(userApplicationRole, userId, "UPDATED");
    }
    
    @XmlTransient
    public static KrfHisUserApplication deleted(KrfUserApplication userApplicationRole, String userId) {
    	return from(userApplicationRole, userId, "DELETED");
    }

}
