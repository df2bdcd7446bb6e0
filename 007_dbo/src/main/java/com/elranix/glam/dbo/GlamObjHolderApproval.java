/*
 * Maps a row of glam_objholder_approval that links an object holder's user id to an approver's
 * user id, together with a timestamp. Both user ids are plain string columns rather than entity
 * relations, so nothing in this mapping checks that either user exists. Equality and hashing use
 * only the generated approval id.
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
import javax.xml.bind.annotation.XmlRootElement;

/**
 * maps an obj-holder to approver-obj-holder
 */
@Entity
@Table(name = "glam_objholder_approval")
@XmlRootElement
public class GlamObjHolderApproval implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY-generated primitive int, so unsaved instances hold 0 and compare equal to each
     * other.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "oh_approval_id")
    private int ohApprovalId;

    @Column(name = "oh_user_id")
    private String ohUserId;

    @Column(name = "oh_approver_user_id")
    private String ohApproverUserId;

    /**
     * creation date/time -> hibernate only
     */
    @Column (name = "oh_approved_on" ,insertable = true, updatable = false)
    @Temporal (TemporalType.TIMESTAMP)
    private Date ohApprovedOn;

    public int getOhApprovalId()
    {
        return ohApprovalId;
    }

    public void setOhApprovalId(int ohApprovalId)
    {
        this.ohApprovalId = ohApprovalId;
    }

    public String getOhUserId()
    {
        return ohUserId;
    }

    public void setOhUserId(String ohUserId)
    {
        this.ohUserId = ohUserId;
    }

    public String getOhApproverUserId()
    {
        return ohApproverUserId;
    }

    public void setOhApproverUserId(String ohApproverUserId)
    {
        this.ohApproverUserId = ohApproverUserId;
    }

    /**
     * The column is mapped with updatable=false, so a value changed after the first insert is not
     * written back when the row is updated.
     */
    public Date getOhApprovedOn()
    {
        return ohApprovedOn;
    }

    public void setOhApprovedOn(Date ohApprovedOn)
    {
        this.ohApprovedOn = ohApprovedOn;
    }

    /**
     * Adds the id to 61 times 7. For example, id 3 gives 61*7 + 3 = 430.
     */
    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 61 * hash + this.ohApprovalId;
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals a plain instance with the same id.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final GlamObjHolderApproval other = (GlamObjHolderApproval) obj;
        if (this.ohApprovalId != other.ohApprovalId)
        {
            return false;
        }
        return true;
    }


}
