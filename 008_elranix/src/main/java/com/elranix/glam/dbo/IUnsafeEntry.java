package com.elranix.glam.dbo;

import java.util.Date;

/**
 * An entry of the unsafe-lock monitor: a holder flagged at an access point (a lock left open, or
 * a key not docked), with the date it was flagged.
 */
public interface IUnsafeEntry {

    String getUserId();

    String getAccessPointId();

    GlamObjholder getKeyholder();

    GlamAccessPoint getAccessPoint();

    /**
     * The access object involved, or null when the entry is not about a particular key.
     */
    GlamAccessObject getAccessObject();

    Date getDateFlagged();
}
