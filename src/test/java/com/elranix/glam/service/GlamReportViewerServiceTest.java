package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;

import com.elranix.test.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.OutsideServers;

/**
 * /report_viewer in the running web service forwards the report request to the report viewer
 * (setting glam.birt.url) and hands its answer back as a file named after the report. The viewer
 * is its stand-in (standin.OutsideServers, /birt), started in-process on a free loopback port that
 * the resource is pointed at for the test.
 */
public class GlamReportViewerServiceTest {

    private HttpServer outside;
    private Object resource;
    private Field birtUrl;
    private String previousUrl;

    @Before
    public void startReportViewer() throws Exception {
        // Port 0 binds a free port, read back below to build the URL.
        outside = OutsideServers.start(0);
        resource = TestServer.bean("glamReportViewerService");
        // The private field glam.birt.url sets is overwritten by reflection on the running bean.
        birtUrl = GlamReportViewerService.class.getDeclaredField("birtURL");
        birtUrl.setAccessible(true);
        // Kept so @After can point the shared bean back at its own viewer.
        previousUrl = (String) birtUrl.get(resource);
        birtUrl.set(resource, "http://127.0.0.1:" + outside.getAddress().getPort() + "/birt");
    }

    @After
    public void stopReportViewer() throws Exception {
        birtUrl.set(resource, previousUrl);
        outside.stop(0);
    }

    @Test
    public void reportIsFetchedFromTheReportViewerAsAFile() throws Exception {
        TestServer.Reply report = TestServer.call("GET", "/report_viewer/run?__report=reports/lock_usage.rptdesign&__format=csv&site=7", null, null);
        assertEquals(200, report.status);
        // The file name is the report name with the format as extension: lock_usage.rptdesign with
        // csv gives lock_usage.csv.
        assertEquals("attachment; filename=lock_usage.csv", report.header("content-disposition"));
        // The viewer echoes the parameters it got. __format is not among them.
        assertEquals("name,value\n__report,reports/lock_usage.rptdesign\nsite,7\n", report.text);
    }

    @Test
    public void parameterValueWithSpaceAndAmpersandArrivesWhole() throws Exception {
        // %20 and %26 decode to a space and '&'. The value must reach the viewer as one parameter,
        // not split at '&'.
        TestServer.Reply report = TestServer.call("GET", "/report_viewer/run?__report=reports/lock_usage.rptdesign&__format=csv&site=North%20Gate%26b", null, null);
        assertEquals("name,value\n__report,reports/lock_usage.rptdesign\nsite,North Gate&b\n", report.text);
    }

    @Test
    public void unknownOrMissingReportIsRefused() throws Exception {
        // the viewer answers its error page for a design it does not have
        assertEquals(404, TestServer.call("GET", "/report_viewer/run?__report=reports/none.rptdesign&__format=csv", null, null).status);
        // without a report name nothing is asked of the viewer
        assertEquals(412, TestServer.call("GET", "/report_viewer/run?__format=pdf", null, null).status);
    }
}
