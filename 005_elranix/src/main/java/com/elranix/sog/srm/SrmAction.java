package com.elranix.sog.srm;

import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.client.session.GlamSession.GlamSessionFactory;

import java.io.IOException;
import java.io.Serializable;

/**
 * A message for an SRM stakeholder system. The server stores each action Java-serialized in a
 * stakeholder notification log (SrmUtils.create); the srmd daemon reads the log back and calls
 * execute with a session opened on the stakeholder's URL, deleting the log when it returns true.
 * When the retries run out, rollback is called instead (with the same session) and the log is
 * deleted when it returns true.
 *
 * Follow-up calls to our own server (confirming or rolling back what was sent) use a session of
 * GlamSessionFactory, which srmd initializes with its own server's URL and credentials.
 */
public abstract class SrmAction implements Serializable {

    /**
     * Actions are stored Java-serialized in the notification log. Changing this number or a
     * subclass's fields can leave stored logs unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** Retry count meaning: retry until the stakeholder accepts the action. */
    public static final int RETRY_FOREVER = -1;

    /**
     * Number of failed attempts after which the action is rolled back; RETRY_FOREVER for actions
     * that only inform the stakeholder and have nothing to roll back.
     */
    protected int retryCount = RETRY_FOREVER;

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Sends the action to the stakeholder.
     *
     * @param session session on the stakeholder's system
     * @return true when the action was carried out
     */
    public abstract boolean execute(GlamSession session) throws IOException;

    /**
     * Undoes on our side what the action started, once the stakeholder could not be reached for
     * the allowed number of retries. Actions with nothing to undo just let the log go.
     *
     * @param session session on the stakeholder's system
     * @return true when the log may be deleted
     */
    public boolean rollback(GlamSession session) throws IOException {
        // By default there is nothing to undo, so the log is simply deleted.
        return true;
    }

    /**
     * Client on the stakeholder's system.
     */
    protected ClientSrmService stakeholder(GlamSession session) {
        // A new client for each call, bound to the session that was passed in; this method never
        // closes that session.
        return new ClientSrmService(session);
    }

    /**
     * Runs a call on our own server.
     */
    protected boolean onOwnServer(OwnServerCall call) throws IOException {
        // This session is separate from the stakeholder's; the finally block closes it even when
        // the call throws.
        GlamSession local = GlamSessionFactory.createSession();
        try {
            // A false or an exception from the call goes unchanged to the caller of execute or
            // rollback.
            return call.call(new ClientSrmService(local));
        } finally {
            local.close();
        }
    }

    /**
     * A call made on our own server.
     */
    protected interface OwnServerCall {
        boolean call(ClientSrmService server) throws IOException;
    }
}
