package com.elranix.glam.domain;

/**
 * Paging and ordering of a list request: rows from offset, at most limit of them, ordered on the
 * orderOn column in the orderBy direction (ASC or DESC).
 */
public class Pagination {

    /**
     * Fields are final and set only through build; an instance never changes.
     */
    private final int offset;
    private final int limit;
    private final String orderOn;
    private final String orderBy;

    private Pagination(int offset, int limit, String orderOn, String orderBy) {
        this.offset = offset;
        this.limit = limit;
        this.orderOn = orderOn;
        this.orderBy = orderBy;
    }

    public static Pagination build(int offset, int limit, String orderOn, String orderBy) {
        return new Pagination(offset, limit, orderOn, orderBy);
    }

    /**
     * The getters box the int fields, so they never return null.
     */
    public Integer getOffset() {
        return offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getOrderOn() {
        return orderOn;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
