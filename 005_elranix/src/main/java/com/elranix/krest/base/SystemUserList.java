package com.elranix.krest.base;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A document listing users; listed in the JAXB contexts of the REST layer.
 */
@XmlRootElement
public class SystemUserList {

    /**
     * JAXB needs this public no-argument constructor to create instances.
     */
    public SystemUserList() {
    }
}
