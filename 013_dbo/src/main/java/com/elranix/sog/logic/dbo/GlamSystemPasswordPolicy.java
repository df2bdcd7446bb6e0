/*
 * JPA entity for rows of glam_system_password_policy, holding per-class character minimums, length
 * bounds, status, a validated flag, a change-password setting and audit columns. Policies link to
 * one another through created_policy_id: createdPolicy is the owning side and the collection is
 * its inverse. defaultPolicy builds an unsaved instance with fixed rule values. clone copies only
 * the rule values into a new object with no id, status, audit data or links. Equality and hashing
 * rest solely on the database-generated id.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.sog.logic.api.Policy;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 *
 * JsonIgnore annotation used for removing infinite nesting when serialising
 * object to JSON.
 *
 */
@Entity
@Table(name = "glam_system_password_policy")
@XmlRootElement
@NamedQueries({
    // Returns every policy row, with no filter or ordering.
    @NamedQuery(name = "GlamSystemPasswordPolicy.findAll", query = "SELECT g FROM GlamSystemPasswordPolicy g")})
public class GlamSystemPasswordPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    // The database identity column assigns the id, so it stays null until the entity is persisted
    // and flushed. equals and hashCode both read it.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "policy_id")
    private Integer policyId;

    @Column(name = "policy_count_digits")
    private Integer policyCountDigits;

    @Column(name = "policy_count_non_alpha")
    private Integer policyCountNonAlpha;

    @Column(name = "policy_count_uppercase")
    private Integer policyCountUppercase;

    @Column(name = "policy_count_lowercase")
    private Integer policyCountLowercase;

    @Column(name = "policy_length_min")
    private Integer policyLengthMin;

    @Column(name = "policy_length_max")
    private Integer policyLengthMax;

    @Column(name = "policy_validated")
    private Boolean policyValidated;

    // Stored as the enum constant's name, so renaming a constant in Policy.ePolicyStatus leaves
    // existing rows unreadable.
    @Column(name = "policy_status")
    @Enumerated(EnumType.STRING)
    private Policy.ePolicyStatus policyStatus;

    @Column(name = "policy_change_password")
    private Integer policyChangePassword;

    // JPA never writes this column on insert or update; setLastChangedOn changes only the
    // in-memory object, and the row's own value is what gets read back.
    @Column(name = "last_changed_on", insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastChangedOn;

    @Column(name = "last_changed_by")
    private String lastChangedBy;

    // Inverse side of createdPolicy: JPA does not write changes made through this collection, so a
    // link is stored by calling setCreatedPolicy on the child.
    @OneToMany(mappedBy = "createdPolicy")
    private Collection<GlamSystemPasswordPolicy> glamSystemPasswordPolicyCollection;

    // Owning side of the self-reference; a null value leaves created_policy_id empty.
    @JoinColumn(name = "created_policy_id", referencedColumnName = "policy_id")
    @ManyToOne
    private GlamSystemPasswordPolicy createdPolicy;

    public GlamSystemPasswordPolicy() {
    }

    // Sets only the id; every other field stays null.
    public GlamSystemPasswordPolicy(Integer policyId) {
        this.policyId = policyId;
    }

    public Integer getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Integer policyId) {
        this.policyId = policyId;
    }

    public Integer getPolicyCountDigits() {
        return policyCountDigits;
    }

    public void setPolicyCountDigits(Integer policyCountDigits) {
        this.policyCountDigits = policyCountDigits;
    }

    public Integer getPolicyCountNonAlpha() {
        return policyCountNonAlpha;
    }

    public void setPolicyCountNonAlpha(Integer policyCountNonAlpha) {
        this.policyCountNonAlpha = policyCountNonAlpha;
    }

    public Integer getPolicyCountUppercase() {
        return policyCountUppercase;
    }

    public void setPolicyCountUppercase(Integer policyCountUppercase) {
        this.policyCountUppercase = policyCountUppercase;
    }

    public Integer getPolicyCountLowercase() {
        return policyCountLowercase;
    }

    public void setPolicyCountLowercase(Integer policyCountLowercase) {
        this.policyCountLowercase = policyCountLowercase;
    }

    public Integer getPolicyLengthMin() {
        return policyLengthMin;
    }

    public void setPolicyLengthMin(Integer policyLengthMin) {
        this.policyLengthMin = policyLengthMin;
    }

    public Integer getPolicyLengthMax() {
        return policyLengthMax;
    }

    public void setPolicyLengthMax(Integer policyLengthMax) {
        this.policyLengthMax = policyLengthMax;
    }

    public Boolean getPolicyValidated() {
        return policyValidated;
    }

    public void setPolicyValidated(Boolean policyValidated) {
        this.policyValidated = policyValidated;
    }

    public Policy.ePolicyStatus getPolicyStatus() {
        return policyStatus;
    }

    public void setPolicyStatus(Policy.ePolicyStatus policyStatus) {
        this.policyStatus = policyStatus;
    }

    public Integer getPolicyChangePassword() {
        return policyChangePassword;
    }

    public void setPolicyChangePassword(Integer policyChangePassword) {
        this.policyChangePassword = policyChangePassword;
    }

    public Date getLastChangedOn() {
        return lastChangedOn;
    }

    public void setLastChangedOn(Date lastChangedOn) {
        this.lastChangedOn = lastChangedOn;
    }

    public String getLastChangedBy() {
        return lastChangedBy;
    }

    public void setLastChangedBy(String lastChangedBy) {
        this.lastChangedBy = lastChangedBy;
    }

    /**
     * Get a default policy for the system.
     */
    public static GlamSystemPasswordPolicy defaultPolicy() {
        GlamSystemPasswordPolicy defaultPolicy = new GlamSystemPasswordPolicy();
        // Fixed defaults: at least one digit, one lowercase, one non-alphabetic and one uppercase
        // character, and a length of 4 to 64. The change-password value -1 is stored as given. Id,
        // status, validated flag and audit fields stay null, so the result is unsaved.
        defaultPolicy.setPolicyChangePassword(-1);
        defaultPolicy.setPolicyCountDigits(1);
        defaultPolicy.setPolicyCountLowercase(1);
        defaultPolicy.setPolicyCountNonAlpha(1);
        defaultPolicy.setPolicyCountUppercase(1);
        defaultPolicy.setPolicyLengthMax(64);
        defaultPolicy.setPolicyLengthMin(4);

        return defaultPolicy;
    }

    /**
     * Copy the policy's count, length and change-password attributes into a new policy.
     */
    @Override
    public GlamSystemPasswordPolicy clone() {
        // Builds a fresh instance instead of calling Object.clone, so no
        // CloneNotSupportedException can arise even though the class does not implement Cloneable.
        GlamSystemPasswordPolicy clone = new GlamSystemPasswordPolicy();
        clone.setPolicyChangePassword(getPolicyChangePassword());
        clone.setPolicyCountDigits(getPolicyCountDigits());
        clone.setPolicyCountLowercase(getPolicyCountLowercase());
        clone.setPolicyCountNonAlpha(getPolicyCountNonAlpha());
        clone.setPolicyCountUppercase(getPolicyCountUppercase());
        clone.setPolicyLengthMax(getPolicyLengthMax());
        clone.setPolicyLengthMin(getPolicyLengthMin());
        return clone;
    }

    // The parent is still serialized through getCreatedPolicy, so a policy's JSON or XML includes
    // its parent but never its children.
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

    public void setCreatedPolicy(GlamSystemPasswordPolicy createdPolicy) {
        this.createdPolicy = createdPolicy;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Only the id feeds the hash, so an unsaved policy hashes to 0 and its hash changes once
        // an id is assigned. An instance placed in a hash-based collection before persisting will
        // not be found there afterwards.
        hash += (policyId != null ? policyId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Equality is by id only, so two unsaved policies (null ids) compare equal
        if (!(object instanceof GlamSystemPasswordPolicy)) {
            return false;
        }
        GlamSystemPasswordPolicy other = (GlamSystemPasswordPolicy) object;
        // Trace: ids 5 and 5 give equal; 5 and null give not equal because 5.equals(null) is
        // false; null and 7 give not equal through the first test. Other fields are never
        // compared.
        if ((this.policyId == null && other.policyId != null) || (this.policyId != null && !this.policyId.equals(other.policyId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the id, so two unsaved policies print identically as policyId=null.
        return "com.elranix.sog.logic.dbo.GlamSystemPasswordPolicy[ policyId=" + policyId + " ]";
    }

}
