/*
 * A JAX-RS GET endpoint that forwards a report request to a remote BIRT viewer and streams the
 * returned bytes back to the caller as a file attachment. The file is named from the __report and
 * __format query parameters. Roughly the first kilobyte of the response is scanned for a viewer
 * exception marker, which turns the reply into a 404. A Jersey client is created for each request
 * and destroyed either after streaming finishes or in the error handlers.
 */
package com.elranix.glam.service;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.core.InjectParam;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
@Path("/report_viewer")
public class GlamReportViewerService {
	
	private final static Logger logger = Logger.getLogger(GlamReportViewerService.class);
	
	@InjectParam("birtURL")
	String birtURL;
	
	@InjectParam("birtRequestTimeout")
	Integer birtRequestTimeout;
	
	@GET
	@Path("/run")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response all(@Context UriInfo queryInfo) {
		
		// The raw, undecoded query is kept so it can be forwarded verbatim; the decoded map is
		// only read locally.
		String query = queryInfo.getRequestUri().getRawQuery();
		MultivaluedMap<String, String> mappedQueryInfo = queryInfo.getQueryParameters(true);
		
		String extension = "csv"; // default
		if (mappedQueryInfo.containsKey("__format")) {
			extension = mappedQueryInfo.getFirst("__format");
		}
		
		String reportName = "report"; // default
		boolean containsReport = false;
		if (mappedQueryInfo.containsKey("__report")) {
			containsReport = true;
			String report = mappedQueryInfo.getFirst("__report");
			// For "/reports/sales.rptdesign" the last segment is "sales.rptdesign", which becomes
			// "sales"; if split yields no items, the default "report" stays.
			String[] reportItems = report.split("/");
			if (reportItems != null && reportItems.length > 0) {
				reportName = reportItems[reportItems.length - 1];
				reportName = reportName.replace(".rptdesign", "");
			}
		}
		
		// A missing __report ends the request with 412 before any remote call is made.
		if (!containsReport) {
			logger.error("Needs a __report parameter");
			return Response.status(Status.PRECONDITION_FAILED).build();
		}
		
		// With __report "/reports/sales.rptdesign" and no __format this gives "sales.csv".
		String fileName = String.format("%s.%s", reportName, extension);
		
		if (logger.isInfoEnabled()) {
			logger.info(String.format("Save file as %s.%s", fileName, extension));
		}

		// Every original parameter, including __report and __format, is passed on unchanged.
		String uri = String.format("%s/report_viewer/run?%s", birtURL, query);
		if (logger.isInfoEnabled()) {
			logger.info("Request report @ ["+uri+"]");
		}
		
		final ClientConfig config = new DefaultApacheHttpClientConfig();
		
		final Client client = Client.create(config);
		try {
			// The remote call happens here, before this method returns; in Jersey a non-2xx status
			// throws UniformInterfaceException.
			final InputStream inputStream =	 client.resource(uri).accept(MediaType.APPLICATION_OCTET_STREAM).get(InputStream.class);

			// The body is written after this method returns, so closing the stream and destroying
			// the client belong to this writer.
			StreamingOutput outputStream = new StreamingOutput() {
			    public void write(OutputStream output) throws IOException, WebApplicationException {
			       
			    	try{
						int maxCheckResponseSize = 1024;
						boolean reading = true;
						int readCount = 0;
						
						StringBuilder sb = new StringBuilder();
						
						boolean checkForException = true;
						while(reading){
							int value = inputStream.read();
							if(value < 0){
								reading = false;
								break;
							}
							// Each byte is sent before the marker check, so part of an error page
							// may already be sent when the 404 is raised.
							output.write(value);
							
							// brute force check for exception when reading the beginning of the response stream
							if(checkForException){
								sb.append((char) value);
								if(sb.toString().contains("org.eclipse.birt.report.exception.ViewerException")){
									throw new WebApplicationException(Status.NOT_FOUND);
								}
								else if(readCount >= maxCheckResponseSize){
									// The check stops once readCount reaches 1024, so only about
									// the first 1025 bytes are ever searched.
									checkForException = false;
								}
							}
							
							readCount++;
							if(readCount % maxCheckResponseSize == 0){
								output.flush();
							}
						}
						
						output.flush();
					}
					catch(WebApplicationException ex){
						// This rethrows the marker's own exception with a 404 response; any other
						// failure while copying becomes a 500.
						throw new WebApplicationException(new FileNotFoundException("Report not found!"), Response.status(Status.NOT_FOUND).build());
					}
					catch(Exception ex){
						throw new WebApplicationException(new Exception("General exception when running report!"), Response.serverError().build());
					}
					finally{
						// The nested finally destroys the client even if closing the stream
						// throws.
						try{
							inputStream.close();
						}
						finally{
							client.destroy();
						}
					}
			    }
			};
			
			return Response.ok(outputStream).header("content-disposition","attachment; filename="+fileName).build();
		} catch (UniformInterfaceException ex) {
			// Streaming never started, so the client has to be destroyed here.
			client.destroy();
			logger.error("Failed to retrieve report. " + ex.getMessage());
			ex.printStackTrace();
		} catch (Exception ex) {
			client.destroy();
			if(ex instanceof FileNotFoundException){
				return Response.status(Status.NOT_FOUND).build();
			}
			logger.error("General error retrieving report. " + ex.getMessage());
			ex.printStackTrace();
		}
		return Response.serverError().build();
	}
	
	
}
