/*
 * JPA entity for one row of glam_schema_obstructable: a named item with an Integer type code and
 * Float width, height, x and y columns, tied to exactly one GlamSchema through the schema_id
 * foreign key. The database generates the row's id on insert. Equality and hashing use only that
 * id, so two instances stand for the same row when their ids match, whatever their other fields
 * hold.
 */
package com.elranix.sog.logic.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "glam_schema_obstructable")
@XmlRootElement
@NamedQueries({
        // findAll has no WHERE clause, so it returns every obstructable of every schema.
        @NamedQuery(name = "GlamSchemaObstructable.findAll", query = "SELECT g FROM GlamSchemaObstructable g")})
public class GlamSchemaObstructable implements Serializable {
    private static final long serialVersionUID = 1L;
    // With IDENTITY generation the id stays null on a new instance until the provider inserts the
    // row and reads back the database-assigned key.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "obstructable_id")
    private Integer obstructableId;
    @Column(name = "obstructable_name")
    private String obstructableName;
    // The type is a bare Integer; this class maps it to no constants and checks no range.
    @Column(name = "obstructable_type")
    private Integer obstructableType;
    @Column(name = "obstructable_width")
    private Float obstructableWidth;
    @Column(name = "obstructable_height")
    private Float obstructableHeight;
    @Column(name = "obstructable_x")
    private Float obstructableX;
    @Column(name = "obstructable_y")
    private Float obstructableY;
    // optional=false makes the relation required, so a persisted obstructable must have a schema
    // set; schema_id is the foreign key column in this table.
    @JoinColumn(name = "schema_id", referencedColumnName = "schema_id")
    @ManyToOne(optional = false)
    private GlamSchema schema;

    public GlamSchemaObstructable() {
    }

    // Builds an instance carrying only the key, with every other field null.
    public GlamSchemaObstructable(Integer obstructableId) {
        this.obstructableId = obstructableId;
    }

    public Integer getObstructableId() {
        return obstructableId;
    }

    public void setObstructableId(Integer obstructableId) {
        this.obstructableId = obstructableId;
    }

    public String getObstructableName() {
        return obstructableName;
    }

    public void setObstructableName(String obstructableName) {
        this.obstructableName = obstructableName;
    }

    public Integer getObstructableType() {
        return obstructableType;
    }

    public void setObstructableType(Integer obstructableType) {
        this.obstructableType = obstructableType;
    }

    public Float getObstructableWidth() {
        return obstructableWidth;
    }

    public void setObstructableWidth(Float obstructableWidth) {
        this.obstructableWidth = obstructableWidth;
    }

    public Float getObstructableHeight() {
        return obstructableHeight;
    }

    public void setObstructableHeight(Float obstructableHeight) {
        this.obstructableHeight = obstructableHeight;
    }

    public Float getObstructableX() {
        return obstructableX;
    }

    public void setObstructableX(Float obstructableX) {
        this.obstructableX = obstructableX;
    }

    public Float getObstructableY() {
        return obstructableY;
    }

    public void setObstructableY(Float obstructableY) {
        this.obstructableY = obstructableY;
    }

    public GlamSchema getSchema() {
        return schema;
    }

    public void setSchema(GlamSchema schema) {
        this.schema = schema;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode is the value itself, so id 7 gives 7 and a null id gives 0, which stays
        // consistent with equals comparing ids only.
        int hash = 0;
        hash += (obstructableId != null ? obstructableId.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof GlamSchemaObstructable)) {
            return false;
        }
        GlamSchemaObstructable other = (GlamSchemaObstructable) object;
        // Trace: ids 5 and 5 pass this test and are equal; ids 5 and 6 fail the second clause;
        // this id null and other id 6 fail the first clause.
        if ((this.obstructableId == null && other.obstructableId != null) || (this.obstructableId != null && !this.obstructableId.equals(other.obstructableId))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the fully qualified class name and the id, so it touches no relation.
        return "com.elranix.sog.logic.dbo.GlamSchemaObstructable[ obstructableId=" + obstructableId + " ]";
    }
}
