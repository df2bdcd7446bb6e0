/*
 * Holds the attributes of one directory user entry as strings, bound to XML under the element
 * names dn, loginId, cn, mail, sn, firstName and lastName.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user entry found in the directory.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LdapUser {

    /**
     * Element names match the field names, so dn, cn and sn appear in the XML in exactly those
     * short forms.
     */
    @XmlElement(name = "dn")
    private String dn;
    @XmlElement(name = "loginId")
    private String loginId;
    /**
     * cn and sn are separate from firstName and lastName; nothing in this class copies one into
     * the other, so each must be set on its own.
     */
    @XmlElement(name = "cn")
    private String cn;
    @XmlElement(name = "mail")
    private String mail;
    @XmlElement(name = "sn")
    private String sn;
    @XmlElement(name = "firstName")
    private String firstName;
    @XmlElement(name = "lastName")
    private String lastName;

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    /**
     * Returns whatever was set, or null; no fallback to dn or cn is applied here.
     */
    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
