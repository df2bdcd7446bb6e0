package com.elranix.krest.base;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A document listing user applications; listed in the JAXB contexts of the REST layer.
 */
@XmlRootElement
public class ApplicationList {

    /**
     * JAXB needs this public no-argument constructor to create instances.
     */
    public ApplicationList() {
    }
}
