package com.elranix.glam.service;

import com.elranix.glam.api.Lid;
import com.elranix.glam.converter.ConverterLid;
import com.elranix.glam.dao.LidDao;
import com.elranix.glam.dbo.GlamLidTrack;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.glam.validater.ValidateLid;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.krest.manager.validator.ValidationErrorList;
import com.sun.jersey.api.core.InjectParam;

import java.io.IOException;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.criterion.Criterion;
import org.springframework.stereotype.Component;

/**
 * The lids (GlamLidTrack): the daemon adds them, an administrator lists them to pick the lid a
 * discovered lock takes its details from (PUT /lock/update/from/lid/{lockId}).
 */
@Component
@Path("/lid")
public class GlamLidService {

    private static final Logger logger = Logger.getLogger(GlamLidService.class);

    @InjectParam
    LidDao daoLid;

    @RolesAllowed({"GLAM_NOC", "GLAM_ADMIN", "GLAM_SUPERVISOR", "GLAM_KEYHOLDER"})
    @GET
    @Path("/")
    @Produces(value = MediaType.APPLICATION_JSON)
    public Result<PaginationList<Lid>> all(
            @DefaultValue("25") @QueryParam("limit") int limit,
            @DefaultValue("0") @QueryParam("offset") int offset,
            @DefaultValue("description") @QueryParam("orderon") String orderOn,
            @DefaultValue("ASC") @QueryParam("orderby") String orderBy,
            @DefaultValue("") @QueryParam("description") String description) {

        Result<PaginationList<Lid>> result = new Result<>();
        PaginationList<Lid> lidResult = new PaginationList<>();
        lidResult.setQueryOffset(offset);
        lidResult.setQueryRowCount(limit);

        Criterion filter = daoLid.buildFilter(description);
        lidResult.setTotRowCount(daoLid.getCount(filter));
        ConverterLid conv = new ConverterLid();
        for (GlamLidTrack glamLid : daoLid.getList(limit, offset, orderOn, orderBy, filter)) {
            lidResult.getList().add(conv.toAPIInstance(glamLid));
        }

        result.setResult(lidResult);
        ResultUtils.ok(result);
        return result;
    }

    @RolesAllowed({"GLAM_DAEMON", "GLAM_ADMIN"})
    @POST
    @Path("/")
    @Produces(value = MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public ServiceResult<Lid, ServiceErrorList> addLid(Lid lid) throws IOException {
        ServiceResult<Lid, ServiceErrorList> result = new ServiceResult<>();
        if (lid == null) {
            ResultUtils.bad_request(result);
            return result;
        }
        result.setResult(lid);
        ValidationErrorList validationErrors = new ValidateLid().validate(lid);
        ServiceErrorList serviceErrorList = new ServiceErrorList();
        serviceErrorList.addAll(validationErrors.getValidationErrorList());
        if (serviceErrorList.getServiceErrorList().isEmpty()) {
            try {
                lid.setLidId(daoLid.add(new ConverterLid().toDBOInstance(lid)));
                ResultUtils.created(result);
            } catch (HibernateException ex) {
                logger.error("Could not add the lid. " + ex);
                ResultUtils.internal_error(result);
            }
        } else {
            ResultUtils.not_acceptable(result);
            result.setServiceResult(serviceErrorList);
        }
        return result;
    }
}
