/*
 * Holds the multi-access settings of a lock feature for JAXB field binding: how many
 * verifications, within what timeout, of which multi-access type, and the users involved. Its
 * constructor tags each instance with the MULTI_ACCESS feature type before any field is filled.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.minimal.UserMinimal;
import com.elranix.sog.logic.api.ICommonEnums.eMultiAccessType;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Multi access feature: opening needs verificationCount keyholders within verificationTimeout.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LogicFeatureMultiAccess extends LogicFeature {

    /**
     * Both counters are Integer rather than int, so a missing element unmarshals as null and
     * callers must null-check before unboxing.
     */
    @XmlElement(name = "verificationCount")
    private Integer verificationCount;
    @XmlElement(name = "verificationTimeout")
    private Integer verificationTimeout;
    @XmlElement(name = "multiAccessType")
    private eMultiAccessType multiAccessType;
    /**
     * Written as a users wrapper holding one user element per entry. A null list writes no
     * wrapper, while an empty list writes an empty one. setUsers keeps the caller's list itself,
     * so later changes to that list show through getUsers.
     */
    @XmlElementWrapper(name = "users")
    @XmlElement(name = "user")
    private List<UserMinimal> users;

    public Integer getVerificationCount() {
        return verificationCount;
    }

    public void setVerificationCount(Integer verificationCount) {
        this.verificationCount = verificationCount;
    }

    public Integer getVerificationTimeout() {
        return verificationTimeout;
    }

    public void setVerificationTimeout(Integer verificationTimeout) {
        this.verificationTimeout = verificationTimeout;
    }

    public eMultiAccessType getMultiAccessType() {
        return multiAccessType;
    }

    public void setMultiAccessType(eMultiAccessType multiAccessType) {
        this.multiAccessType = multiAccessType;
    }

    public List<UserMinimal> getUsers() {
        return users;
    }

    public void setUsers(List<UserMinimal> users) {
        this.users = users;
    }

    public LogicFeatureMultiAccess() {
        setType(eLogicFeatureType.MULTI_ACCESS);
    }
}
