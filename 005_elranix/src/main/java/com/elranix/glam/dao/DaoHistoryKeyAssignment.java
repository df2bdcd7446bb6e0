/*
 * Turns a live key assignment into a history row. One mapper copies every assignment field onto a
 * new history object, and three helpers call it, tag the copy with an action label and restamp its
 * change time with the current time. Nothing here saves the result: callers get back an unsaved
 * history object that they must persist themselves.
 */
package com.elranix.glam.dao;

import com.elranix.krest.dao.DaoNumericLong;
import com.elranix.sog.logic.dbo.GlamHisKeyAssignment;
import com.elranix.sog.logic.dbo.GlamKeyAssignment;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class DaoHistoryKeyAssignment extends DaoNumericLong<GlamHisKeyAssignment> {

    private static final Logger     logger      = Logger.getLogger(DaoHistoryTransaction.class);
    /**
     * Action labels written into the history row's action field; each helper below uses exactly
     * one of them.
     */
    public final static String ADDED = "ADDED";
    public final static String UPDATED = "UPDATED";
    public final static String DELETED = "DELETED";
    
    /**
     * Method to map GlamKeyAssignment to hibernate table
     * @param keyAss GlamKeyAssignment
     * @return GlamHisKeyAssignment
     */
    public GlamHisKeyAssignment fromKeyAssignment(GlamKeyAssignment keyAss){
        GlamHisKeyAssignment hisKeyAss = new GlamHisKeyAssignment();
        hisKeyAss.setGkaId(keyAss.getGkaId());
        hisKeyAss.setGkaKeyId(keyAss.getGkaKeyId());
        hisKeyAss.setGkaKeyholderId(keyAss.getGkaKeyholderId());
        hisKeyAss.setGkaState(keyAss.getGkaState());
        hisKeyAss.setGkaAction(keyAss.getGkaAction());
        hisKeyAss.setGkaRequestedBy(keyAss.getGkaRequestedBy());
        hisKeyAss.setGkaRequestedOn(keyAss.getGkaRequestedOn());
        hisKeyAss.setGkaHandledBy(keyAss.getGkaHandledBy());
        hisKeyAss.setGkaHandledOn(keyAss.getGkaHandledOn());
        hisKeyAss.setReasonId(keyAss.getReasonId());
        hisKeyAss.setReasonComment(keyAss.getReasonComment());
        // The copied change time survives only when this mapper is called directly; added, updated
        // and deleted overwrite it with the current time.
        hisKeyAss.setLastChangedOn(keyAss.getLastChangedOn());
        hisKeyAss.setAcknowledgedOn(keyAss.getAcknowledgedOn());
        return hisKeyAss;
    }
    
    /**
     * Added action
     * @param keyAss
     * @return 
     */
    public GlamHisKeyAssignment added(GlamKeyAssignment keyAss ) {
        GlamHisKeyAssignment hisTrans = fromKeyAssignment(keyAss);
        hisTrans.setHisAction( ADDED);
        // Overwrites the change time copied from the assignment, so the history row records when
        // the change was logged rather than when the assignment last changed.
        hisTrans.setLastChangedOn(Calendar.getInstance().getTime());
        return hisTrans;
    }
    
    /**
     * Update action
     * @param transaction
     * @return 
     */
    public GlamHisKeyAssignment updated(GlamKeyAssignment transaction ) {
        GlamHisKeyAssignment hisTrans = fromKeyAssignment(transaction);
        hisTrans.setHisAction( UPDATED);
        hisTrans.setLastChangedOn(Calendar.getInstance().getTime());
        return hisTrans;
    }
    
    /**
     * Deleted action
     * @param transaction
     * @return 
     */
    public GlamHisKeyAssignment deleted(GlamKeyAssignment transaction ) {
        GlamHisKeyAssignment hisTrans = fromKeyAssignment(transaction);
        // Same flow as added and updated; only the label differs.
        hisTrans.setHisAction( DELETED);
        hisTrans.setLastChangedOn(Calendar.getInstance().getTime());
        return hisTrans;
    }
    
}
