/*
 * Two strings, username and password, bound to XML so that a trial login can be sent as one body.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Credentials for a trial login against the configured directory.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LdapLoginTest {

    @XmlElement(name = "username")
    private String username;
    /**
     * Held as a plain String and marshalled like any other field whenever this object is written
     * to XML.
     */
    @XmlElement(name = "password")
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
