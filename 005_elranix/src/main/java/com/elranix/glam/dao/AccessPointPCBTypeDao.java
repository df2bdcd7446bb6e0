/*
 * Ties the numeric-id DAO base to GlamAccessPointFamily entities.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessPointFamily;
import com.elranix.krest.dao.DaoNumericId;

public class AccessPointPCBTypeDao extends DaoNumericId<GlamAccessPointFamily> {

}
