/*
 * Serves the /user REST resource, which lists users with filters and pagination and fetches a
 * single user by id. Both handlers build a UserDao on the injected SessionFactory and copy the
 * database InterlockUser fields one by one into the API User type. The listing passes a single
 * Criterion, built from the id, name and phone filters, to a paged query and records the total
 * match count beside the page.
 */
package com.elranix.glam.service;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.interlock.api.User;
import com.elranix.interlock.dao.UserDao;
import com.elranix.interlock.dbo.InterlockUser;
import com.elranix.interlock.manager.dbo.PageResult;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.sun.jersey.api.core.InjectParam;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

@Component
@Path("/user")
public class InterlockUserService {
	/**
	 * Declared for this resource.
	 */
	private static final Logger logger = Logger.getLogger(InterlockUserService.class);

	/**
	 * Injected from the Spring bean "sessionFactory" and given to each new UserDao.
	 */
	@InjectParam("sessionFactory")
	SessionFactory sesionfactory;

	/**
	 * Lists users a page at a time, 25 rows from offset 0 by default. The filter is built from
	 * userIds, firstName, lastName and contactCell.
	 */
	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<PaginationList<User>> all(
				@DefaultValue("25") @QueryParam("limit") int limit,
				@DefaultValue("0") @QueryParam("offset") int offset,
				@DefaultValue("name") @QueryParam("orderon") String orderOn,
				@DefaultValue("ASC")@QueryParam("orderby") String orderBy,
				@DefaultValue("") @QueryParam("reqState") String reqState,
				@DefaultValue("") @QueryParam("apIds") String apIds, 
				@DefaultValue("") @QueryParam("userIds") String userIds, 
				@DefaultValue("") @QueryParam("firstName") String firstName,
				@DefaultValue("") @QueryParam("lastName") String lastName,
				@DefaultValue("") @QueryParam("contactCell") String contactCell){
		Result<PaginationList<User>> result = new Result<PaginationList<User>>();
		PaginationList<User> list = new PaginationList<User>();
		result.setResult(list);
		
		list.setQueryOffset(offset);
		list.setQueryRowCount(limit);

		UserDao daoUser = new UserDao();
		daoUser.setSessionFactory(sesionfactory);
		
		// Build Filter
		Criterion critUser = daoUser.buildRequestUser(userIds, firstName, lastName, contactCell);
		
		// The total count spans all users matching the filter, independent of limit.
		PageResult<InterlockUser> daoResult = daoUser.findInterlockUsers(offset, limit, critUser);
		list.setTotRowCount(daoResult.getCount());
		List<InterlockUser> users = daoResult.getList();
		// A null list from the DAO leaves the page empty and still answers ok.
		if(users != null){
			System.out.println("num erq: " + users.size());
			for(InterlockUser interlockUser:users){
				// Copies id, names, email and cell phone. The same field mapping is repeated in
				// getSingleUser, so changes must be made in both places.
				User u = new User();
				u.setUserId(interlockUser.getUserId());
				u.setFirstName(interlockUser.getUserFirstname());
				u.setLastName(interlockUser.getUserLastname());
				u.setContactEmail(interlockUser.getUserContactEmail());
				u.setContactCell(interlockUser.getUserContactCell());
				
				list.getList().add(u);
			}
		}
		ResultUtils.ok(result);
		return result;
	}

	/**
	 * The id is passed to the DAO as a string with no parsing here. An unknown user still answers
	 * ok, with a null result.
	 */
	@GET
	@Path("/{userId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Result<User> getSingleUser(@PathParam("userId") String userId){
		Result<User> result = new Result<User>();
		UserDao daoUser = new UserDao();
		daoUser.setSessionFactory(sesionfactory);
		InterlockUser user = daoUser.findSingleUser(userId);
		if(user!=null){
			User u = new User();
			u.setUserId(user.getUserId());
			u.setFirstName(user.getUserFirstname());
			u.setLastName(user.getUserLastname());
			u.setContactEmail(user.getUserContactEmail());
			u.setContactCell(user.getUserContactCell());
			result.setResult(u);
		}
		ResultUtils.ok(result);
		return result;
	}


}
