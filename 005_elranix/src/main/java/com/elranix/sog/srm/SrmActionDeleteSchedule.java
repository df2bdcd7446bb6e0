/*
 * Passes one stored SrmTransaction to the stakeholder's deleteSchedule and returns its answer;
 * with retryCount left at RETRY_FOREVER, a refused call is retried until the stakeholder accepts
 * it.
 */
package com.elranix.sog.srm;

import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Deletes schedules on a shared lock at the stakeholder.
 */
public class SrmActionDeleteSchedule extends SrmAction {

    private static final long serialVersionUID = 1L;

    private SrmTransaction trans;

    public void setTrans(SrmTransaction trans) {
        this.trans = trans;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        return stakeholder(session).deleteSchedule(trans);
    }
}
