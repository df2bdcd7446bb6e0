/*
 * Data access for GlamAccessPoint records using only the operations inherited from the generic
 * Dao.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.krest.dao.Dao;

public class AccessPointDao extends Dao<GlamAccessPoint> {
}
