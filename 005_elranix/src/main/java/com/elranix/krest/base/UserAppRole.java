/*
 * Carries one role of a user in one application as a JAXB bean; with FIELD access the three
 * private fields themselves, not the accessors, are bound to XML.
 */
package com.elranix.krest.base;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One application role of a user: the application, the role id and the role name.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserAppRole {

    /**
     * Each field stays null until set, and JAXB leaves out the element of a null field.
     */
    private String appId;
    private String roleId;
    private String role;

    public UserAppRole() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
