package com.elranix.glam.services;

import com.elranix.glam.dbo.GlamAccessObjectKey;

import org.springframework.stereotype.Service;

/**
 * A key is in active communication when it last communicated with the server (key_last_communication,
 * epoch seconds) within the past ACTIVE_COMMUNICATION_SECONDS. A key that never communicated is not.
 */
@Service
public class KeyCommunicationService implements IKeyCommunicationService {

    /**
     * 5 * 60 = 300 seconds, which is five minutes.
     */
    static final int ACTIVE_COMMUNICATION_SECONDS = 5 * 60;

    @Override
    public boolean keyHasActiveCommunication(GlamAccessObjectKey key) {
        Integer lastCommunication = key.getLastCommunication();
        if (lastCommunication == null) {
            return false;
        }
        // Epoch seconds, the same unit as key_last_communication.
        int now = (int) (System.currentTimeMillis() / 1000);
        // The bound is inclusive. With a last communication at 1000, the key is active up to now =
        // 1300 and not at 1301.
        return now - lastCommunication <= ACTIVE_COMMUNICATION_SECONDS;
    }
}
