/*
 * Finds one site asset by serial number, checking both the main and the alternate serial columns
 * in a single Hibernate criteria query.
 */
package com.elranix.sog.logic.dbo.query;

import com.elranix.glam.dbo.BaseQuery;
import com.elranix.sog.logic.dbo.GlamSiteApAsset;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

//=============================================================================
public class QuerySiteAsset extends BaseQuery {
  //===========================================================================
  public QuerySiteAsset(Session session) {
    super(session);
  }

  //===========================================================================
  @Override
  protected Criteria buildCriteria() {
    return session.createCriteria(GlamSiteApAsset.class);
  }

  //===========================================================================
  public GlamSiteApAsset findBySerial(final String serial) {
    Criteria criteria = buildCriteria();
    
    // uniqueResult gives null when no asset matches and throws when more than one does, for
    // example when the serial is one asset's main serial and another asset's alternate.
    return (GlamSiteApAsset) criteria
            .add(Expression.or(
                    Expression.eq("apAssetSerial", serial),
                    Expression.eq("apAssetSerialAlt", serial)
                  ))
            .uniqueResult();
  }
}
