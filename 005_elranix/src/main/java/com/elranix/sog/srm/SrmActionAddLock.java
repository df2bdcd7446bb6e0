package com.elranix.sog.srm;

import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Shares one of our locks with a stakeholder. Once the stakeholder has added it, the share is
 * confirmed on our server; if the stakeholder cannot be reached within the retries, the share is
 * removed on our server again.
 */
public class SrmActionAddLock extends SrmAction {

    private static final long serialVersionUID = 1L;

    private DLock lock;
    private String shId;

    public SrmActionAddLock() {
        // After three failed attempts, rollback removes the share on our server.
        retryCount = 3;
    }

    public void setLock(DLock lock) {
        this.lock = lock;
    }

    public void setShId(String shId) {
        this.shId = shId;
    }

    /**
     * Built anew for each server call from the lock id and the stakeholder id.
     */
    private SrmLockOperation operation() {
        SrmLockOperation op = new SrmLockOperation();
        op.setLockId(lock.getLockId());
        op.setStakeholderId(shId);
        return op;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // Our server confirms the share only after the stakeholder has added the lock. A false
        // here keeps the log for the next retry.
        if (!stakeholder(session).addShareLock(lock)) {
            return false;
        }
        // If confirming fails, execute returns false, and the next retry asks the stakeholder to
        // add the lock again.
        return onOwnServer(new OwnServerCall() {
            @Override
            public boolean call(ClientSrmService server) throws IOException {
                return server.confirmLockShare(operation());
            }
        });
    }

    @Override
    public boolean rollback(GlamSession session) throws IOException {
        return onOwnServer(new OwnServerCall() {
            @Override
            public boolean call(ClientSrmService server) throws IOException {
                return server.failedLockShare(operation());
            }
        });
    }
}
