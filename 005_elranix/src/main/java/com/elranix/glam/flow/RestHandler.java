/*
 * Wraps a REST operation so it receives the caller's identity and roles, then stores the
 * operation's value in the given Result. It sets the Result's status to ok, created or updated, or
 * to an error status chosen by the exception type. The three public entry points differ only in
 * which success status they request.
 */
package com.elranix.glam.flow;

import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.Result;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.ForbiddenException;
import com.elranix.sog.logic.exception.GlamException;

import javax.ws.rs.core.SecurityContext;

import org.hibernate.HibernateException;

public class RestHandler {

	enum eOutputResult {
		OK,
		CREATED,
		UPDATED
	}
	
	@FunctionalInterface
	public interface IRestHandler<E> {
		E perform( UserInfo userInfo ) throws GlamException;
	}
	
	private static <E> Result<E> execute(eOutputResult outputResult, Result<E> result, SecurityContext security, IRestHandler<E> x)  {
		try {
			// Role checks are deferred to the request's SecurityContext each time hasRole is
			// called.
			UserInfo userInfo = new UserInfo(SecurityUtils.getUserId(), checkRole -> security.isUserInRole(checkRole));
			E performResult = x.perform(userInfo);
			result.setResult(performResult);
			
			// The status is set only after setResult, so on failure the Result holds no value from
			// this operation.
			switch (outputResult) {
				case CREATED:
					ResultUtils.created(result);
					break;
				case UPDATED:
					ResultUtils.updated(result);
					break;
				default:
					ResultUtils.ok(result);
					break;
			}
		} catch (HibernateException ex) {
        	ResultUtils.internal_error(result);
        } catch (ForbiddenException ex) {
        	// ForbiddenException and EntityNotFoundException are caught before GlamException so
        	// that, where they extend it, they still get their own statuses instead of
        	// invalid_request.
        	ResultUtils.forbidden(result, "SFC_FORBIDDEN");
        } catch (EntityNotFoundException ex) {
        	ResultUtils.not_found(result);
        } catch (GlamException ex) {
        	ResultUtils.invalid_request(result);
        } catch (Exception ex) {
        	// Any other exception, including one thrown while building UserInfo, becomes
        	// internal_error, and nothing is rethrown, so the Result is always returned.
        	ResultUtils.internal_error(result);
        }
        
        return result;
	}
	
	public static <E> Result<E> execute(Result<E> result, SecurityContext security, IRestHandler<E> x) {		
		return execute(eOutputResult.OK, result, security, x);
	}
	
	public static <E> Result<E> updated(Result<E> result, SecurityContext  security,IRestHandler<E> x) {		
		return execute(eOutputResult.UPDATED, result, security, x);
	}
	
	public static <E> Result<E> created(Result<E> result, SecurityContext  security,IRestHandler<E> x) {		
		return execute(eOutputResult.CREATED, result, security, x);
	}
}
