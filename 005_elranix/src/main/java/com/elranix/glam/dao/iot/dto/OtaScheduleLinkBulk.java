/*
 * Counts the results of a bulk delete of schedule links. deleted() and fail() each add one to
 * their counter, and both counters start at 0. succeeded() is true only when deletions outnumber
 * failures, so 3 deleted and 3 failed gives false, and 0 and 0 also gives false.
 */
package com.elranix.glam.dao.iot.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OtaScheduleLinkBulk")
public class OtaScheduleLinkBulk {
    @XmlElement(name = "deleted")
    private Integer deleted = 0;
    @XmlElement(name = "failed")
    private Integer failed = 0;

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Integer getFailed() {
        return failed;
    }

    public void setFailed(Integer failed) {
        this.failed = failed;
    }

    public void fail() {
        failed++;
    }

    public void deleted() {
        deleted++;
    }

    public boolean succeeded() {
        return deleted > failed;
    }
}
