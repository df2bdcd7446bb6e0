package com.elranix.sog.srm;

import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Removes a shared lock from a stakeholder. When the action names the stakeholder (a share that is
 * pending removal on our side), the share is deleted on our server once the stakeholder removed
 * the lock.
 */
public class SrmActionDeleteLock extends SrmAction {

    private static final long serialVersionUID = 1L;

    private DLock lock;
    private String shId;

    public void setLock(DLock lock) {
        this.lock = lock;
    }

    public void setShId(String shId) {
        this.shId = shId;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // Our server is told only after the stakeholder has removed the lock.
        if (!stakeholder(session).deleteShareLock(lock.getLockId())) {
            return false;
        }
        // Without a stakeholder id there is no pending share to delete on our side, so success at
        // the stakeholder is enough.
        if (shId == null) {
            return true;
        }
        final SrmLockOperation op = new SrmLockOperation();
        op.setLockId(lock.getLockId());
        op.setStakeholderId(shId);
        // A failure here makes execute return false, so the next retry repeats the deletion at the
        // stakeholder.
        return onOwnServer(new OwnServerCall() {
            @Override
            public boolean call(ClientSrmService server) throws IOException {
                return server.confirmDeleteShareLock(op);
            }
        });
    }
}
