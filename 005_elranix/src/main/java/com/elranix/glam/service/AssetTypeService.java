/*
 * Serves asset types over REST through a paged listing, creation, renaming, soft deletion and name
 * autocompletion. Listing and deletion go through GlamAssetTypeDao. Creation and renaming open
 * their own Hibernate session to reject a name already used by a type that is not deleted, before
 * anything is written. Autocompletion uses a private helper that turns the filter and match mode
 * into a LIKE condition. Each endpoint returns a result holding a ServiceErrorList; validation and
 * database problems add an InvalidOperationError and set the not-acceptable status.
 */
package com.elranix.glam.service;

import com.elranix.glam.asset.tracking.AssetType;
import com.elranix.glam.dao.GlamAssetTypeDao;
import com.elranix.glam.dbo.GlamAssetType;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.InvalidOperationError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.ext.exam.result.CenterResult;
import com.sun.jersey.api.core.InjectParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Component;

@Component
@Path( "/asset_type" )
public class AssetTypeService
{
	
	private final static Logger logger = Logger.getLogger( GlamAssetService.class );
	
	/**
	 * Used both to open sessions directly and to configure each DAO created per call.
	 */
	@InjectParam
	SessionFactory sessionFactory;

	/**
	 * Returns one page of asset types. The page echoes the requested offset and limit, while the
	 * total row count comes from the DAO so clients can page through the results. Only id and name
	 * are copied into each returned AssetType.
	 */
	@GET
	@Path( "/" )
	@Produces( "application/json" )
	public ServiceResult<PaginationList<AssetType>, ServiceErrorList> assetTypes(
		@DefaultValue("25") @QueryParam("limit") int limit
		, @DefaultValue("0") @QueryParam("offset") int offset
		, @DefaultValue("name") @QueryParam("orderon") String orderOn
		, @DefaultValue("DESC") @QueryParam("orderby") String orderBy
		, @DefaultValue("false") @QueryParam("isDeleted") String isDeleted
		, @DefaultValue("") @QueryParam("name") String name
		, @DefaultValue("") @QueryParam("description") String description)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug( "querying all asset types" );
		}
	
		ServiceResult<PaginationList<AssetType>, ServiceErrorList> result = new ServiceResult<PaginationList<AssetType>, ServiceErrorList>();
		PaginationList<AssetType> pageList = new PaginationList<AssetType>();
		pageList.setQueryOffset(offset);
		pageList.setQueryRowCount(limit);
	
		ServiceErrorList errors = new ServiceErrorList();
		result.setResult( pageList );
		result.setServiceResult( errors );
		
		GlamAssetTypeDao dao = new GlamAssetTypeDao();
		dao.setSessionFactory( sessionFactory );
	
		// The DAO builds the condition from the isDeleted and name strings; limit, offset and
		// orderOn go straight to its query.
		Criterion filter = dao.buildFilter( isDeleted, name );
		CenterResult<GlamAssetType> allAssetResult = dao.all(limit, offset, orderOn, filter );
		
		pageList.setTotRowCount(allAssetResult.getCount());
	
		for ( GlamAssetType glamAssetType : allAssetResult.getList() )
		{
			AssetType assetType = new AssetType();
			assetType.setId(glamAssetType.getId());
			assetType.setName(glamAssetType.getName());
			
			pageList.getList().add( assetType );
		}
			
		ResultUtils.ok( result );
		
		return	result;
	}
	
	/**
	 * Creates a type from the submitted name only. All audit fields are set here from the current
	 * user and the current time, and the deleted fields start null.
	 */
	@RolesAllowed({"GLAM_ADMIN","GLAM_NOC"})
	@POST
	@Path( "/create_asset_type" )
	@Consumes( "application/json" )
	@Produces( "application/json" )
		
	public ServiceResult<GlamAssetType, ServiceErrorList>  createAssetType(GlamAssetType assetType)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug( "Creating new asset type" );
		}
		
		ServiceResult<GlamAssetType, ServiceErrorList> result = new ServiceResult<GlamAssetType, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();
	
		result.setServiceResult( errors );
		// A null body returns the empty error list, and this method sets no status for it.
		if ( assetType != null )
		{
			Session session = null;
			try 
			{
				session = sessionFactory.openSession();
				// Only types that are not deleted count as clashes, so the name of a soft-deleted
				// type can be reused.
				final List matchingNameAssetType = session.createCriteria(GlamAssetType.class)
					.add(Restrictions.eq("name", assetType.getName()))
					.add(Restrictions.eq("isDeleted", false)).list();
				
				if(matchingNameAssetType.size() > 0){
					logger.debug("Cannot change name to " + assetType.getName() + " - this name is already used");
					// A clash returns at once with SFC_NAME_IN_USE and the not-acceptable status,
					// before anything is written.
					errors.add(new InvalidOperationError("SFC_NAME_IN_USE", "Duplicate name detected, please rename this asset type."));
					result.setResult(null);
					ResultUtils.not_acceptable(result);
					return result;
				}else{
					final String assetTypeName = assetType.getName();		  		  
					
					final String userId = SecurityUtils.getUserId();
					GlamAssetType newAssetType = new GlamAssetType();
					newAssetType.setName(assetTypeName);
					newAssetType.setIsDeleted(false);
					newAssetType.setCreatedOn(new Date());
					newAssetType.setCreatedById(userId);
					newAssetType.setLastChangedOn(new Date());
					newAssetType.setLastChangedById(userId);
					newAssetType.setDeletedOn(null);
					newAssetType.setDeletedById(null);
					newAssetType.setCreatedBy(null);
					
					GlamAssetTypeDao dao = new GlamAssetTypeDao();
					dao.setSessionFactory( this.sessionFactory );

					// The insert goes through the DAO with the same session factory, and the id it
					// returns is copied onto the entity so the response carries it.
					int id = dao.add(newAssetType);
					newAssetType.setId(id);	
					
					result.setResult(newAssetType);
					// A successful creation uses the created status.
					ResultUtils.created( result );
			
					return result;
				}
			}
			catch (HibernateException ex) 
			{
				// Any Hibernate failure during the check or the insert becomes SFC_DB_ERROR, with
				// no result.
				logger.error("Could not create new asset type: " + assetType );
				logger.error(ex);
				errors.add(new InvalidOperationError("SFC_DB_ERROR", "Could not create the asset type, please try again."));
				result.setResult(null);
				ResultUtils.not_acceptable(result);
			}
			finally
			{
				// Rolls back only a transaction that is still active on this session, then clears
				// and closes the session.
				if (session != null && session.getTransaction().isActive())
					session.getTransaction().rollback();

				session.clear();
				session.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Renames a type by id. Only name and lastChangedById change, and the write happens inside a
	 * transaction on the method's own session.
	 */
	@RolesAllowed({"GLAM_ADMIN","GLAM_NOC"})
	@PUT
	@Path( "/update_asset_type" )
	@Consumes( "application/json" )
	@Produces( "application/json" )
		
	public ServiceResult<AssetType, ServiceErrorList>  updateAssetType(GlamAssetType assetType)
	{
		if(logger.isDebugEnabled())
		{
			logger.debug( "updating asset type" );
		}
		
		ServiceResult<AssetType, ServiceErrorList> result = new ServiceResult<AssetType, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();

		result.setServiceResult( errors );
		if ( assetType != null )
		{
			Session session = null;
			try 
			{
				session = sessionFactory.openSession();
				// Excluding the type's own id lets a type keep its current name, while any other
				// live type with that name blocks the rename.
				final List matchingNameAssetType = session.createCriteria(GlamAssetType.class)
					.add(Restrictions.ne("id", assetType.getId()))
					.add(Restrictions.eq("isDeleted", false))
					.add(Restrictions.eq("name", assetType.getName())).list();
				
				if(matchingNameAssetType.size() > 0){
					logger.debug("Cannot change name to " + assetType.getName() + " - this name is already used");
					errors.add(new InvalidOperationError("SFC_NAME_IN_USE", "Duplicate name detected, please rename this asset type."));
					result.setResult(null);
					ResultUtils.not_acceptable(result);
					return result;
				}else{
					final String userId = SecurityUtils.getUserId();		
					GlamAssetTypeDao dao = new GlamAssetTypeDao();
					dao.setSessionFactory( this.sessionFactory );
		  		
					// The stored entity is reloaded in the same session so that the DAO update and
					// the commit apply to it.
					GlamAssetType updateAsset = (GlamAssetType) session.createCriteria(GlamAssetType.class)
						.add(Expression.eq("id", assetType.getId())).uniqueResult();
					
					if(updateAsset != null)
					{
						updateAsset.setName(assetType.getName());
						updateAsset.setLastChangedById(userId);
						// The transaction spans only the DAO update and its commit; the checks
						// above run outside it.
						session.beginTransaction();
						
						dao.update(updateAsset, session);
						
						session.getTransaction().commit();
						
						AssetType apiType= new AssetType();
						apiType.setId(updateAsset.getId());
						apiType.setName(updateAsset.getName());
						
						result.setResult(apiType);
						// A successful rename answers with the created status and the id and name
						// as stored.
						ResultUtils.created( result );
			
						return result;
					}
					else
					{
						// An id with no stored type returns the teapot status and adds no error
						// entry.
						ResultUtils.teapot( result );
						return result;
					}
				}
			}
			catch (HibernateException ex) 
			{
				logger.error("Could not update asset type: " + assetType );
				logger.error(ex);
				errors.add(new InvalidOperationError("SFC_DB_ERROR", "Could not update the asset type, please try again."));
				result.setResult(null);
				ResultUtils.not_acceptable(result);
			}
			finally
			{
				if (session != null && session.getTransaction().isActive())
					session.getTransaction().rollback();

				session.clear();
				session.close();
			}
		}
		
		return result;
	}	
	
	/**
	 * Soft deletion is limited to GLAM_ADMIN, while create and update also allow GLAM_NOC.
	 */
	@RolesAllowed( { "GLAM_ADMIN" } )
	@DELETE
	@Path( "/delete_asset_type/{id}" )
	@Consumes( "application/json" )
	@Produces( "application/json" )
	public ServiceResult<AssetType, ServiceErrorList> deleteAssetType( @PathParam("id") Integer id )
	{
		if ( logger.isDebugEnabled() )
		{
			logger.debug("deleting asset type");
		}

		ServiceResult<AssetType, ServiceErrorList> result = new ServiceResult<AssetType, ServiceErrorList>();
		ServiceErrorList errors = new ServiceErrorList();

		result.setServiceResult(errors);

		// A missing id returns the empty error list, and this method sets no status for it.
		if (id != null)
		{
			final String userId = SecurityUtils.getUserId();
			GlamAssetTypeDao dao = new GlamAssetTypeDao();
			dao.setSessionFactory(this.sessionFactory);
			
			// softDelete reports problems by adding them to errors, so success is judged by the
			// list staying empty rather than by the returned entity.
			GlamAssetType glamAssetType = dao.softDelete( id, userId, errors );
			if ( errors.isEmpty() )
			{
				AssetType assetTypeResult = new AssetType();
				assetTypeResult.setId( id );
				// The id is echoed even when the DAO returns no entity; the name is filled in only
				// when it does.
				if ( glamAssetType != null )
				{
					assetTypeResult.setName( glamAssetType.getName() );
				}
				
				result.setResult(assetTypeResult);
				ResultUtils.updated(result);
			}
			else
			{
				ResultUtils.not_acceptable(result);
			}
		} 
	
		
		return result;
	}
	
	/**
	 * Returns the names of asset types that are not deleted and that match filter and match,
	 * sorted ascending and capped at limit. A failed query gives an empty list with ok status.
	 */
	@GET
	@Path("/auto/name")
	@Produces("application/json")
	public Result<List<String>> autoCompleteName(
			@DefaultValue("25") @QueryParam("limit") int limit, 
			@DefaultValue("0") @QueryParam("offset") int offset,
			@DefaultValue("") @QueryParam("filter") String filter, 
			@DefaultValue("") @QueryParam("match") String match,
			@DefaultValue("") @QueryParam("domainId") String domainId,
			@DefaultValue("true") @QueryParam("descend") boolean descend,
			@DefaultValue("false") @QueryParam("isDeleted") boolean isDeleted)
	{
		Result<List<String>> result = new Result<List<String>>();
		List<GlamAssetType> filteredAssetTypes = filterAssetType("name", filter, match, limit, offset);
		List<String> assetTypeNames = new ArrayList<>();
		
		result.setResult(assetTypeNames);
		
		if(filteredAssetTypes != null)
		{
			for(GlamAssetType holder : filteredAssetTypes)
			{
				assetTypeNames.add(holder.getName());
			}
		}
		
		ResultUtils.ok(result);
		
		return result;
	}
	
	/**
	 * Builds the query on a fresh session. Rows must not be deleted, the name condition is added
	 * when one was built, and rows are ordered ascending by property and capped at limit. A
	 * HibernateException is logged, and the list, still empty from its initialisation, is
	 * returned.
	 */
	private List<GlamAssetType> filterAssetType(String property, String filter, String match, int limit, int offset)
	{
		List<GlamAssetType> assetTypeList = new ArrayList<GlamAssetType>();
		Criterion crit = null;
		// With match set to bw the pattern is filter%, so names must start with the filter. With ew
		// it is %filter, so names must end with it. Any other non-empty match leaves crit null.
		if(match != null && !match.isEmpty())
		{
			if("bw".equals(match))
				crit = Expression.like(property, filter + "%");
			else if("ew".equals(match))
				crit = Expression.like(property, "%" + filter);
		}
		else
			crit = Expression.like(property, "%" + filter + "%");

		Session session = null;
		Criteria critMain = null;

		// Ordering is always ascending on the filtered property.
		Order order = Order.asc(property);
		try
		{
			session = sessionFactory.openSession();
			critMain = session.createCriteria(GlamAssetType.class)
					.add(Restrictions.eq("isDeleted",false));
			
			// An empty filter with no match gives %%, which matches every name that is not
			// deleted; an unknown match adds no name condition.
			if (crit != null) {
				critMain.add(crit);
			}
			
			// setMaxResults caps the rows returned at limit.
			assetTypeList = critMain.setMaxResults(limit).addOrder(order).list();
			
		}
		catch (HibernateException ex)
		{
			logger.error("Could not autocomplete. " + ex);
		}
		finally 
		{
			// The session is closed whether the query succeeded or failed.
			if (session != null)
			{
				session.close();
			}
			
		}
		return assetTypeList;
			
	}

}
