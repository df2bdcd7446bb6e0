package com.elranix.sog.srm;

import com.elranix.glam.api.daemon.DLock;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Tells a stakeholder a shared lock was replaced (new serial and RF id).
 */
public class SrmActionReplaceLock extends SrmAction {

    private static final long serialVersionUID = 1L;

    private DLock lock;

    public void setLock(DLock lock) {
        this.lock = lock;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // Retried until the stakeholder accepts, since nothing is rolled back.
        return stakeholder(session).replaceLock(lock);
    }
}
