/*
 * Maps glam_failed_message, a message body kept as raw bytes together with the routing key it was
 * meant for. The database generates the id on insert. createdOn is filled with the construction
 * time and is written like any other column, so the stored time is when the object was built
 * unless a caller overrides it.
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
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A message that could not be published to the broker, kept with its routing key to be sent again
 * later, oldest first.
 */
@Entity
@Table(name = "glam_failed_message")
public class GlamFailedMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY, so the id is null before the insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id")
    private Integer id;
    @Column(name = "routing_key")
    private String routingKey;
    /**
     * Stored as a binary large object; the getter and setter hand over the array itself, not a
     * copy.
     */
    @Column(name = "message")
    @Lob
    private byte[] message;
    /**
     * Initialised to the time the object is constructed, including when JPA creates it to load a
     * row, after which the loaded value replaces it.
     */
    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn = new Date();

    public GlamFailedMessage() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public byte[] getMessage() {
        return message;
    }

    public void setMessage(byte[] message) {
        this.message = message;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

}
