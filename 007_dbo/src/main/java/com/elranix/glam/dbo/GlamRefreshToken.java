/*
 * Maps one row of glam_refresh_token, linking a token string to a user id with creation and expiry
 * times. No method here checks expiry; any comparison of expireOn with the current time happens
 * outside this class.
 */
package com.elranix.glam.dbo;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A single-use refresh token issued to a user, valid until its expiry time.
 */
@Entity
@Table(name = "glam_refresh_token")
public class GlamRefreshToken implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The database assigns the id on insert (IDENTITY), so it stays null on a new object until it
     * is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Long id;
    @Column(name = "refresh_token")
    private String refreshToken;
    /**
     * Held as a plain user id with no entity join, so loading a token loads no user.
     */
    @Column(name = "user_id")
    private String userId;
    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;
    @Column(name = "expire_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date expireOn;

    public GlamRefreshToken() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
