package com.elranix.sog.logic.bean;

/**
 * A row of the asset count queries of GlamSchema ("GlamSchema.assetCount" and
 * "GlamSchema.assetCountByType"): a schema and how many of the asked assets it holds. Filled by
 * alias, so the property names match the query aliases.
 */
public class SchemaAssetCount {

    private Integer schemaId;
    /**
     * Kept as Number so whatever numeric type the query returns for the count can be set. Read it
     * with intValue or longValue.
     */
    private Number assetCount;

    public Integer getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(Integer schemaId) {
        this.schemaId = schemaId;
    }

    public Number getAssetCount() {
        return assetCount;
    }

    public void setAssetCount(Number assetCount) {
        this.assetCount = assetCount;
    }
}
