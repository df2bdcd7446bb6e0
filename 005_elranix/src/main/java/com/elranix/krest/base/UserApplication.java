package com.elranix.krest.base;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user's membership of an application; listed in the JAXB contexts of the REST layer.
 */
@XmlRootElement
public class UserApplication {

    /**
     * JAXB needs this public no-argument constructor to create instances.
     */
    public UserApplication() {
    }
}
