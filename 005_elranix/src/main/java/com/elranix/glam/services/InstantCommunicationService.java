package com.elranix.glam.services;

import com.elranix.glam.dbo.GlamAccessObjectKey;

/**
 * Used when a key reports that it has left: the key never counts as in communication, so the sites
 * it holds are checked straight away.
 */
public class InstantCommunicationService implements IKeyCommunicationService {

    /**
     * Never looks at the key, so a null key is accepted.
     */
    @Override
    public boolean keyHasActiveCommunication(GlamAccessObjectKey key) {
        // Returning false means the allowed-time wait is skipped for every key.
        return false;
    }
}
