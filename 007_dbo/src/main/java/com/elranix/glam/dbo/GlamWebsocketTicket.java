/*
 * JPA entity for glam_websocket_ticket, keyed by the ticket string and holding the owner's user id
 * along with creation and expiry timestamps. The entity itself enforces neither the expiry nor
 * single use; it only stores the times.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A single-use ticket that lets a user open a websocket, valid until its expiry time. The
 * ticket text is the key.
 */
@Entity
@Table(name = "glam_websocket_ticket")
public class GlamWebsocketTicket implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key is not generated, so the caller must set it before persisting. Persisting a second
     * ticket with the same string clashes on the primary key.
     */
    @Id
    @Basic(optional = false)
    @Column(name = "refresh_token")
    private String refreshToken;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;
    /**
     * Expiry date and time, mapped as a timestamp; null if never set.
     */
    @Column(name = "expire_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireOn;

    public GlamWebsocketTicket() {
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(Date expireOn) {
        this.expireOn = expireOn;
    }

}
