package com.elranix.sog.srm;

import com.elranix.glam.api.daemon.DLock;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Hands one of our locks over to a stakeholder. If the stakeholder cannot be reached within the
 * retries, the lock is taken back on our server.
 */
public class SrmActionTransferLock extends SrmAction {

    private static final long serialVersionUID = 1L;

    private DLock lock;

    public SrmActionTransferLock() {
        // After three failed attempts, rollback takes the lock back on our server.
        retryCount = 3;
    }

    public void setLock(DLock lock) {
        this.lock = lock;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // Unlike the key transfer, nothing is confirmed on our server once the stakeholder
        // accepts.
        return stakeholder(session).transferLock(lock);
    }

    @Override
    public boolean rollback(GlamSession session) throws IOException {
        return onOwnServer(new OwnServerCall() {
            @Override
            public boolean call(ClientSrmService server) throws IOException {
                return server.transferLockRollback(lock.getLockId());
            }
        });
    }
}
