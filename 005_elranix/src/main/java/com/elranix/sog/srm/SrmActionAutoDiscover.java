package com.elranix.sog.srm;

import com.elranix.glam.api.Stakeholder;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Introduces us to a newly added stakeholder system: our id, unique id, URL and the credentials each side uses on the other.
 */
public class SrmActionAutoDiscover extends SrmAction {

    private static final long serialVersionUID = 1L;

    private Stakeholder stakeholder;

    public void setStakeholder(Stakeholder stakeholder) {
        this.stakeholder = stakeholder;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // This action only informs: retryCount stays RETRY_FOREVER, so it is retried until the
        // stakeholder accepts.
        return stakeholder(session).autoConfirmStakeholder(stakeholder);
    }
}
