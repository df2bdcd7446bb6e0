/*
 * Ties the numeric-id DAO base to GlamAccessPointVariant entities.
 */
package com.elranix.glam.dao;

import com.elranix.glam.dbo.GlamAccessPointVariant;
import com.elranix.krest.dao.DaoNumericId;

public class AccessPointAuxTypeDao extends DaoNumericId<GlamAccessPointVariant> {

}
