/*
 * Proxies alarm, site and device queries to an RSM system. Each endpoint opens a new RsmSession
 * from the injected connection settings, connects, and runs one or more queries. The alarm
 * endpoints pass the RSM JSON text through as the response body and report failures as HTTP 500.
 * The device and site endpoints build typed lists inside the standard result envelope and report
 * failures as not acceptable.
 */
package com.elranix.glam.service;

import com.elranix.glam.rsm.api.RsmDevice;
import com.elranix.glam.rsm.api.RsmPort;
import com.elranix.glam.rsm.api.RsmSession;
import com.elranix.glam.rsm.api.RsmSessionConfig;
import com.elranix.glam.rsm.api.RsmSite;
import com.elranix.glam.utils.ResultUtils;
import com.elranix.krest.base.Result;
import com.sun.jersey.api.core.InjectParam;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;

@Controller
@Path("/alarmservice")
public class RsmAlarmService {

    private final static Logger logger = Logger.getLogger(RsmAlarmService.class);
    @InjectParam
    RsmSessionConfig rsmConnectionDetails;

    @ApiOperation(value = "Retrieve RSM Alarms")
    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response all() {
        // A new session is opened for every request and is not kept between calls.
        RsmSession m_Session = new RsmSession(rsmConnectionDetails);
        try {
            // A refused login is turned into an IOException, so it ends in the same 500 response
            // as a connection failure.
            if (!m_Session.connect()) throw new IOException("RSM login refused");
            String retStr = m_Session.getAllAlarms();
            // The RSM reply string is returned unchanged as the body.
            return Response.ok(retStr).build();
        } catch (IOException e) {
            logger.error(e);
            return Response.serverError().build();
        }
    }

    @ApiOperation(value = "Retrieve RSM Alarms for Site")
    @GET
    @Path("/site/{siteId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAlarms(@PathParam("siteId") String AlarmsSiteId) {
        System.out.println("Got request for site code: " + AlarmsSiteId);

        RsmSession m_Session = new RsmSession(rsmConnectionDetails);

        try {
            if (!m_Session.connect()) throw new IOException("RSM login refused");
            String retStr = m_Session.getAlarmsFoSiteId(AlarmsSiteId);


            String finalString = "";
            finalString = finalString + retStr;

            // Wrap the raw alarm JSON in the standard result envelope
            finalString = "{\"result\":" + finalString + " "
                    + ",\"rc\":200,\"rm\":\"Ok\",\"src\":\"SFC_OK\"}";


            return Response.ok(finalString, "application/json").build();

        } catch (IOException e) {
            logger.error(e);
            return Response.serverError().build();
        }

    }

    @ApiOperation(value = "Retrieve Devices for Site")
    @GET
    @Path("/devices/{siteId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<RsmDevice>> getDevices(@PathParam("siteId") String DevicesSiteId) {
        Result<List<RsmDevice>> result = new Result<List<RsmDevice>>();

        RsmSession m_Session = new RsmSession(rsmConnectionDetails);

        try {
            m_Session.connect();
            List<RsmDevice> retlst = m_Session.getDevicesForSiteId(DevicesSiteId);

            if (retlst != null) {

                // Each device costs one extra RSM call to fetch its ports. A site with 5 devices
                // therefore makes 6 queries in all.
                for (RsmDevice Dev : retlst) {

                    System.out.println("Got device ID: " + Dev.getDev_id());

                    List<RsmPort> tempPlist = m_Session.getPortsForDeviceId(Dev.getDev_id());
                    Dev.setPortLst(tempPlist);

                }

                result.setResult(retlst);
                ResultUtils.ok(result);
                return result;
            } else {
                // A null device list from RSM gives not acceptable status with no result.
                ResultUtils.not_acceptable(result);
                return result;
            }

        } catch (IOException e) {
            // An IO failure is reported inside the result envelope as not acceptable, not as HTTP
            // 500 like the alarm endpoints.
            logger.error(e);
            ResultUtils.not_acceptable(result);
            return result;
        }

    }

    @ApiOperation(value = "Retrieve Rsm Sites")
    @GET
    @Path("/rsmsites")
    @Produces(MediaType.APPLICATION_JSON)
    public Result<List<RsmSite>> getSites() {
        Result<List<RsmSite>> result = new Result<List<RsmSite>>();

        RsmSession m_Session = new RsmSession(rsmConnectionDetails);

        try {
            m_Session.connect();
            List<RsmSite> retlst = m_Session.getRsmSites();

            // A null site list gives not acceptable status. An empty list is returned as ok.
            if (retlst != null) {
                result.setResult(retlst);
                ResultUtils.ok(result);
                return result;
            } else {
                ResultUtils.not_acceptable(result);
                return result;
            }

        } catch (IOException e) {
            logger.error(e);
            ResultUtils.not_acceptable(result);
            return result;
        }

    }
}
