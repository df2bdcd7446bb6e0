/*
 * Runs a REST operation given as a lambda and turns its outcome into a status on the caller's
 * Result. The three public entry points differ only in the success status they request. The
 * private execute builds the caller's UserInfo, invokes the lambda, stores its value and sets the
 * status, or maps a thrown exception to an error status. The same Result object is filled and
 * returned.
 */
package com.elranix.glam.handler;

import com.elranix.glam.flow.UserInfo;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.utils.SecurityUtils;
import com.elranix.krest.base.Result;
import com.elranix.sog.logic.exception.EntityNotFoundException;
import com.elranix.sog.logic.exception.ForbiddenException;
import com.elranix.sog.logic.exception.GlamException;

import javax.ws.rs.core.SecurityContext;

import org.hibernate.HibernateException;

public class RestHandler  {

    enum eOutputResult {
        OK, CREATED, UPDATED
    }

    @FunctionalInterface
    public interface IRestHandler<E> {
        E perform(UserInfo userInfo) throws GlamException;
    }

    private static <E> Result<E> execute(eOutputResult outputResult, Result<E> result, SecurityContext security, IRestHandler<E> x) {
        try {
            // Role checks are deferred to the JAX-RS SecurityContext through the lambda.
            final UserInfo userInfo = new UserInfo(SecurityUtils.getUserId(), (checkRole) -> security.isUserInRole(checkRole));
            E performResult = x.perform(userInfo);
            // Only reached when perform succeeds; on any exception the result value is left unset.
            result.setResult(performResult);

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
            ResultUtils.forbidden(result, "SFC_FORBIDDEN");
        } catch (EntityNotFoundException ex) {
            ResultUtils.not_found(result);
        } catch (GlamException ex) {
            ResultUtils.invalid_request(result);
        } catch (Exception ex) {
            ResultUtils.internal_error(result);
        }

        return result;
    }

    public static <E> Result<E> execute(Result<E> result, SecurityContext security, IRestHandler<E> x) {
        return execute(eOutputResult.OK, result, security, x);
    }

    public static <E> Result<E> updated(Result<E> result, SecurityContext security, IRestHandler<E> x) {
        return execute(eOutputResult.UPDATED, result, security, x);
    }

    public static <E> Result<E> created(Result<E> result, SecurityContext security, IRestHandler<E> x) {
        return execute(eOutputResult.CREATED, result, security, x);
    }

}
