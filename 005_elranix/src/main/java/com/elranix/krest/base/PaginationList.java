package com.elranix.krest.base;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of a list: the rows in list, the offset and row count asked for, and the total number
 * of rows matching the query.
 */
@XmlRootElement
public class PaginationList<T> {

    /**
     * Without an accessor-type annotation JAXB maps public getter and setter pairs, so each
     * property needs both.
     */
    private List<T> list = new ArrayList<T>();
    private int queryOffset;
    private int queryRowCount;
    private int totRowCount;

    public PaginationList() {
    }

    /**
     * A page holding list, out of totRowCount rows, asked for with queryRowCount (the limit) and
     * queryOffset.
     */
    public PaginationList(List<T> list, int totRowCount, int queryRowCount, int queryOffset) {
        // The list is stored as given, not copied. Mind the int order: 25 matches, limit 10,
        // offset 20 gives (list of 5, 25, 10, 20); swapped ints still compile.
        this.list = list;
        this.totRowCount = totRowCount;
        this.queryRowCount = queryRowCount;
        this.queryOffset = queryOffset;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public int getQueryOffset() {
        return queryOffset;
    }

    public void setQueryOffset(int queryOffset) {
        this.queryOffset = queryOffset;
    }

    public int getQueryRowCount() {
        return queryRowCount;
    }

    public void setQueryRowCount(int queryRowCount) {
        this.queryRowCount = queryRowCount;
    }

    public int getTotRowCount() {
        return totRowCount;
    }

    public void setTotRowCount(int totRowCount) {
        this.totRowCount = totRowCount;
    }
}
