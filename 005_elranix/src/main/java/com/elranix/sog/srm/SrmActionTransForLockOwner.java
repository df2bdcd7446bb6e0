package com.elranix.sog.srm;

import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Sends schedules made on a shared lock to the stakeholder that owns the lock (or that it is relayed to).
 */
public class SrmActionTransForLockOwner extends SrmAction {

    private static final long serialVersionUID = 1L;

    private SrmTransaction trans;

    public void setTrans(SrmTransaction trans) {
        this.trans = trans;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // Informs only: retryCount stays RETRY_FOREVER, so it is retried until the stakeholder
        // accepts.
        return stakeholder(session).ownerShareTransaction(trans);
    }
}
