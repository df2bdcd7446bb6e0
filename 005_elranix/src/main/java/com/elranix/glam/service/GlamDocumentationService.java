/*
 * Serves files from a configured document root for any path under /docs, streaming each file back
 * to the client. The request path is mapped to a file-system path under documentRootDirectory. A
 * path with no dot in its last few characters is treated as a directory and gets index.html
 * appended. The result is canonicalised and answered with 404 unless it lies inside the root. The
 * file is copied byte by byte, and the first kilobyte is scanned for a BIRT viewer exception
 * marker, which turns the response into a 404.
 */
package com.elranix.glam.service;

import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.core.InjectParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
@Path("/docs")
public class GlamDocumentationService {
    
    private static final Logger logger = Logger.getLogger(GlamDocumentationService.class);
    
    /**
     * Injected under the name documentRootDirectory; every served path is resolved relative to it.
     */
    @InjectParam("documentRootDirectory")
    String documentRootDirectory;

    @GET
    @Path("/{s:.*}")
    public Response all( @Context UriInfo queryInfo) {
        String tmpPath = documentRootDirectory;
        
        System.out.println(queryInfo.getRequestUri());
        
        queryInfo.getRequestUri().getQuery();
        queryInfo.getQueryParameters(true);
        // Removes every occurrence of "docs", not only the leading segment, then turns slashes
        // into the platform separator; for example, "docs/guide/intro.html" becomes
        // "/guide/intro.html".
        String relativePath = queryInfo.getPath().replace("docs", "");
        relativePath = relativePath.replace("/", File.separator);

        // The separator added here usually meets the one already at the start of relativePath, and
        // getCanonicalPath below collapses the doubled separator.
        String absolutePath = tmpPath + File.separator + relativePath;
        System.out.println("absolutePath " +  absolutePath);

        // Searches for a dot only in the last six characters. For ".../guide/intro.html" the dot
        // is five from the end and is found; for ".../guide" none is found, so index.html is
        // appended. A path shorter than six characters gives a negative start, which indexOf
        // treats as 0.
        int containsDot = absolutePath.indexOf(".",(absolutePath.length() - 6) ); 
        // 6 is there because we lookup from beginning of last x chars

        // This check is for when user is just trying to get doc page. 
        if (containsDot == -1) {
            absolutePath += File.separator + "index.html";
        }

        try {
            // Only serve files that lie inside the document root
            String rootPath = new File(tmpPath).getCanonicalPath();
            // Both paths are canonicalised so ".." segments and symbolic links are resolved before
            // the prefix test. Appending the separator stops a sibling folder such as "root2" from
            // matching a root named "root".
            String requestedPath = new File(absolutePath).getCanonicalPath();
            if (!requestedPath.startsWith(rootPath + File.separator)) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // The file is opened before the response is built, so a missing file throws
            // FileNotFoundException here and becomes a 404 in the catch below instead of failing
            // mid-stream.
            final InputStream inputStream = new FileInputStream(absolutePath);

            StreamingOutput outputStream = new StreamingOutput() {
                @Override
                public void write(OutputStream output) throws IOException, WebApplicationException {
                    try {
                        // Only bytes read before readCount reaches 1024 are collected into sb and
                        // searched for the marker; after that, bytes are just copied. Each byte is
                        // cast straight to a char, so the search can only match single-byte text.
                        int maxCheckResponseSize = 1024;
                        boolean reading = true;
                        int readCount = 0;
                        StringBuilder sb = new StringBuilder();
                        boolean checkForException = true;

                        while (reading) {
                            int value = inputStream.read();
                            if (value < 0) {
                                reading = false;
                            } else {

                                // Send data back to client
                                output.write(value);

                                // Check for exceptions if we haven't flagged it yet
                                if (checkForException) {
                                    sb.append((char) value);
                                    // The whole buffer is searched again after each appended byte,
                                    // so the marker is caught as soon as its last byte arrives.
                                    if (sb.toString().contains("org.eclipse.birt.report.exception.ViewerException")) {
                                        throw new WebApplicationException(Response.Status.NOT_FOUND);
                                    }
                                    if (readCount >= maxCheckResponseSize) {
                                        checkForException = false;
                                    }
                                }

                                readCount++;
                                // Flushes every 1024 bytes so large files reach the client in
                                // pieces; the final flush after the loop sends the remainder.
                                if (readCount % 1024 == 0) {
                                    output.flush();
                                }
                            }
                        }
                        output.flush();
                    } catch (WebApplicationException ex) {
                        throw new WebApplicationException(
                                new FileNotFoundException("Report not found!"),
                                Response.status(Response.Status.NOT_FOUND).build());
                    } catch (Exception ex) {
                        throw new WebApplicationException(
                                new Exception("General exception when running report!"),
                                Response.serverError().build());
                    }
                }
            };
            return Response.ok(outputStream).build();
        } catch (UniformInterfaceException ex) {
            logger.error("Failed to retrieve documentation file. " + ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            // Only a missing file gives 404; other errors are logged and fall through to the 500
            // below.
            if (ex instanceof FileNotFoundException) {
                return Response.status(Response.Status.NOT_FOUND).build();
        }
            logger.error("General error retrieving documentation file. " + ex.getMessage());
            ex.printStackTrace();
        }
        return Response.serverError().build();
    }
}
