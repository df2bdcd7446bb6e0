/*
 * Entity over glam_system_password_policy that adds to GlamSystemPasswordPolicyBase a link from
 * each policy to the policy it was created from, plus the reverse list of policies created from
 * it. The link is stored in created_policy_id and points at another row's policy_id in the same
 * table.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

@Entity
@Table(name = "glam_system_password_policy")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "GlamSystemPasswordPolicy.findAll", query = "SELECT g FROM GlamSystemPasswordPolicy g")})
public class GlamSystemPasswordPolicy extends GlamSystemPasswordPolicyBase implements Serializable {


    // Inverse side of createdPolicy: filled from rows whose created_policy_id points here, and
    // never written itself.
    @OneToMany(mappedBy = "createdPolicy")
    private Collection<GlamSystemPasswordPolicy> glamSystemPasswordPolicyCollection;
    
    @JoinColumn(name = "created_policy_id", referencedColumnName = "policy_id")
    @ManyToOne
    private GlamSystemPasswordPolicy createdPolicy;
    
    
    // Left out of XML and JSON, so serializing a policy follows createdPolicy upward without
    // coming back down through this list.
    @XmlTransient
    @JsonIgnore
    public Collection<GlamSystemPasswordPolicy> getGlamSystemPasswordPolicyCollection() {
        return glamSystemPasswordPolicyCollection;
    }

    public void setGlamSystemPasswordPolicyCollection(Collection<GlamSystemPasswordPolicy> glamSystemPasswordPolicyCollection) {
        this.glamSystemPasswordPolicyCollection = glamSystemPasswordPolicyCollection;
    }

    public GlamSystemPasswordPolicy getCreatedPolicy() {
        return createdPolicy;
    }

    public void setCreatedPolicy(GlamSystemPasswordPolicy createdPolicyId) {
        this.createdPolicy = createdPolicyId;
    }   
    
    
}
