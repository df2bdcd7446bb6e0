/*
 * DAO typed to GlamAccessPoint; all of its behaviour is inherited from Dao.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.krest.dao.Dao;

public class KeyholderDomainDao extends Dao<GlamAccessPoint> {

}
