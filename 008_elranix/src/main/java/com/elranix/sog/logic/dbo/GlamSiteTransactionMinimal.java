/*
 * A lighter mapping of the same glam_site_transaction table that carries only the id, the start
 * and end values and the site as a point. Queries such as its findAll named query load
 * transactions without the request, reason and asset links. Equality and hashing use only the
 * string id.
 */
package com.elranix.sog.logic.dbo;

import com.elranix.glam.dbo.GlamPoint;

import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_site_transaction")
@XmlRootElement
@NamedQueries({
@NamedQuery(name = "GlamSiteTransactionMinimal.findAll", query = "SELECT g FROM GlamSiteTransactionMinimal g")})
public class GlamSiteTransactionMinimal {

    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @Column(name = "site_transaction_id")
    private String siteTransactionId;
    // Kept as plain integers, the same as in the full transaction entity.
    @Column(name = "transaction_date_start")
    private Integer transactionDateStart;
    @Column(name = "transaction_date_end")
    private Integer transactionDateEnd;

    // Joins site_point_id to the point's point_id column; optional = false marks the site as
    // required.
    @JoinColumn(name = "site_point_id", referencedColumnName = "point_id")
    @ManyToOne(optional = false)
    private GlamPoint glamSite;

    public String getSiteTransactionId() {
        return siteTransactionId;
    }

    public void setSiteTransactionId(String siteTransactionId) {
        this.siteTransactionId = siteTransactionId;
    }

    public Integer getTransactionDateStart() {
        return transactionDateStart;
    }

    public void setTransactionDateStart(Integer transactionDateStart) {
        this.transactionDateStart = transactionDateStart;
    }

    public Integer getTransactionDateEnd() {
        return transactionDateEnd;
    }

    public void setTransactionDateEnd(Integer transactionDateEnd) {
        this.transactionDateEnd = transactionDateEnd;
    }

    public GlamPoint getGlamSite() {
        return glamSite;
    }

    public void setGlamSite(GlamPoint glamSite) {
        this.glamSite = glamSite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GlamSiteTransactionMinimal that = (GlamSiteTransactionMinimal) o;
        // Dereferences this instance's id directly, so the id must be set before equals is called
        // on an instance.
        return siteTransactionId.equals(that.siteTransactionId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 31; any other id hashes to 31 plus the string's hash.
        return Objects.hash(siteTransactionId);
    }
}
