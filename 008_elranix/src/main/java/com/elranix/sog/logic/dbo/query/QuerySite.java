/*
 * Finds GlamSite records with Hibernate criteria, either by the description of their linked point
 * or by their abbreviation. Each search starts from buildCriteria, which builds a fresh criteria
 * on GlamSite in the base query's session, so searches never share restrictions. The nested
 * classes adapt both searches to IListQuery.
 */
package com.elranix.sog.logic.dbo.query;

import com.elranix.glam.dbo.BaseQuery;
import com.elranix.sog.logic.dbo.GlamSite;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

//=============================================================================
public class QuerySite extends BaseQuery {
  //===========================================================================
  public QuerySite(Session session) {
    super(session);
  }

  //===========================================================================
  @Override
  protected Criteria buildCriteria() {
    return session.createCriteria(GlamSite.class);
  }

  //=========================================================================
  public static final class SiteNameListQuery implements IListQuery<GlamSite> {
    @Override
    public List<GlamSite> find(final Session session, final String value) {
      // Building a new query object on each call binds the search to the session passed in, not to
      // an earlier one.
      QuerySite querySite = new QuerySite(session);
      return querySite.findSitesByName(value);
    }
  }
  
  //=========================================================================
  public static final class SiteAbbreviationListQuery implements IListQuery<GlamSite> {
    @Override
    public List<GlamSite> find(final Session session, final String value) {
      QuerySite querySite = new QuerySite(session);
      return querySite.findSitesByAbbreviation(value);
    }
  }

  //===========================================================================
  @SuppressWarnings("unchecked")
  public List<GlamSite> findSitesByName(final String name) {
    Criteria criteria = buildCriteria();
    // list is called on the point sub-criteria but still returns root GlamSite rows; since the
    // restriction sits on the left-joined point, sites with no point never match.
    return criteria
        .createCriteria("glamPoint", "point", Criteria.LEFT_JOIN)
        .add(Expression.eq("point.pointDesc", name))
        .list();
  }
  
  //===========================================================================
  @SuppressWarnings("unchecked")
  public List<GlamSite> findSitesByAbbreviation(final String abbreviation) {
    Criteria criteria = buildCriteria();
    // This join adds no restriction, so sites without a point are still returned.
    criteria.createCriteria("glamPoint", "glamPoint", Criteria.LEFT_JOIN);
    return criteria
        .add(Expression.eq("siteAbbreviation", abbreviation))
        .list();
  }
  
}
