/*
 * Serves the /schedule-option REST resource, which reads and edits schedule option groups and
 * their options through Hibernate. Every endpoint opens its own session from the injected factory
 * and begins a transaction. It then runs a Criteria or HQL query, converts entity rows into API
 * objects with the converters, and closes the session in a finally block. Reads wrap a
 * PaginationList in a Result, and writes need the GLAM_ADMIN role and return a ServiceResult. Any
 * exception rolls back the current transaction and marks an internal error, and a lookup that
 * finds nothing marks not found. Groups are deleted outright, while an option is deactivated by a
 * delete and replaced by a new row on update.
 */
package com.elranix.glam.service;

import com.elranix.glam.api.ScheduleGroup;
import com.elranix.glam.api.ScheduleOption;
import com.elranix.glam.converter.ConverterScheduleGroup;
import com.elranix.glam.converter.ConverterScheduleOption;
import com.elranix.glam.dbo.GlamScheduleOption;
import com.elranix.glam.dbo.GlamScheduleOptionGroup;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Component;

@Component
@Path("/schedule-option")
public class GlamScheduleOptionController {

	private static final Logger logger = Logger.getLogger(GlamScheduleOptionController.class);
	
	/**
	 * Injected by name. Every endpoint opens a session from it and closes that session itself, so
	 * no session or entity is shared between requests.
	 */
	@InjectParam("sessionFactory")
	SessionFactory sessionFactory;

    /**
     * Lists groups that match the optional filters, each with its dependent group and, on request,
     * its active options. The options are joined in, so the query can return a group once per
     * joined option row, and the loop below folds those repeats back into one API group per id.
     */
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<ScheduleGroup>> allGroups(@DefaultValue("50") @QueryParam("limit") int limit, 
    		@DefaultValue("0") @QueryParam("offset") int offset,
    		@DefaultValue("name") @QueryParam("orderon") String orderOn, 
    		@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
    		@DefaultValue("") @QueryParam("groupId") String groupId,
    		@DefaultValue("") @QueryParam("groupName") String groupName,
    		@DefaultValue("true") @QueryParam("active") String active,
    		@DefaultValue("") @QueryParam("required") String required,
    		@DefaultValue("") @QueryParam("includeOptions") Boolean includeOptions,
    		@DefaultValue("") @QueryParam("parentId") String parentId) {
        Result<PaginationList<ScheduleGroup>> result = new Result<PaginationList<ScheduleGroup>>();
        PaginationList<ScheduleGroup> pagingList = new PaginationList<ScheduleGroup>();
        Session session = null;
        SecurityUtils.getUserId();
        try {
            session = sessionFactory.openSession();
    		session.beginTransaction();

    		Criteria criteria = session.createCriteria(GlamScheduleOptionGroup.class);
    		// A left join keeps groups that have no dependent group in the results.
    		criteria.createCriteria("glamDependentScheduleOptionGroup", "dependentGroup", Criteria.LEFT_JOIN);
    		
			// Filters only when a value is given. parseBoolean yields true only for "true" in any
			// letter case, so any other text, such as "yes", filters on false.
			if (!StringUtils.isEmpty(required)) {
				Boolean temp = Boolean.parseBoolean(required);
				criteria.add(Expression.eq("groupRequired", temp));
			}

			// Because active defaults to "true", inactive groups are hidden unless the caller asks
			// for them. An explicit empty value, as in active=, removes the filter.
			if (!StringUtils.isEmpty(active)) {
				Boolean temp = Boolean.parseBoolean(active);
				criteria.add(Expression.eq("isActive", temp));
			}

	        // A non-numeric groupId is logged and ignored, so the query runs without an id filter
	        // instead of failing.
	        if (!StringUtils.isEmpty(groupId)) {
	        	// try to parse id
	        	try {
					int intGroupId = Integer.parseInt(groupId);

					criteria.add(Expression.eq("groupId", intGroupId));
	        	} catch (NumberFormatException ex) {
	        		logger.warn("Could not parse group id from " + groupId);
	        	}
	        }

	        if (!StringUtils.isEmpty(groupName)) {
	            criteria.add(Expression.eq("groupName", groupName));
	        }

	        // The order is fixed to index, then name, and then option value from the joined
	        // options.
	        criteria.addOrder(Order.asc("groupIndex"));
	        criteria.addOrder(Order.asc("groupName"));

	        // The alias makes the joined options reachable as scheduleOption for the parent filter
	        // below. Because it is a left join, groups with no options still produce a row.
	        criteria.createAlias("glamScheduleOptions", "scheduleOption", Criteria.LEFT_JOIN).addOrder(Order.asc("scheduleOption.optionvalue"));

	        if (StringUtils.isNotEmpty(parentId)) {
	        	// "all" and "free" both keep only rows whose joined option has no parent. A
	        	// numeric value keeps options with that parent or with none, so parentId=7 matches
	        	// optionparentId 7 or null. A group without options has a null joined option, so
	        	// it passes both forms.
	        	if (Objects.equals("all", parentId) || Objects.equals("free", parentId)) {
	        		// only options without a parent
					criteria.add(Restrictions.isNull("scheduleOption.optionparentId"));
	        	} else {
		        	// try to parse parent option id
		        	try {
						int tmpParentOptionId = Integer.parseInt(parentId);
		
						criteria.add(Restrictions.or(Restrictions.eq("scheduleOption.optionparentId", tmpParentOptionId), Restrictions.isNull("scheduleOption.optionparentId")));
		        	} catch (NumberFormatException ex) {
		        		logger.warn("Could not parse option parent option id from " + parentId);
		        	}
	        	}
	        }
	        
			// The list can repeat the same group entity once for each joined option row.
			List<GlamScheduleOptionGroup> glamGroup = criteria.list();

			Map<Integer, ScheduleGroup> groupMap = new HashMap<Integer, ScheduleGroup>();

			ConverterScheduleGroup conv = new ConverterScheduleGroup();
			ConverterScheduleOption convOption = new ConverterScheduleOption();
			if (glamGroup != null) {
				for (GlamScheduleOptionGroup optGroup: glamGroup) {
					boolean justAdded = false;
					ScheduleGroup apiGroup = null;
					// The first time a group id appears it is converted and appended to the
					// output, and later repeats reuse that API object. The output therefore keeps
					// the order in which each group first appears.
					if (groupMap.containsKey(optGroup.getGroupId())) {
						// existing
						apiGroup = groupMap.get(optGroup.getGroupId());
					} else {
						// add new
						justAdded = true;
						apiGroup = conv.toAPIInstance(optGroup);
						groupMap.put(optGroup.getGroupId(), apiGroup);

						pagingList.getList().add(apiGroup);
					}

					// The dependent group is converted again on every repeat and overwrites the
					// earlier copy with an equal value.
					if (optGroup.getGlamDependentScheduleOptionGroup() != null) {
						ScheduleGroup dependentGroup = conv.toAPIInstance(optGroup.getGlamDependentScheduleOptionGroup());
						apiGroup.setDependentGroup(dependentGroup);
					}

					// includeOptions is a boxed Boolean, so unboxing it here throws when no value
					// reaches it; that exception lands in the catch below and the caller gets an
					// internal error.
					if (includeOptions) {
						// Options are read from the entity's own collection. Only those whose
						// active flag is true are kept, and a null flag counts as inactive.
						Collection<GlamScheduleOption> glamOptions = optGroup.getGlamScheduleOptions();
						List<ScheduleOption> apiOptions = new ArrayList<ScheduleOption>();
						for (GlamScheduleOption glamOption: glamOptions) {
							if (glamOption.getIsActive() != null && glamOption.getIsActive() == true) {
								apiOptions.add(convOption.toAPIInstance(glamOption));
							}
						}
						// Options are attached only on a group's first row, so later repeats of
						// that group do not replace the list already set.
						if (justAdded) {
							apiGroup.setOptions(apiOptions);
						}
					}
				}
			}

    	} catch (Exception ex) {
			// The stack trace is printed before the rollback. The caller gets only an internal
			// error with no list, and the finally block still closes the session.
			ex.printStackTrace();
			if (session != null && session.getTransaction() != null) session.getTransaction().rollback();
			ResultUtils.internal_error(result);
			return result;
		} finally {
	        if (session != null) session.close();
		}
        result.setResult(pagingList);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Lists the options of the group in the path, filtered by the optional query values and sorted
     * ascending on the orderon property.
     */
    @GET
    @Path("/{groupId}/options")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<ScheduleOption>> allOptions(@PathParam("groupId") Integer groupId,
    		@DefaultValue("50") @QueryParam("limit") int limit, 
    		@DefaultValue("0") @QueryParam("offset") int offset,
    		@DefaultValue("optionvalue") @QueryParam("orderon") String orderOn, 
    		@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
    		@DefaultValue("true") @QueryParam("active") String active,
    		@DefaultValue("") @QueryParam("id") String optionid,
    		@DefaultValue("") @PathParam("parentOptionId") String parentOptionId,
    		@DefaultValue("") @QueryParam("noParent") String noParent) {
        Result<PaginationList<ScheduleOption>> result = new Result<PaginationList<ScheduleOption>>();
        PaginationList<ScheduleOption> pagingList = new PaginationList<ScheduleOption>();
        Session session = null;
        SecurityUtils.getUserId();
        try {
            session = sessionFactory.openSession();
    		session.beginTransaction();

    		Criteria optionCriteria = session.createCriteria(GlamScheduleOption.class);

			// Same rule as for groups: the filter defaults to active options, and an empty value
			// drops it.
			if (!StringUtils.isEmpty(active)) {
				Boolean temp = Boolean.parseBoolean(active);
				optionCriteria.add(Expression.eq("isActive", temp));
			}

	        // A non-numeric id is logged and skipped, which widens the result to every option that
	        // matches the other filters.
	        if (!StringUtils.isEmpty(optionid)) {
	        	// try to parse id
	        	try {
					int intOptionId = Integer.parseInt(optionid);

					optionCriteria.add(Expression.eq("optionid", intOptionId));
	        	} catch (NumberFormatException ex) {
	        		logger.warn("Could not parse option id from " + optionid);
	        	}
	        }

	        if (groupId != null) {
	        	optionCriteria.add(Expression.eq("groupId", groupId));
	        }

	        // A non-numeric value is logged and skipped.
	        if (StringUtils.isNotEmpty(parentOptionId)) {
	        	// try to parse parent option id
	        	try {
					int tmpParentOptionId = Integer.parseInt(parentOptionId);

					optionCriteria.add(Expression.eq("optionparentId", tmpParentOptionId));
	        	} catch (NumberFormatException ex) {
	        		logger.warn("Could not parse option parent option id from " + parentOptionId);
	        	}
	        }

	        // Any non-empty value, even "false", keeps only options without a parent. If a
	        // parentOptionId filter is also applied, both conditions must hold, and no row can
	        // have both a set parent and a null one.
	        if (StringUtils.isNotEmpty(noParent)) {
	        	optionCriteria.add(Restrictions.isNull("optionparentId"));
	        }

			// orderOn goes straight into the order as a property name; an unknown name makes the
			// query fail, and the catch then reports an internal error.
			List<GlamScheduleOption> glamGroup = optionCriteria.addOrder(Order.asc(orderOn)).list();
			
			ConverterScheduleOption conv = new ConverterScheduleOption();
			if (glamGroup != null) {
				// Rows are converted one to one, in query order.
				for (GlamScheduleOption optGroup: glamGroup) {
					ScheduleOption schGroup = conv.toAPIInstance(optGroup);
					pagingList.getList().add(schGroup);
				}
			}

    	} catch (Exception ex) {
			// Only the message is logged. The caller receives an internal error and no list.
			logger.error("Could not retrieve schedule options for " + groupId + ". " + ex.getMessage());
			if (session != null && session.getTransaction() != null) session.getTransaction().rollback();
			ResultUtils.internal_error(result);
			return result;
		} finally {
	        if (session != null) session.close();
		}
        result.setResult(pagingList);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Lists the active options of the path group whose parent is the path option. It can also add
     * the group's top-level options, and the results are sorted ascending on orderon.
     */
    @GET
    @Path("/{groupId}/options/{optionId}/children")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<PaginationList<ScheduleOption>> getOptionChildren(@PathParam("optionId") Integer optionId, @PathParam("groupId") Integer groupId,
    		@DefaultValue("50") @QueryParam("limit") int limit, 
    		@DefaultValue("0") @QueryParam("offset") int offset,
    		@DefaultValue("optionvalue") @QueryParam("orderon") String orderOn, 
    		@DefaultValue("DESC") @QueryParam("orderby") String orderBy,
    		@DefaultValue("true") @QueryParam("active") String active,
    		@DefaultValue("false") @QueryParam("includeNonDependent") String includeNonDependent) {
        Result<PaginationList<ScheduleOption>> result = new Result<PaginationList<ScheduleOption>>();
        PaginationList<ScheduleOption> pagingList = new PaginationList<ScheduleOption>();
        Session session = null;
        SecurityUtils.getUserId();
        try {
            session = sessionFactory.openSession();
    		session.beginTransaction();

    		// Active options only, restricted to the path group. The active query value does not
    		// change this.
    		Criteria optionCriteria = session.createCriteria(GlamScheduleOption.class).add(Expression.eq("isActive", true)).add(Expression.eq("groupId", groupId));

	        // The comparison is exact and case-sensitive, so "TRUE" or "yes" take the else branch
	        // and return children only. With "true", an option whose parent is null is returned
	        // next to the real children.
	        if (includeNonDependent.equals("true")) {
	        	optionCriteria.add(Restrictions.or(Expression.eq("optionparentId", optionId), Restrictions.isNull("optionparentId")));
	        } else {
		        optionCriteria.add(Expression.eq("optionparentId", optionId));
	        }

			List<GlamScheduleOption> glamGroup = optionCriteria.addOrder(Order.asc(orderOn)).list();
			
			ConverterScheduleOption conv = new ConverterScheduleOption();
			if (glamGroup != null) {
				for (GlamScheduleOption optGroup: glamGroup) {
					ScheduleOption schGroup = conv.toAPIInstance(optGroup);
					pagingList.getList().add(schGroup);
				}
			}

    	} catch (Exception ex) {
			logger.error("Could not retrieve children options for " + optionId + ". " + ex.getMessage());
			if (session != null && session.getTransaction() != null) session.getTransaction().rollback();
			ResultUtils.internal_error(result);
			return result;
		} finally {
	        if (session != null) session.close();
		}
        result.setResult(pagingList);
        ResultUtils.ok(result);
        return result;
    }

    /**
     * Creates a new active group. On failure the transaction is rolled back and an internal
     * error is returned.
     */
    @POST
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<ScheduleGroup, ServiceErrorList> addGroups(ScheduleGroup group) throws IOException {
        // Creates a group from the request body and returns that same body with the generated id
        // filled in.
        ServiceResult<ScheduleGroup, ServiceErrorList> result = new ServiceResult<ScheduleGroup, ServiceErrorList>();
        Session session = null;
        String userId = SecurityUtils.getUserId();
        try {
        	session = sessionFactory.openSession();
            
        	Transaction tx = session.beginTransaction();
            
        	GlamScheduleOptionGroup glamGroup = new GlamScheduleOptionGroup();
            glamGroup.setGroupName(group.getName());
            // The new group always starts active, and the calling user is recorded as both creator
            // and last changer.
            glamGroup.setGroupRequired(group.getRequired());
            glamGroup.setIsActive(true);
            glamGroup.setLastChangedBy(userId);
            glamGroup.setCreatedBy(userId);
            glamGroup.setCreatedOn(Calendar.getInstance().getTime());
            glamGroup.setGroupTicketField(group.getTicketField());
            glamGroup.setGroupIndex(group.getIndex());
            // A dependent id is stored only when the body carries a dependent group that has an
            // id. A dependent object without an id is ignored.
            if (group.getDependentGroup() != null && group.getDependentGroup().getId() != null) {
                glamGroup.setGroupDependentId(group.getDependentGroup().getId());
            }
            
        	session.save(glamGroup);
            
        	// The id is read right after save, before the commit, and copied onto the request
        	// object returned to the caller.
        	group.setId(glamGroup.getGroupId());
        	
        	System.out.println("Saved as " + glamGroup.getGroupId());
        	// The commit comes after the id is copied. If the commit fails, the catch rolls back
        	// and the response carries no group.
        	tx.commit();
		} catch (Exception ex) {
			if (session != null && session.getTransaction() != null) session.getTransaction().rollback();
			ResultUtils.internal_error(result);
			return result;
        } finally {
            if (session != null) session.close();
        }

        result.setResult(group);

        return result;
    }

    @POST
    @Path("/{groupId}/options")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<ScheduleOption, ServiceErrorList> addOptions(@DefaultValue("") @PathParam("groupId") Integer groupId, ScheduleOption option) throws IOException {
        // Creates an option in the path group from the request body and returns the body with the
        // new id.
        ServiceResult<ScheduleOption, ServiceErrorList> result = new ServiceResult<ScheduleOption, ServiceErrorList>();
        Session session = null;
        String userId = SecurityUtils.getUserId();
        try {
        	session = sessionFactory.openSession();
            
        	Transaction tx = session.beginTransaction();
            
        	GlamScheduleOption glamGroup = new GlamScheduleOption();
        	glamGroup.setOptionValue(option.getValue());
        	// Every option created here gets the type "STRING". An update later copies that type
        	// onto the replacement row.
        	glamGroup.setOptionType("STRING");
        	glamGroup.setIsActive(true);
        	glamGroup.setLastChangedBy(userId);
        	glamGroup.setCreatedBy(userId);
        	glamGroup.setCreatedOn(Calendar.getInstance().getTime());
        	glamGroup.setGroupId(groupId);
        	// The parent id comes from the body as is. Null leaves the option at the top level of
        	// its group.
        	glamGroup.setOptionParentId(option.getParentId());
            
        	session.save(glamGroup);
            
        	tx.commit();
            
        	// The id and active flag are set on the response only after the commit succeeds; on
        	// failure an internal error is returned instead.
        	option.setId(glamGroup.getOptionId());
        	option.setActive(true);
		} catch (Exception ex) {
			if (session != null && session.getTransaction() != null) session.getTransaction().rollback();
			ResultUtils.internal_error(result);
			return result;
        } finally {
            if (session != null) session.close();
        }

        result.setResult(option);

        return result;
    }

    @PUT
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<ScheduleGroup, ServiceErrorList> updateGroup(ScheduleGroup group) throws IOException {
        // Updates the group named by the id in the body. The name is always replaced and the group
        // is made active again, while the other fields change only when the body supplies them.
        ServiceResult<ScheduleGroup, ServiceErrorList> result = new ServiceResult<ScheduleGroup, ServiceErrorList>();
        Session session = null;
		String userId = SecurityUtils.getUserId();
        try {
        	session = sessionFactory.openSession();

        	Transaction tx = session.beginTransaction();
            
            GlamScheduleOptionGroup glamGroup = (GlamScheduleOptionGroup) session.createCriteria(GlamScheduleOptionGroup.class).add(Expression.eq("groupId", group.getId())).uniqueResult();

            // An unknown id returns not found before any change, and the finally block still
            // closes the session.
            if (glamGroup == null) {
            	ResultUtils.not_found(result);
            	return result;
            }
            
            glamGroup.setIsActive(true);
            glamGroup.setGroupName(group.getName());
            // A null ticket field, index or required flag keeps the stored value, so a body that
            // sends only a name changes just the name.
            if (group.getTicketField() != null) {
                glamGroup.setGroupTicketField(group.getTicketField());
            }
            if (group.getIndex() != null) {
                glamGroup.setGroupIndex(group.getIndex());
            }
            if (group.getRequired() != null) {
                glamGroup.setGroupRequired(group.getRequired());
            }
            // A stored dependent with no dependent in the body clears the link. A dependent with
            // an id replaces the link. A dependent object whose id is null leaves the stored link
            // unchanged.
            if (glamGroup.getGroupDependentId() != null && group.getDependentGroup() == null) {
            	// set to null
            	glamGroup.setGroupDependentId(null);
            } else if (group.getDependentGroup() != null && group.getDependentGroup().getId() != null) {
                glamGroup.setGroupDependentId(group.getDependentGroup().getId());
            }
            glamGroup.setLastChangedBy(userId);
            
            // The group was loaded in this session, so its changes are written when the
            // transaction commits.
            session.save(glamGroup);

            // save group
            tx.commit();
		} catch (Exception ex) {
			if (session != null && session.getTransaction() != null) session.getTransaction().rollback();
			ResultUtils.internal_error(result);
			return result;
        } finally {
            if (session != null) session.close();
        }
        // The response is the request body, not a copy reloaded from the database.
        result.setResult(group);
    	ResultUtils.ok(result);
        return result;
    }

    @PUT
    @Path("/options")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<ScheduleOption, ServiceErrorList> updateOptions(ScheduleOption option) throws IOException {
        // Changes an option's value by replacing it. The old row is deactivated, and a new active
        // row takes the new value and copies the old type, group and parent. Active children are
        // then moved to the new row, all within one transaction.
        ServiceResult<ScheduleOption, ServiceErrorList> result = new ServiceResult<ScheduleOption, ServiceErrorList>();
        Session session = null;
		String userId = SecurityUtils.getUserId();
        try {
        	session = sessionFactory.openSession();

        	Transaction tx = session.beginTransaction();

            ////////////////////////////////////////////////
            // look up existing option
            GlamScheduleOption glamOption = (GlamScheduleOption) session.createCriteria(GlamScheduleOption.class).add(Expression.eq("optionid", option.getId())).uniqueResult();

            // An unknown id returns not found before any row is touched.
            if (glamOption == null) {
            	ResultUtils.not_found(result);
            	return result;
            }
            
            // deactivate existing
            glamOption.setIsActive(false);
            // The old row is kept but marked inactive, so inactive rows keep their original
            // values.
            session.save(glamOption);

            ////////////////////////////////////////////////
            // insert new option
            GlamScheduleOption newGlamGroup = new GlamScheduleOption();
            newGlamGroup.setOptionValue(option.getValue());
            newGlamGroup.setOptionType(glamOption.getOptionType());
            newGlamGroup.setGroupId(glamOption.getGroupId());
            newGlamGroup.setOptionParentId(glamOption.getOptionParentId());
            newGlamGroup.setIsActive(true);
            newGlamGroup.setLastChangedBy(userId);
            newGlamGroup.setCreatedBy(userId);
            newGlamGroup.setCreatedOn(Calendar.getInstance().getTime());
            // Saving assigns the new row's id, and the bulk update below needs that id as the new
            // parent.
            session.save(newGlamGroup);

            ////////////////////////////////////////////////
            // point active children to the new option
            Query q = session.createQuery("UPDATE GlamScheduleOption SET optionparentId = :newParentId WHERE optionparentId = :oldParentId and isActive = true");
            q.setParameter("newParentId", newGlamGroup.getOptionId());
            q.setParameter("oldParentId", glamOption.getOptionId());

            q.executeUpdate();
            
            tx.commit();
		} catch (Exception ex) {
			if (session != null && session.getTransaction() != null) session.getTransaction().rollback();
			ResultUtils.internal_error(result);
			return result;
        } finally {
            if (session != null) session.close();
        }
        // The response is the request body as received, so its id is still the old option's id,
        // not the new row's.
        result.setResult(option);
        return result;
    }

    @DELETE
    @Path("/{groupId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<ScheduleGroup, ServiceErrorList> deleteGroup(@PathParam("groupId") Integer groupId) throws IOException {
        // Removes the group row itself, not just its flag. The converted copy of the removed
        // entity is returned.
        ServiceResult<ScheduleGroup, ServiceErrorList> result = new ServiceResult<ScheduleGroup, ServiceErrorList>();
        Session session = null;
        SecurityUtils.getUserId();
        ScheduleGroup apiGroup = null;
        try {
        	session = sessionFactory.openSession();

            // The lookup runs before any transaction is started, and a missing group returns not
            // found without opening one.
            GlamScheduleOptionGroup glamGroup = (GlamScheduleOptionGroup) session.createCriteria(GlamScheduleOptionGroup.class).add(Expression.eq("groupId", groupId)).uniqueResult();
            if (glamGroup == null) {
            	ResultUtils.not_found(result);
            	return result;
            }
            
            Transaction tx = session.beginTransaction();
            // The delete is committed before the conversion, so the returned group describes a row
            // that no longer exists.
            session.delete(glamGroup);
			tx.commit();

            ConverterScheduleGroup conv = new ConverterScheduleGroup();
			apiGroup = conv.toAPIInstance(glamGroup);
		} catch (Exception ex) {
			// After a rollback an internal error is reported.
			if (session != null && session.getTransaction() != null) session.getTransaction().rollback();
			ResultUtils.internal_error(result);
			return result;
        } finally {
            if (session != null) session.close();
        }
        result.setResult(apiGroup);
        ResultUtils.ok(result);
        return result;
    }

    @DELETE
    @Path("/options/{optionId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<ScheduleOption, ServiceErrorList> deleteOption(@PathParam("optionId") Integer optionId) throws IOException {
        // Soft-deletes an option: it stays in the table marked inactive, with the caller recorded
        // as last changer. Its children are left as they are.
        ServiceResult<ScheduleOption, ServiceErrorList> result = new ServiceResult<ScheduleOption, ServiceErrorList>();
        Session session = null;
        String userId = SecurityUtils.getUserId();
        ScheduleOption apiOption = null;
        try {
        	session = sessionFactory.openSession();

            GlamScheduleOption glamGroup = (GlamScheduleOption) session.createCriteria(GlamScheduleOption.class).add(Expression.eq("optionid", optionId)).uniqueResult();
            if (glamGroup == null) {
            	ResultUtils.not_found(result);
            	return result;
            }
            
            Transaction tx = session.beginTransaction();
            glamGroup.setIsActive(false);
            glamGroup.setLastChangedBy(userId);
            // The entity was loaded in this session, and its changed flag and changer are written
            // at commit.
            session.update(glamGroup);
			tx.commit();

            ConverterScheduleOption conv = new ConverterScheduleOption();
			// The returned option is converted after the commit and shows the inactive state.
			apiOption = conv.toAPIInstance(glamGroup);
		} catch (Exception ex) {
			if (session != null && session.getTransaction() != null) session.getTransaction().rollback();
			ResultUtils.internal_error(result);

			return result;
        } finally {
            if (session != null) session.close();
        }
        result.setResult(apiOption);
        ResultUtils.ok(result);
        return result;
    }

    @PUT
    @Path("/options/{optionId}/depends/{parentId}")
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"GLAM_ADMIN"})
    public ServiceResult<ScheduleOption, ServiceErrorList> dependOption(@PathParam("optionId") Integer optionId, @PathParam("parentId") Integer parentId) throws IOException {
        // Re-parents the path option under the path parent by replacing its parent id, records the
        // caller as last changer, and returns the converted option.
        ServiceResult<ScheduleOption, ServiceErrorList> result = new ServiceResult<ScheduleOption, ServiceErrorList>();
        ScheduleOption apiOption = null;
        Session session = null;
		String userId = SecurityUtils.getUserId();
        try {
        	session = sessionFactory.openSession();

        	Transaction tx = session.beginTransaction();

            ////////////////////////////////////////////////
            // look up option
            GlamScheduleOption glamOption = (GlamScheduleOption) session.createCriteria(GlamScheduleOption.class).add(Expression.eq("optionid", optionId)).uniqueResult();

            if (glamOption == null) {
            	ResultUtils.not_found(result);
            	return result;
            }
            
            glamOption.setLastChangedBy(userId);
            // Only the parent id changes. The option's value, group and active flag stay as
            // stored.
            glamOption.setOptionParentId(parentId);
            
            session.save(glamOption);

            tx.commit();

            ConverterScheduleOption conv = new ConverterScheduleOption();
			// Conversion happens after the commit, so the response shows the stored new parent.
			apiOption = conv.toAPIInstance(glamOption);
		} catch (Exception ex) {
			// On failure the result stays null and an internal error status is set on it.
			if (session != null && session.getTransaction() != null) session.getTransaction().rollback();
			ResultUtils.internal_error(result);
			return result;
        } finally {
            if (session != null) session.close();
        }
        result.setResult(apiOption);
        return result;
    }

}
