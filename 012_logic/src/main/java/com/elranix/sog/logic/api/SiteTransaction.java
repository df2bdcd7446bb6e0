/*
 * Describes one site transaction as a JAXB bean bound by field. It holds its ids, its operation
 * type, start and end, a job card, the site and user it concerns, suspension and deletion flags,
 * an access count, a reason, and the related keyholder, site and endpoints. Some facts are held
 * twice, once as an id and once as an object: reasonId beside reason, and pointId beside site. The
 * class stores each side separately and never syncs them, so a setter changes only its own field.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.Keyholder;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Access of a keyholder to a site (or to some of its assets) for a period, given in seconds since
 * the epoch.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SiteTransaction {

    /**
     * Serialized under the schema name eTransactionOperationType, with each value written as its
     * constant name, ACCESS or LATCH_REPLACEMENT.
     */
    @XmlType(name = "eTransactionOperationType")
    @XmlEnum
    public enum eOperationType {
        ACCESS,
        LATCH_REPLACEMENT;
    }

    @XmlElement(name = "transactionId")
    private String transactionId;
    @XmlElement(name = "refId")
    private String refId;
    @XmlElement(name = "operation")
    private eOperationType operation;
    /**
     * start and end are Integers, and this class does not check that start comes before end. With
     * both set, the length of the window is end minus start, so start 1000 and end 4600 give 3600
     * seconds.
     */
    @XmlElement(name = "start")
    private Integer start;
    @XmlElement(name = "end")
    private Integer end;
    @XmlElement(name = "jobCard")
    private String jobCard;
    @XmlElement(name = "pointId")
    private String pointId;
    @XmlElement(name = "userId")
    private String userId;
    @XmlElement(name = "isSuspended")
    private Boolean isSuspended;
    @XmlElement(name = "deleted")
    private Boolean deleted;
    /**
     * siteAccessCount is only stored here; nothing in this class counts or increments it.
     */
    @XmlElement(name = "siteAccessCount")
    private Integer siteAccessCount;
    /**
     * reasonId and reason's own id are separate values, and setting one leaves the other as it
     * was.
     */
    @XmlElement(name = "reasonId")
    private Integer reasonId;
    @XmlElement(name = "reason")
    private RequestReason reason;
    @XmlElement(name = "oh")
    private Keyholder oh;
    @XmlElement(name = "site")
    private Site site;
    /**
     * ep holds a single Endpoint written as an ep element, while endpoints is a wrapped list of
     * endpoint elements. The two are independent fields, and neither is filled from the other.
     */
    @XmlElement(name = "ep")
    private Endpoint ep;
    @XmlElementWrapper(name = "endpoints")
    @XmlElement(name = "endpoint")
    private List<Endpoint> endpoints;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public eOperationType getOperation() {
        return operation;
    }

    public void setOperation(eOperationType operation) {
        this.operation = operation;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }

    public String getJobCard() {
        return jobCard;
    }

    public void setJobCard(String jobCard) {
        this.jobCard = jobCard;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Boolean getIsSuspended() {
        return isSuspended;
    }

    public void setIsSuspended(Boolean isSuspended) {
        this.isSuspended = isSuspended;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Integer getSiteAccessCount() {
        return siteAccessCount;
    }

    public void setSiteAccessCount(Integer siteAccessCount) {
        this.siteAccessCount = siteAccessCount;
    }

    public Integer getReasonId() {
        return reasonId;
    }

    public void setReasonId(Integer reasonId) {
        this.reasonId = reasonId;
    }

    public RequestReason getReason() {
        return reason;
    }

    public void setReason(RequestReason reason) {
        this.reason = reason;
    }

    public Keyholder getOh() {
        return oh;
    }

    public void setOh(Keyholder oh) {
        this.oh = oh;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public Endpoint getEp() {
        return ep;
    }

    public void setEp(Endpoint ep) {
        this.ep = ep;
    }

    public List<Endpoint> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }
}
