package com.elranix.sog.srm;

import com.elranix.glam.api.Stakeholder;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Answers the system that discovered us with our unique id, which confirms the stakeholder on both sides.
 */
public class SrmActionConfirm extends SrmAction {

    private static final long serialVersionUID = 1L;

    private Stakeholder stakeholder;

    public void setStakeholder(Stakeholder stakeholder) {
        this.stakeholder = stakeholder;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // There is no rollback here; it is retried until the stakeholder accepts.
        return stakeholder(session).confirmStakeholder(stakeholder);
    }
}
