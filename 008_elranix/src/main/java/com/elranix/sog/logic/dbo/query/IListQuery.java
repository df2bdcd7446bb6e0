/*
 * Contract for fetching a list of entities by a single search term within a Hibernate session.
 */
package com.elranix.sog.logic.dbo.query;

import java.util.List;

import org.hibernate.Session;

//=========================================================================
public interface IListQuery<T> {
  public List<T> find(final Session session, final String term);
}
