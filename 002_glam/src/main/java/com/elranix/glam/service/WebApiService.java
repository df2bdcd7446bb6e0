/*
 * Serves stored SMS records over GET /web: outgoing and incoming messages filtered by query
 * parameters, and the list of SMS statuses. Each handler normalises its filters and asks
 * RequestUtils for the matching rows through the injected Hibernate session factory. It then wraps
 * the list in JSONWithPadding, so a callback parameter can turn the reply into JSONP.
 */
package com.elranix.glam.service;

import com.elranix.glam.utils.RequestUtils;
import com.elranix.interlock.dbo.InterlockSmsIncoming;
import com.elranix.interlock.dbo.InterlockSmsOutgoing;
import com.elranix.interlock.dbo.InterlockSmsStatus;
import com.sun.jersey.api.core.InjectParam;
import com.sun.jersey.api.json.JSONWithPadding;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/web")
public class WebApiService {

	private static final Logger logger = Logger.getLogger(WebApiService.class); 
	
	/**
	 * Every RequestUtils call receives this factory, and the handlers here open no sessions
	 * themselves.
	 */
	@InjectParam("sessionFactory")
	SessionFactory sesionfactory;
	
	@Path("/outgoing")
	@GET
	@Produces({"application/x-javascript", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	 public JSONWithPadding outgoing(@QueryParam("callback") String callback,@QueryParam("limit") int limit, @QueryParam("start") int start,@QueryParam("to") String to,@QueryParam("message") String message, @QueryParam("datestart") String datestart, @QueryParam("dateend") String dateend, @QueryParam("status") String status) 
	 {
		// A missing filter becomes the empty string and both double and single quotes are removed,
		// so RequestUtils always gets non-null text; for example to='0821' becomes 0821.
		to = to == null ? "" : to.replace("\"", "").replace("'", "");
		datestart = datestart == null ? "" : datestart.replace("\"", "").replace("'", "");
		dateend = dateend == null ? "" : dateend.replace("\"", "").replace("'", "");
		message = message == null ? "" : message.replace("\"", "").replace("'", "");
		status = status == null ? "" : status.replace("\"", "").replace("'", "");

		
		// limit and start are primitive ints, so JAX-RS passes 0 when either is absent from the
		// query.
		List<InterlockSmsOutgoing> SOlist = RequestUtils.getOutgoingSMS(limit,start,sesionfactory,to,message,datestart,dateend,status);
		
	     // The anonymous GenericEntity subclass keeps the List element type at run time, which the
	     // JSON and XML writers need to serialise the list.
	     return new JSONWithPadding(new GenericEntity<List<InterlockSmsOutgoing>>(SOlist) {}, callback);
	 }
	
	@Path("/incoming")
	@GET
	@Produces({"application/x-javascript", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	 public JSONWithPadding incoming(@QueryParam("callback") String callback,@QueryParam("limit") int limit, @QueryParam("start") int start,@QueryParam("from") String from,@QueryParam("message") String message, @QueryParam("datestart") String datestart, @QueryParam("dateend") String dateend, @QueryParam("status") String status) 
	 {
		// This is the same normalisation as in outgoing, applied to the sender filter instead of
		// the recipient.
		from = from == null ? "" : from.replace("\"", "").replace("'", "");
		datestart = datestart == null ? "" : datestart.replace("\"", "").replace("'", "");
		dateend = dateend == null ? "" : dateend.replace("\"", "").replace("'", "");
		message = message == null ? "" : message.replace("\"", "").replace("'", "");
		status = status == null ? "" : status.replace("\"", "").replace("'", "");
		
		
		List<InterlockSmsIncoming> SIlist = RequestUtils.getIncomingSMS(limit, start, sesionfactory, from,message, datestart,dateend,status);
		
	     return new JSONWithPadding(new GenericEntity<List<InterlockSmsIncoming>>(SIlist) {}, callback);
	 }
	
	@Path("/status")
	@GET
	@Produces({"application/x-javascript", MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	 public JSONWithPadding incoming(@QueryParam("callback") String callback) 
	 {		
		List<InterlockSmsStatus> Statuslist = RequestUtils.getSmsStatus(sesionfactory);
		
	     return new JSONWithPadding(new GenericEntity<List<InterlockSmsStatus>>(Statuslist) {}, callback);
	 }
}
