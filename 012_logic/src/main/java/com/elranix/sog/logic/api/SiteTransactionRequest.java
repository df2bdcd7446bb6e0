/*
 * Adds request data to a site transaction: ids of the supervisor, route and ao next to the objects
 * they name, declined flags, who acknowledged it, whether it is approvable, and a reason. The
 * reasonId and reason accessors override those of SiteTransaction and work on the fields declared
 * here, so calls through a SiteTransaction reference read and write these values.
 */
package com.elranix.sog.logic.api;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.Keyholder;
import com.elranix.glam.mobile.api.Route;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SiteTransactionRequest")
public class SiteTransactionRequest extends SiteTransaction{

    @XmlElement(name = "requestId") private Integer requestId;
    /**
     * Each id string sits beside the object it names (supervisorId with supervisor, routeId with
     * route, aoId with ao); setting one never fills or checks the other.
     */
    @XmlElement(name = "supervisorId") private String supervisorId;
    @XmlElement(name = "routeId") private String routeId;
    @XmlElement(name = "aoId") private String aoId;
    /**
     * isDeclined and isEpDeclined are separate Boolean flags, each null until set, and no accessor
     * combines them.
     */
    @XmlElement(name = "isDeclined") private Boolean isDeclined;
    @XmlElement(name = "supervisor") private Keyholder supervisor;
    @XmlElement(name = "route") private Route route;
    @XmlElement(name = "ao") private Key ao;
    @XmlElement(name = "isEpDeclined") private Boolean isEpDeclined;
    @XmlElement(name = "ackById") private String ackById;
    /**
     * Acknowledgement is kept only as an id and a full-name string, with no Keyholder object, so
     * the name is whatever text was stored.
     */
    @XmlElement(name = "ackByFullName") private String ackByFullName;
    /**
     * Null when not supplied, so callers should not unbox it directly.
     */
    @XmlElement(name = "approvable") private Boolean approvable;
    @XmlElement(name = "reasonId") private Integer reasonId;
    @XmlElement(name = "reason") private RequestReason reason;

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public String getSupervisorId() {
        return supervisorId;
    }

    public void setSupervisorId(String supervisorId) {
        this.supervisorId = supervisorId;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getAoId() {
        return aoId;
    }

    public void setAoId(String aoId) {
        this.aoId = aoId;
    }

    public Boolean getIsDeclined() {
        return isDeclined;
    }

    public void setIsDeclined(Boolean isDeclined) {
        this.isDeclined = isDeclined;
    }

    public Keyholder getSupervisor() {
        return supervisor;
    }

    public void setSupervisor(Keyholder supervisor) {
        this.supervisor = supervisor;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Key getAo() {
        return ao;
    }

    public void setAo(Key ao) {
        this.ao = ao;
    }

    public Boolean getIsEpDeclined() {
        return isEpDeclined;
    }

    public void setIsEpDeclined(Boolean isEpDeclined) {
        this.isEpDeclined = isEpDeclined;
    }

    public String getAckById() {
        return ackById;
    }

    public void setAckById(String ackById) {
        this.ackById = ackById;
    }

    public String getAckByFullName() {
        return ackByFullName;
    }

    public void setAckByFullName(String ackByFullName) {
        this.ackByFullName = ackByFullName;
    }

    public Boolean getApprovable() {
        return approvable;
    }

    public void setApprovable(Boolean approvable) {
        this.approvable = approvable;
    }

    /**
     * Overrides the SiteTransaction getter to read the field declared in this class.
     */
    @Override
    public Integer getReasonId() {
        return reasonId;
    }

    @Override
    public void setReasonId(Integer reasonId) {
        this.reasonId = reasonId;
    }

    @Override
    public RequestReason getReason() {
        return reason;
    }

    /**
     * Stores the reason object only and does not take reasonId from it, so both setters are needed
     * to keep them in step.
     */
    @Override
    public void setReason(RequestReason reason) {
        this.reason = reason;
    }
}
