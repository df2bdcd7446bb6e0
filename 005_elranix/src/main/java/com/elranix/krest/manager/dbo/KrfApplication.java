/*
 * Maps one row of krf_application to a JPA entity that can also be written as XML, with appId as
 * its only field. Equality and hashing both use appId alone, so two instances with the same id
 * count as the same application in sets and maps. Application roles point at it through their
 * app_id join column.
 */
package com.elranix.krest.manager.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An application users hold roles in (table krf_application).
 */
@Entity
@Table(name = "krf_application")
@XmlRootElement
public class KrfApplication implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Basic(optional = false)
    @Column(name = "app_id")
    private String appId;

    public KrfApplication() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, so all instances that do not yet have an id share one hash value.
        return appId != null ? appId.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof KrfApplication)) {
            return false;
        }
        KrfApplication other = (KrfApplication) object;
        // Two instances that both have a null appId compare equal. The instanceof check also lets
        // a subclass instance equal a plain one with the same id.
        return (this.appId == null) ? other.appId == null : this.appId.equals(other.appId);
    }

    @Override
    public String toString() {
        return "com.elranix.krest.manager.dbo.KrfApplication[ appId=" + appId + " ]";
    }
}
