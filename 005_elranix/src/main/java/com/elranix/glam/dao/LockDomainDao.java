/*
 * Data access for GlamAccessPoint that adds nothing to the inherited Dao.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.krest.dao.Dao;

public class LockDomainDao extends Dao<GlamAccessPoint>{
    public LockDomainDao() {
    }
}
