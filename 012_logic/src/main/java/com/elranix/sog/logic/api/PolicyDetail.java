/*
 * Pairs two Policy values for JAXB field binding, one as activePolicy and one as requestedPolicy;
 * the class only stores and returns them.
 */
package com.elranix.sog.logic.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The password policy in force and, while one awaits validation, the requested one.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyDetail {

    @XmlElement(name = "activePolicy")
    private Policy activePolicy;
    /**
     * JAXB omits this element when the field is null, so readers must treat a missing
     * requestedPolicy as null.
     */
    @XmlElement(name = "requestedPolicy")
    private Policy requestedPolicy;

    public Policy getActivePolicy() {
        return activePolicy;
    }

    public void setActivePolicy(Policy activePolicy) {
        this.activePolicy = activePolicy;
    }

    public Policy getRequestedPolicy() {
        return requestedPolicy;
    }

    public void setRequestedPolicy(Policy requestedPolicy) {
        this.requestedPolicy = requestedPolicy;
    }
}
