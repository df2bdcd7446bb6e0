package com.elranix.glam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.test.TestServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /kml (GlamKMLService): KML documents downloaded into Google Earth, a placemark to go to and
 * the layer tree of the system's map server.
 */
public class GlamKMLServiceTest {

    private static final String P = "GlamKMLServiceTest-";
    private static final String NOC = P + "noc";

    /**
     * The layer-tree test overwrites the shared system details, so the stored values are kept here
     * and restored after the class.
     */
    private static String geoserver;
    private static Point home;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.user(NOC, "GLAM_NOC");
        GlamSystemDetails details = ScheduleFixtures.systemDetails();
        geoserver = details.getSystemGeoserverURL();
        home = details.getSystemHomeCoodinates();
    }

    @AfterClass
    public static void restore() throws Exception {
        GlamSystemDetails details = ScheduleFixtures.systemDetails();
        details.setSystemGeoserverURL(geoserver);
        details.setSystemHomeCoodinates(home);
        TestServer.update(details);
    }

    /** The go-to document is one placemark at the point asked for, named by the (escaped) description. */
    @Test
    public void gotoIsAPlacemarkAtThePoint() throws Exception {
        // "Gate%20%3C2%3E" is the percent-encoding of "Gate <2>".
        TestServer.Reply reply = TestServer.call("GET", "/kml/goto?description=Gate%20%3C2%3E&longitude=28.5&latitude=-26.25", NOC, null);

        assertEquals(200, reply.status);
        String file = reply.header("content-disposition");
        // The file name keeps the description unescaped; only the part after the last underscore
        // is checked.
        assertTrue(file, file.startsWith("attachment; filename=") && file.endsWith("_Gate <2>.kml"));
        // Inside the KML the angle brackets are escaped as entities.
        assertTrue(reply.text, reply.text.contains("<Placemark><name>Gate &lt;2&gt;</name>"));
        // KML coordinates are longitude, latitude and altitude, in that order.
        assertTrue(reply.text, reply.text.contains("<coordinates>28.5,-26.25,0</coordinates>"));
    }

    /** The layer tree links to the map server stored in the system details and opens on the stored home. */
    @Test
    public void layerTreeUsesTheStoredMapServerAndHome() throws Exception {
        GlamSystemDetails details = ScheduleFixtures.systemDetails();
        details.setSystemGeoserverURL("http://127.0.0.1:8095/geoserver");
        details.setSystemHomeCoodinates(new GeometryFactory().createPoint(new Coordinate(27.75, -25.5)));
        TestServer.update(details);

        TestServer.Reply reply = TestServer.call("GET", "/kml/generate", NOC, null);

        assertEquals(200, reply.status);
        String kml = reply.text;
        assertTrue(kml, kml.contains("<href><![CDATA[http://127.0.0.1:8095/geoserver/wms?service=WMS&request=GetMap"));
        assertTrue(kml, kml.contains("layers=kses:glam_access_point&styles=glam_commissioned_only"));
        assertTrue(kml, kml.contains("<longitude>27.75</longitude><latitude>-25.5</latitude>"));
        // The image link uses the map server's host and port without its /geoserver path.
        assertTrue(kml, kml.contains("<href>http://127.0.0.1:8095/images/key_status.png</href>"));
    }

    /** Only administrators and the NOC may download the layer tree. */
    @Test
    public void keyholderMayNotDownloadTheLayerTree() throws Exception {
        // A user with only the keyholder role.
        TestServer.user(P + "keyholder", "GLAM_KEYHOLDER");

        assertEquals(403, TestServer.call("GET", "/kml/generate", P + "keyholder", null).status);
    }
}
