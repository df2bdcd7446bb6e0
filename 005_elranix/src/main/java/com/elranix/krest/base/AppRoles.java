/*
 * JAXB bean pairing one application id with the role names held there; with field access the
 * private fields themselves are marshalled.
 */
package com.elranix.krest.base;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The roles the logged in user holds in one application.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AppRoles {

    private String appId;
    /**
     * Starts empty so a new object marshals with no roles; setRoles may still store null.
     */
    private List<String> roles = new ArrayList<String>();

    public AppRoles() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
