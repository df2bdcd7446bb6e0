package com.elranix.sog.srm;

import com.elranix.glam.api.daemon.DLock;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Sends the new details of a shared lock to a stakeholder it is shared with.
 */
public class SrmActionLockDetailsUpdated extends SrmAction {

    private static final long serialVersionUID = 1L;

    private DLock lock;

    public void setLock(DLock lock) {
        this.lock = lock;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // Retried until the stakeholder accepts, since nothing is rolled back.
        return stakeholder(session).lockDetailsUpdated(lock);
    }
}
