package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;

import com.elranix.test.TestServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * /report_viewer in the running web service forwards the report request to the report server
 * (setting glam.birt.url) and hands its answer back as a file named after the report. The report
 * server here is a small HTTP server of the test, on a free loopback port that the resource is
 * pointed at for the test.
 */
public class GlamReportViewerServiceTest {

    private HttpServer reportServer;
    private Object resource;
    private Field birtUrl;
    private String previousUrl;
    private volatile String forwardedQuery;

    @Before
    public void startReportServer() throws Exception {
        reportServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        reportServer.createContext("/birt/report_viewer/run", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                forwardedQuery = exchange.getRequestURI().getQuery();
                byte[] csv = "lock,opened\nL1,3\n".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, csv.length);
                OutputStream out = exchange.getResponseBody();
                out.write(csv);
                out.close();
            }
        });
        reportServer.start();
        resource = TestServer.bean("glamReportViewerService");
        birtUrl = GlamReportViewerService.class.getDeclaredField("birtURL");
        birtUrl.setAccessible(true);
        previousUrl = (String) birtUrl.get(resource);
        birtUrl.set(resource, "http://127.0.0.1:" + reportServer.getAddress().getPort() + "/birt");
    }

    @After
    public void stopReportServer() throws Exception {
        birtUrl.set(resource, previousUrl);
        reportServer.stop(0);
    }

    @Test
    public void reportIsFetchedFromTheReportServerAsAFile() throws Exception {
        TestServer.Reply report = TestServer.call("GET", "/report_viewer/run?__report=reports/lock_usage.rptdesign&__format=csv&site=7", null, null);
        assertEquals(200, report.status);
        assertEquals("attachment; filename=lock_usage.csv", report.header("content-disposition"));
        assertEquals("lock,opened\nL1,3\n", report.text);
        assertEquals("__report=reports/lock_usage.rptdesign&__format=csv&site=7", forwardedQuery);

        // without a report name nothing is asked of the report server
        assertEquals(412, TestServer.call("GET", "/report_viewer/run?__format=pdf", null, null).status);
    }
}
