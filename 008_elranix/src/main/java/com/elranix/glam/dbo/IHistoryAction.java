package com.elranix.glam.dbo;

/**
 * A history row that records the action (for example ADDED, UPDATED, DELETED) that produced it.
 */
public interface IHistoryAction {

    /**
     * The action as stored text; this interface does not restrict its values.
     */
    String getHisAction();

    void setHisAction(String hisAction);
}
