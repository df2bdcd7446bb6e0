/*
 * Declares the JPA entity for the glam_actionable table, with its columns and behaviour inherited
 * from GlamActionableBase, plus a set of named JPQL lookups. The class adds no members of its own,
 * so every mapped property comes from the base class.
 */
package com.elranix.glam.dbo;

import com.elranix.krest.manager.dbo.IPrimaryKey;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The table named here holds the rows for the inherited mappings, and the XML root annotation lets
 * JAXB marshal an instance on its own.
 */
@Entity
@Table(name = "glam_actionable")
@XmlRootElement

@NamedQueries(
        {
            // findAll has no filter; every other query selects the rows whose single property
            // equals the bound parameter of the same name. For example, findByActionState with
            // actionState bound to 2 returns only rows whose actionState is 2. Renaming an
            // inherited property breaks the query that names it.
            @NamedQuery(name = "GlamActionable.findAll", query = "SELECT g FROM GlamActionable g")
            ,
             @NamedQuery(name = "GlamActionable.findByActionId", query = "SELECT g FROM GlamActionable g WHERE g.actionId = :actionId")
            ,
             @NamedQuery(name = "GlamActionable.findByActionType", query = "SELECT g FROM GlamActionable g WHERE g.actionType = :actionType")
            ,
             @NamedQuery(name = "GlamActionable.findByAccessObjectId", query = "SELECT g FROM GlamActionable g WHERE g.accessObjectId = :accessObjectId")
            ,
             @NamedQuery(name = "GlamActionable.findByAccessPointId", query = "SELECT g FROM GlamActionable g WHERE g.accessPointId = :accessPointId")
            ,
             @NamedQuery(name = "GlamActionable.findByUsrId", query = "SELECT g FROM GlamActionable g WHERE g.usrId = :usrId")
            ,
             @NamedQuery(name = "GlamActionable.findByActionState", query = "SELECT g FROM GlamActionable g WHERE g.actionState = :actionState")
            ,
             @NamedQuery(name = "GlamActionable.findByChangedBy", query = "SELECT g FROM GlamActionable g WHERE g.changedBy = :changedBy")
            ,
             @NamedQuery(name = "GlamActionable.findByChangedOn", query = "SELECT g FROM GlamActionable g WHERE g.changedOn = :changedOn")
            ,
             @NamedQuery(name = "GlamActionable.findByStakeholderId", query = "SELECT g FROM GlamActionable g WHERE g.stakeholderId = :stakeholderId")
            ,
             @NamedQuery(name = "GlamActionable.findByTransactionId", query = "SELECT g FROM GlamActionable g WHERE g.transactionId = :transactionId")
        })
public class GlamActionable extends GlamActionableBase implements IPrimaryKey, Serializable {

   
   
    
}
