package com.elranix.sog.srm;

import com.elranix.glam.api.Stakeholder;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Asks a stakeholder to delete its record of us, then completes the deletion of the stakeholder
 * (pending deletion) on our server. A stakeholder that no longer lets us in (401/403) cannot
 * delete us any more: when the retries are used up, the deletion is completed on our server
 * anyway.
 */
public class SrmActionDeleteStakeholder extends SrmAction {

    private static final long serialVersionUID = 1L;

    private Stakeholder stakeholder;

    public SrmActionDeleteStakeholder() {
        // After three failed attempts, rollback completes the deletion on our server anyway.
        retryCount = 3;
    }

    public void setStakeholder(Stakeholder stakeholder) {
        this.stakeholder = stakeholder;
    }

    private boolean confirmDeletion() throws IOException {
        return onOwnServer(new OwnServerCall() {
            @Override
            public boolean call(ClientSrmService server) throws IOException {
                return server.confirmDeleteStakeholder(stakeholder.getShId());
            }
        });
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // The stakeholder removes its record of us first; only then is the deletion completed on
        // our server.
        if (!stakeholder(session).deleteStakeholder()) {
            return false;
        }
        return confirmDeletion();
    }

    @Override
    public boolean rollback(GlamSession session) throws IOException {
        // This is the same call as the success path, so the stakeholder is dropped here even
        // though it never deleted us.
        return confirmDeletion();
    }
}
