package com.elranix.glam.services;

import com.elranix.glam.dbo.GlamAccessObjectKey;

/**
 * Decides whether a key counts as still in communication, in which case the sites it holds stay in
 * use until their allowed time runs out instead of being checked at once.
 */
public interface IKeyCommunicationService {

    /**
     * Called with a key loaded from the database; its fields are read directly.
     */
    boolean keyHasActiveCommunication(GlamAccessObjectKey key);
}
