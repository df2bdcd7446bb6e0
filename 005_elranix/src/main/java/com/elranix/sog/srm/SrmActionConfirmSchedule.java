package com.elranix.sog.srm;

import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Approves or declines, at the stakeholder, schedules it made on a lock shared with it.
 */
public class SrmActionConfirmSchedule extends SrmAction {

    private static final long serialVersionUID = 1L;

    private SrmTransaction trans;

    public void setTrans(SrmTransaction trans) {
        this.trans = trans;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // Retried until the stakeholder accepts, because this action has no rollback.
        return stakeholder(session).confirmSchedule(trans);
    }
}
