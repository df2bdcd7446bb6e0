package com.elranix.sog.srm;

import com.elranix.glam.api.srm.SrmKey;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Hands one of our keys over to a stakeholder. Once the stakeholder has taken it, the transfer is
 * completed on our server; if the stakeholder cannot be reached within the retries, the key is
 * taken back on our server.
 */
public class SrmActionTransferKey extends SrmAction {

    private static final long serialVersionUID = 1L;

    private SrmKey key;

    public SrmActionTransferKey() {
        // After three failed attempts, rollback takes the key back on our server.
        retryCount = 3;
    }

    public void setKey(SrmKey key) {
        this.key = key;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // The transfer is completed on our server only after the stakeholder has taken the key.
        if (!stakeholder(session).transferKey(key)) {
            return false;
        }
        // If completing it fails, execute returns false, and the next retry hands the key to the
        // stakeholder again.
        return onOwnServer(new OwnServerCall() {
            @Override
            public boolean call(ClientSrmService server) throws IOException {
                return server.transferKeySuccess(key.getKeyId());
            }
        });
    }

    @Override
    public boolean rollback(GlamSession session) throws IOException {
        return onOwnServer(new OwnServerCall() {
            @Override
            public boolean call(ClientSrmService server) throws IOException {
                return server.transferKeyRollback(key.getKeyId());
            }
        });
    }
}
