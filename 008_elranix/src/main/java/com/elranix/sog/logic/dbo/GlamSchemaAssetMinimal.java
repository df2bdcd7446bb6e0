package com.elranix.sog.logic.dbo;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Read-only view of a schema asset: its id and name. The id is mapped as GlamSchemaAsset maps it
 * (database generated), so the table is the same whichever of the two mappings creates it.
 */
@Entity
@Table(name = "glam_schema_asset")
public class GlamSchemaAssetMinimal implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "asset_id")
    private Integer assetId;
    @Column(name = "schas_name")
    private String schasName;

    /**
     * No setters, so an instance keeps the values loaded from its row.
     */
    public GlamSchemaAssetMinimal() {
    }

    public Integer getAssetId() {
        return assetId;
    }

    public String getSchasName() {
        return schasName;
    }
}
