package com.elranix.sog.srm;

import com.elranix.glam.api.srm.SrmLog;
import com.elranix.sog.client.session.GlamSession;

import java.io.IOException;

/**
 * Sends an event of a shared lock to a stakeholder it is shared with.
 */
public class SrmActionLogEvent extends SrmAction {

    private static final long serialVersionUID = 1L;

    private SrmLog log;

    public void setLog(SrmLog log) {
        this.log = log;
    }

    @Override
    public boolean execute(GlamSession session) throws IOException {
        // Informs only, so it is retried until the stakeholder accepts the event.
        return stakeholder(session).logEvent(log);
    }
}
