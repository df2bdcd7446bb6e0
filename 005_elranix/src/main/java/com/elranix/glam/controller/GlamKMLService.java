/*
 * Serves KML documents for download from three GET endpoints. /kml/goto wraps query coordinates
 * and a name in a single placemark. /kml/generate and /kml/generate/mobile read the home
 * coordinates and WMS base URL from the system-details record and derive one WMS GetMap URL per
 * layer. Each URL is wrapped by folder() in a folder holding a network link, every folder shares
 * one camera element from lookAt(), and overlay() adds two screen images. Every endpoint builds
 * the whole document in a StringBuilder first, then hands it to a StreamingOutput that writes it
 * as the body of a response whose attachment file name carries a timestamp.
 */
package com.elranix.glam.controller;

import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.sun.jersey.api.core.InjectParam;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.annotation.security.RolesAllowed;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
@Path("/kml")
public class GlamKMLService {

    /**
     * Shared by all endpoints and by the anonymous writers. The complete KML text is logged only
     * when debug logging is enabled.
     */
    private static final Logger logger = LogManager.getLogger(GlamKMLService.class);
    /**
     * Supplies the system-details record. Both generate endpoints dereference its result without a
     * null check, so it must return an object.
     */
    @InjectParam
    SystemDetailDao daoSystemDetail;
    @Context
    ServletContext ctx;
    
    // DEFAULT LAYER NAME
    private static final String DEFAULT_LAYER               = "kses:glam_access_point";
    /**
     * These layer names fill the layers= parameter of the WMS URLs whenever the matching query
     * parameter is null or empty. DEFAULT_LAYER feeds both the commissioned and the uncommissioned
     * URLs.
     */
    private static final String DEFAULT_KEY_LAYER           = "kses:glam_access_object_key";
    private static final String DEFAULT_AP_DELETED_LAYER    = "kses:glam_access_point_deleted";

    // DEFAULT OVERLAY
    private static final String OVERLAY_LOCK_STATUS = "lock_status.png";
    private static final String OVERLAY_KEY_STATUS  = "key_status.png";

    // DEFAULT MOBILE LAYER
    private static final String DEFAULT_MOBILE_TRANS_LAYER = "kses:glam_mobile_transaction";
    /**
     * Only generateMobileKML uses these, as fallbacks for empty mobileTrans and mobilePoint
     * parameters.
     */
    private static final String DEFAULT_MOBILE_POINT_LAYER = "kses:glam_mobile_point";

    // Escapes XML special characters in text taken from the request
    private static String escapeXml(String text) {
        // Null comes back as null, and StringBuilder.append then writes the four characters null
        // into the document.
        if (text == null) {
            return null;
        }
        // The & is replaced first so that the ampersands of entities added by the later
        // replacements are not escaped again. For example, A&B<C becomes A&amp;B&lt;C rather than
        // A&amp;amp;B&amp;lt;C.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
 
    /**
     * Unlike the generate endpoints, this one is also open to the keyholder role. It returns a
     * one-placemark KML whose camera and pin sit at the given longitude and latitude. With no
     * query parameters both are 0.0, 0.0, with range 1900.
     */
    @RolesAllowed({"GLAM_ADMIN","GLAM_NOC", "GLAM_KEYHOLDER"})
    @GET
    @Path("/goto")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces("application/vnd.google-earth.kml+xml")
    public Response downloadImage(
            @DefaultValue("") @QueryParam("description") String description,
            @DefaultValue("0.0") @QueryParam("longitude") double longitude,
            @DefaultValue("0.0") @QueryParam("latitude") double latitude,
            @DefaultValue("0.0") @QueryParam("altitude") double altitude,
            @DefaultValue("1900") @QueryParam("range") int range,
            @DefaultValue("8.054858482363503e-013") @QueryParam("tilt") double tilt,
            @DefaultValue("-0.8407639811254589") @QueryParam("heading") double heading,
            @DefaultValue("#msn_ylw-pushpin") @QueryParam("style") String style
    ) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
        sb.append("<Document>");
        sb.append("<Placemark>");
        sb.append("<name>");
        // The description is escaped because it lands in element text. The empty default yields an
        // empty name element.
        sb.append(escapeXml(description));
        sb.append("</name>");
        // The camera block is written inline here, with the same element layout that lookAt()
        // produces.
        sb.append("<LookAt>");
        sb.append("<longitude>");
        sb.append(Double.toString(longitude));
        sb.append("</longitude>");
        sb.append("<latitude>");
        sb.append(Double.toString(latitude));
        sb.append("</latitude>");
        sb.append("<altitude>");
        sb.append(Double.toString(altitude));
        sb.append("</altitude>");
        sb.append("<range>");
        sb.append(Integer.toString(range));
        sb.append("</range>");
        sb.append("<tilt>");
        sb.append(Double.toString(tilt));
        sb.append("</tilt>");
        sb.append("<heading>");
        sb.append(Double.toString(heading));
        sb.append("</heading>");
        sb.append("</LookAt>");
        sb.append("<styleUrl>");
        // The style is escaped as well. The default #msn_ylw-pushpin contains no special
        // characters and passes through unchanged.
        sb.append(escapeXml(style));
        sb.append("</styleUrl>");
        sb.append("<Point>");
        // KML coordinates run longitude, latitude, altitude. The altitude here is fixed at 0,
        // while the altitude parameter only positions the camera. For example, longitude 10.5 and
        // latitude 45.25 give 10.5,45.25,0.
        sb.append("<coordinates>");
        sb.append(Double.toString(longitude));
        sb.append(",");
        sb.append(Double.toString(latitude));
        sb.append(",");
        sb.append("0");
        sb.append("</coordinates>");
        sb.append("</Point>");
        sb.append("</Placemark>");
        sb.append("</Document>");
        sb.append("</kml>");

        // The guard skips building the large log string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("KML: "+sb.toString());
        }
        
        // The container calls write only when it sends the body, after this method has returned.
        // setPath stores the finished builder and returns the same instance, so the object is
        // configured in the expression that creates it.
        StreamingOutput output = new StreamingOutput() {
            public StringBuilder m_Kml = null;

            public StreamingOutput setPath(StringBuilder kml) {
                m_Kml = kml;
                return this;
            }

            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {
                    // String.getBytes() produces the payload. FileNotFoundException is a subclass
                    // of IOException, so the first catch is tried first, and both branches just
                    // log the exception rather than propagating it.
                    output.write(m_Kml.toString().getBytes());
                } catch (FileNotFoundException ex) {
                    logger.error("{}", ex);
                } catch (IOException ex) {
                    logger.error("{}", ex);
                }
            }
        }.setPath(sb);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        // The pattern runs from year down to second, with an underscore between fields, and uses
        // the server's current time.
        String fileName = sdf.format(Calendar.getInstance().getTime());
        String attachFileName = null;

        // A non-empty description is appended after an underscore, so description Site gives
        // <timestamp>_Site.kml. An empty description gives <timestamp>.kml.
        if (description != null && !description.isEmpty()) {
            attachFileName = fileName+"_"+description+".kml";
        } else {
            attachFileName = fileName+".kml";
        }

        // Only the header and the entity are fixed here; the bytes are produced later by the
        // StreamingOutput above.
        return Response.ok(output).header("content-disposition", "attachment; filename=" + attachFileName).build();
    }

    /**
     * Builds a bare LookAt element from the given camera values. The generate endpoints call it
     * once and append its contents into every folder, so all network links share one viewpoint.
     */
    protected StringBuilder lookAt(double longitude, double latitude,
                                   double altitude, int range,
                                   double tilt, double heading) {
        StringBuilder sb = new StringBuilder();

        sb.append("<LookAt>");
        sb.append("<longitude>");
        sb.append(Double.toString(longitude));
        sb.append("</longitude>");
        sb.append("<latitude>");
        sb.append(Double.toString(latitude));
        sb.append("</latitude>");
        sb.append("<altitude>");
        sb.append(Double.toString(altitude));
        sb.append("</altitude>");
        sb.append("<range>");
        sb.append(Integer.toString(range));
        sb.append("</range>");
        sb.append("<tilt>");
        sb.append(Double.toString(tilt));
        sb.append("</tilt>");
        sb.append("<heading>");
        sb.append(Double.toString(heading));
        sb.append("</heading>");
        sb.append("</LookAt>");

        return sb;
    }

    /**
     * Builds one ScreenOverlay that is always visible, closed and drawn with an opaque white tint,
     * which leaves the image colours as they are. The id, name and both href parts are escaped.
     * The href is imageURL followed directly by image, so imageURL must end with a slash. The
     * placement strings go into attributes as given, all in fraction units.
     */
    protected StringBuilder overlay(String id, String name,
                                String imageURL, String image,
                                String overlayXY_X, String overlayXY_Y,
                                String screenXY_X, String screenXY_Y,
                                String sizeX, String sizeY) {
        StringBuilder sb = new StringBuilder();

        sb.append("<ScreenOverlay ");
        sb.append("id=\"");sb.append(escapeXml(id));sb.append("\">");
        sb.append("<name>");sb.append(escapeXml(name));sb.append("</name>");
        sb.append("<visibility>1</visibility>");
        sb.append("<open>0</open>");
        sb.append("<color>ffffffff</color>");
        sb.append("<Icon>");
        sb.append("<href>");sb.append(escapeXml(imageURL));
        sb.append(escapeXml(image));
        sb.append("</href>");
        sb.append("</Icon>");
        // overlayXY picks the point of the image that is pinned to screenXY on the screen, and 0,0
        // is the image's lower-left corner. With screenXY 0.01, 0.65, that corner lands 1% in from
        // the left edge and 65% up from the bottom.
        sb.append("<overlayXY ");sb.append("x=\"");sb.append(overlayXY_X);sb.append("\" ");sb.append("y=\"");sb.append(overlayXY_Y);sb.append("\" ");sb.append("xunits=\"fraction\" yunits=\"fraction\" />");
        sb.append("<screenXY ");sb.append("x=\"");sb.append(screenXY_X);sb.append("\" ");sb.append("y=\"");sb.append(screenXY_Y);sb.append("\" ");sb.append("xunits=\"fraction\" yunits=\"fraction\" />");
        // A size of -1 on both axes tells KML viewers to draw the image at its native dimensions.
        sb.append("<size ");sb.append("x=\"");sb.append(sizeX);sb.append("\" ");sb.append("y=\"");sb.append(sizeY);sb.append("\" ");sb.append("xunits=\"fraction\" yunits=\"fraction\" />");
        sb.append("</ScreenOverlay>");
        
        return sb;
    }

    /**
     * Wraps one network link in a named folder. The camera content is placed inside the
     * NetworkLink before its name. folderName, folderDesc and networkName are inserted without
     * escaping, and the callers pass fixed text. The open and visible flags become 1 or 0.
     */
    protected StringBuilder folder(String folderName, String folderDesc, String networkName,
            boolean open, boolean visible,
            StringBuilder sbLookat, StringBuilder url) {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<Folder>");
        sb.append("<name>");
        sb.append(folderName);
        sb.append("</name>");
        sb.append("<description>");
        sb.append(folderDesc);
        sb.append("</description>");
        sb.append("<NetworkLink>");
        sb.append(sbLookat);
        sb.append("<name>");
        sb.append(networkName);
        sb.append("</name>");
        if (open) {
            sb.append("<open>1</open>");
        } else {
            sb.append("<open>0</open>");
        }
        if (visible) {
            sb.append("<visibility>1</visibility>");
        } else {
            sb.append("<visibility>0</visibility>");
        }
        sb.append("<Url>");
        sb.append("<href><![CDATA[");
        // A ]]> inside the URL would end the CDATA section early, so it is split across two
        // sections. For example, a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>, which a parser reads
        // back as a]]>b. Ampersands in the WMS query need no escaping inside CDATA.
        sb.append(url.toString().replace("]]>", "]]]]><![CDATA[>"));
        sb.append("]]></href>");
        // onStop with a refresh time of 1 makes a viewer re-request the URL one second after the
        // camera stops moving, so the WMS output follows the current view.
        sb.append("<viewRefreshMode>onStop</viewRefreshMode>");
        sb.append("<viewRefreshTime>1</viewRefreshTime>");
        sb.append("</Url>");
        sb.append("</NetworkLink>");
        sb.append("</Folder>");

        return sb;
    }

    /**
     * Restricted to the admin and NOC roles. It builds four layer folders and two overlays. The
     * camera centre comes from the stored home coordinates, and only altitude, range, tilt and
     * heading are taken from the query.
     */
    @RolesAllowed({"GLAM_ADMIN","GLAM_NOC"})
    @GET
    @Path("/generate")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces("application/vnd.google-earth.kml+xml")
    public Response generateKML(
            @DefaultValue("") @QueryParam("description") String description,
            @DefaultValue("0.0") @QueryParam("longitude") double longitude,
            @DefaultValue("0.0") @QueryParam("latitude") double latitude,
            @DefaultValue("0.0") @QueryParam("altitude") double altitude,
            @DefaultValue("1900") @QueryParam("range") int range,
            @DefaultValue("8.054858482363503e-013") @QueryParam("tilt") double tilt,
            @DefaultValue("-0.8407639811254589") @QueryParam("heading") double heading,
            @DefaultValue("#msn_ylw-pushpin") @QueryParam("style") String style,
            @DefaultValue("") @QueryParam("lockLayer") String lockLayer,
            @DefaultValue("") @QueryParam("keyholderLayer") String keyholderLayer,
            @DefaultValue("") @QueryParam("apDeletedLayer") String apDeletedLayer,
            @DefaultValue("") @QueryParam("olLockStatus") String olLockStatus,
            @DefaultValue("") @QueryParam("olKeyStatus") String olKeyStatus
    ) {
        StringBuilder geoserverURL = new StringBuilder();        
        // The returned record is used directly, so a null here fails with a NullPointerException
        // before any KML is built.
        GlamSystemDetails systemDetails = daoSystemDetail.findFirstAndOnlyCreate();
        double lookLon = 0.0;
        double lookLat = 0.0;
        
        // With no home coordinates stored, the camera centres on 0.0, 0.0. X is read as longitude
        // and Y as latitude.
        if (systemDetails.getSystemHomeCoodinates() != null) {
            lookLon = systemDetails.getSystemHomeCoodinates().getX();
            lookLat = systemDetails.getSystemHomeCoodinates().getY();
        }

        // A null or empty stored URL falls back to a local default on port 8080. Whichever base is
        // chosen serves both the WMS requests and the image directory.
        if (systemDetails.getSystemGeoserverURL() != null && !systemDetails.getSystemGeoserverURL().isEmpty()) {
            geoserverURL.append(systemDetails.getSystemGeoserverURL());
        } else {
            geoserverURL.append("http://127.0.0.1:8080/geoserver");
        }

        // WMS layers overlay images
        if (olLockStatus == null || olLockStatus.isEmpty()) {
            // Empty query values select the default overlay file names declared at the top of the
            // class.
            olLockStatus = OVERLAY_LOCK_STATUS;
        }
        
        if (olKeyStatus == null || olKeyStatus.isEmpty()) {
            olKeyStatus = OVERLAY_KEY_STATUS;
        }

        // Overlay image directory
        String imgDirectory = "http://127.0.0.1:8080/images/";
        try {
            URL url = new URL(geoserverURL.toString());
            int port = url.getPort();

            // -1 means the URL has no port, so the protocol's default port is used
            if (port == -1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Default port used as URL does not specifiy one");
                }

                // getDefaultPort gives 80 for http and 443 for https. The 80 fallback covers
                // protocols without a default, so the port written into the directory is never -1.
                port = (url.getDefaultPort() == -1) ? 80 : url.getDefaultPort(); // safety => does not return -1 in case
            }

            imgDirectory = url.getProtocol() +"://"+ url.getHost() +":"+ port +"/images/";

            if (logger.isDebugEnabled()) {
                logger.debug("URL: "+imgDirectory);
            }
        } catch (MalformedURLException ex) {
            logger.error("Could not parse Geoserver URL.");
        }

        // The query ends with layers= so that each per-layer copy below can append its layer name
        // directly, followed by a styles parameter. From here on, geoserverURL serves only as a
        // shared prefix.
        geoserverURL.append("/wms?service=WMS&request=GetMap&format=application/vnd.google-earth.kmz+XML&width=1024&height=1024&srs=EPSG:4326&KMScore=50&KMAttr=true&legend=false&layers=");

        // Get Commissioned Access Point
        StringBuilder commissionedURL = new StringBuilder();
        // Each copy takes the prefix's content at this moment, so the four builders can be
        // extended independently without affecting one another.
        commissionedURL.append(geoserverURL);

        // Get Uncommissioned/Discoverde Access Point
        StringBuilder unCommissioned = new StringBuilder();
        unCommissioned.append(geoserverURL);

        // Get Keyholders
        StringBuilder keyholdersURL = new StringBuilder();
        keyholdersURL.append(geoserverURL);

        // Get Deleted Access Point
        StringBuilder deletedAPUrl = new StringBuilder();
        deletedAPUrl.append(geoserverURL);

        // lockLayer feeds both the commissioned and the uncommissioned URLs. The two are told
        // apart only by the styles value appended below.
        if (lockLayer != null && !lockLayer.isEmpty()) {
            commissionedURL.append(lockLayer);
            unCommissioned.append(lockLayer);
        } else {
            commissionedURL.append(DEFAULT_LAYER);
            unCommissioned.append(DEFAULT_LAYER);
        }

        if (keyholderLayer != null && !keyholderLayer.isEmpty()) {
            keyholdersURL.append(keyholderLayer);
        } else {
            keyholdersURL.append(DEFAULT_KEY_LAYER);
        }

        if (apDeletedLayer != null && !apDeletedLayer.isEmpty()) {
            deletedAPUrl.append(apDeletedLayer);
        } else {
            deletedAPUrl.append(DEFAULT_AP_DELETED_LAYER);
        }

        // With all defaults, the commissioned URL ends in
        // &layers=kses:glam_access_point&styles=glam_commissioned_only.
        commissionedURL.append("&styles=glam_commissioned_only");
        unCommissioned.append("&styles=glam_uncommissioned_only");
        keyholdersURL.append("&styles=glam_key");
        deletedAPUrl.append("&styles=glam_ap_deleted");

        // Built once from the stored home centre and the query camera values, then shared by every
        // folder call below.
        StringBuilder sbLookAt = lookAt(lookLon, lookLat, altitude, range, tilt, heading);

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // This document declares the KML 2.0 namespace URI, whereas downloadImage declares the 2.2
        // one.
        sb.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">");
        sb.append("<Document>");
        // Folder order sets the order in the viewer's tree: uncommissioned, commissioned,
        // keyholders, then deleted locks. Deleted locks is the only folder created closed and
        // hidden.
        sb.append(folder("Uncommissioned/Discoverde Lock", "Shows the system uncommissioned/discovered locks.", "Glam Lock", true, true, sbLookAt, unCommissioned));
        sb.append(folder("Commissioned Locks", "Shows the system commissioned locks.", "Glam Lock", true, true, sbLookAt, commissionedURL));
        sb.append(folder("Keyholders", "Shows the system keyholders.", "Glam Keyholders", true, true, sbLookAt, keyholdersURL));
        sb.append(folder("Deleted Locks", "Shows the system deleted locks.", "Glam Lock", false, false, sbLookAt, deletedAPUrl));

        // Overlay images
        // Id, Name, URL, Image, X, Y, screenX, screenY, sizeX, sizeY
        sb.append(overlay("Key Status", "Key Status", imgDirectory, olKeyStatus, "0", "0", "0.01", "0.02", "-1", "-1"));
        // Key status sits near the bottom-left at screen y 0.02, and lock status higher on the
        // left at y 0.65. Both use native image size.
        sb.append(overlay("Lock Status", "Lock Status", imgDirectory, olLockStatus, "0", "0", "0.01", "0.65", "-1", "-1"));

        sb.append("</Document>");
        sb.append("</kml>");

        if (logger.isDebugEnabled()) {
            logger.debug("KML: "+sb.toString());
        }

        // This is the same deferred writer as in downloadImage, holding this method's finished
        // document.
        StreamingOutput output = new StreamingOutput() {
            public StringBuilder m_Kml = null;

            public StreamingOutput setPath(StringBuilder kml) {
                m_Kml = kml;
                return this;
            }

            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {
                    output.write(m_Kml.toString().getBytes());
                } catch (FileNotFoundException ex) {
                    logger.error("{}", ex);
                } catch (IOException ex) {
                    logger.error("{}", ex);
                }
            }
        }.setPath(sb);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        // The name has a fixed Glam_ prefix and ignores the description, so every download is
        // named Glam_<timestamp>.kml.
        String fileName = "Glam_"+sdf.format(Calendar.getInstance().getTime());
        String attachFileName = fileName+".kml";

        return Response.ok(output).header("content-disposition", "attachment; filename=" + attachFileName).build();
    }

    /**
     * Behaves like generateKML but adds two folders for the mobile transaction and mobile point
     * layers, whose names can be set through mobileTrans and mobilePoint. The image directory,
     * overlays and camera are derived exactly as in generateKML.
     */
    @RolesAllowed({"GLAM_ADMIN","GLAM_NOC"})
    @GET
    @Path("/generate/mobile")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    @Produces("application/vnd.google-earth.kml+xml")
    public Response generateMobileKML(
            @DefaultValue("") @QueryParam("description") String description,
            @DefaultValue("0.0") @QueryParam("longitude") double longitude,
            @DefaultValue("0.0") @QueryParam("latitude") double latitude,
            @DefaultValue("0.0") @QueryParam("altitude") double altitude,
            @DefaultValue("1900") @QueryParam("range") int range,
            @DefaultValue("8.054858482363503e-013") @QueryParam("tilt") double tilt,
            @DefaultValue("-0.8407639811254589") @QueryParam("heading") double heading,
            @DefaultValue("#msn_ylw-pushpin") @QueryParam("style") String style,
            @DefaultValue("") @QueryParam("lockLayer") String lockLayer,
            @DefaultValue("") @QueryParam("keyholderLayer") String keyholderLayer,
            @DefaultValue("") @QueryParam("apDeletedLayer") String apDeletedLayer,
            @DefaultValue("") @QueryParam("mobileTrans") String mobileTrans,
            @DefaultValue("") @QueryParam("mobilePoint") String mobilePoint,
            @DefaultValue("") @QueryParam("olLockStatus") String olLockStatus,
            @DefaultValue("") @QueryParam("olKeyStatus") String olKeyStatus
    ) {
        StringBuilder geoserverURL = new StringBuilder();        
        // The same non-null requirement on the returned record applies here as in generateKML.
        GlamSystemDetails systemDetails = daoSystemDetail.findFirstAndOnlyCreate();
        double lookLon = 0.0;
        double lookLat = 0.0;
        
        if (systemDetails.getSystemHomeCoodinates() != null) {
            lookLon = systemDetails.getSystemHomeCoodinates().getX();
            lookLat = systemDetails.getSystemHomeCoodinates().getY();
        }

        if (systemDetails.getSystemGeoserverURL() != null && !systemDetails.getSystemGeoserverURL().isEmpty()) {
            geoserverURL.append(systemDetails.getSystemGeoserverURL());
        } else {
            geoserverURL.append("http://127.0.0.1:8080/geoserver");
        }

        // WMS layers overlay images
        if (olLockStatus == null || olLockStatus.isEmpty()) {
            olLockStatus = OVERLAY_LOCK_STATUS;
        }
        
        if (olKeyStatus == null || olKeyStatus.isEmpty()) {
            olKeyStatus = OVERLAY_KEY_STATUS;
        }
        
        // Overlay image directory
        String imgDirectory = "http://127.0.0.1:8080/images/";
        try {
            URL url = new URL(geoserverURL.toString());
            int port = url.getPort();

            // -1 means the URL has no port, so the protocol's default port is used
            if (port == -1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Default port used as URL does not specifiy one");
                }

                port = (url.getDefaultPort() == -1) ? 80 : url.getDefaultPort(); // safety => does not return -1 in case
            }

            imgDirectory = url.getProtocol() +"://"+ url.getHost() +":"+ port +"/images/";

            if (logger.isDebugEnabled()) {
                logger.debug("URL: "+imgDirectory);
            }
        } catch (MalformedURLException ex) {
            logger.error("Could not parse Geoserver URL.");
        }

        geoserverURL.append("/wms?service=WMS&request=GetMap&format=application/vnd.google-earth.kmz+XML&width=1024&height=1024&srs=EPSG:4326&KMScore=50&KMAttr=true&legend=false&layers=");

        // Get Commissioned Access Point
        StringBuilder commissionedURL = new StringBuilder();
        commissionedURL.append(geoserverURL);

        // Get Uncommissioned/Discoverde Access Point
        StringBuilder unCommissioned = new StringBuilder();
        unCommissioned.append(geoserverURL);

        // Get Keyholders
        StringBuilder keyholdersURL = new StringBuilder();
        keyholdersURL.append(geoserverURL);

        // Get Deleted Access Point
        StringBuilder deletedAPUrl = new StringBuilder();
        deletedAPUrl.append(geoserverURL);

        // Mobile Transaction
        StringBuilder mobileTransURL = new StringBuilder();
        // The two mobile builders copy the same WMS prefix and then receive their own layer and
        // styles values.
        mobileTransURL.append(geoserverURL);

        // Mobile Point
        StringBuilder mobilePointURL = new StringBuilder();
        mobilePointURL.append(geoserverURL);

        if (lockLayer != null && !lockLayer.isEmpty()) {
            commissionedURL.append(lockLayer);
            unCommissioned.append(lockLayer);
        } else {
            commissionedURL.append(DEFAULT_LAYER);
            unCommissioned.append(DEFAULT_LAYER);
        }

        if (keyholderLayer != null && !keyholderLayer.isEmpty()) {
            keyholdersURL.append(keyholderLayer);
        } else {
            keyholdersURL.append(DEFAULT_KEY_LAYER);
        }

        if (apDeletedLayer != null && !apDeletedLayer.isEmpty()) {
            deletedAPUrl.append(apDeletedLayer);
        } else {
            deletedAPUrl.append(DEFAULT_AP_DELETED_LAYER);
        }

        // An empty mobileTrans or mobilePoint falls back to the mobile default layers declared at
        // the top of the class.
        if (mobileTrans != null && !mobileTrans.isEmpty()) {
            mobileTransURL.append(mobileTrans);
        } else {
            mobileTransURL.append(DEFAULT_MOBILE_TRANS_LAYER);
        }

        if (mobilePoint != null && !mobilePoint.isEmpty()) {
            mobilePointURL.append(mobilePoint);
        } else {
            mobilePointURL.append(DEFAULT_MOBILE_POINT_LAYER);
        }

        commissionedURL.append("&styles=glam_commissioned_only");
        unCommissioned.append("&styles=glam_uncommissioned_only");
        keyholdersURL.append("&styles=glam_key");
        deletedAPUrl.append("&styles=glam_ap_deleted");
        // With defaults, the transaction URL ends in
        // &layers=kses:glam_mobile_transaction&styles=glam_transaction.
        mobileTransURL.append("&styles=glam_transaction");
        mobilePointURL.append("&styles=glam_point");

        StringBuilder sbLookAt = lookAt(lookLon, lookLat, altitude, range, tilt, heading);

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">");
        sb.append("<Document>");
        sb.append(folder("Uncommissioned/Discoverde Lock", "Shows the system uncommissioned/discovered locks.", "Glam Lock", true, true, sbLookAt, unCommissioned));
        sb.append(folder("Commissioned Locks", "Shows the system commissioned locks.", "Glam Lock", true, true, sbLookAt, commissionedURL));
        sb.append(folder("Keyholders", "Shows the system keyholders.", "Glam Keyholders", true, true, sbLookAt, keyholdersURL));
        // The two mobile folders go between keyholders and deleted locks, and both are open and
        // visible.
        sb.append(folder("Mobile Transactions", "Mobile transactions.", "Mobile Glam", true, true, sbLookAt, mobileTransURL));
        sb.append(folder("Mobile Points", "Mobile transactions.", "Mobile Glam", true, true, sbLookAt, mobilePointURL));
        sb.append(folder("Deleted Locks", "Shows the system deleted locks.", "Glam Lock", false, false, sbLookAt, deletedAPUrl));

        // Overlay images
        // Id, Name, URL, Image, X, Y, screenX, screenY, sizeX, sizeY
        sb.append(overlay("Key Status", "Key Status", imgDirectory, olKeyStatus, "0", "0", "0.01", "0.02", "-1", "-1"));
        sb.append(overlay("Lock Status", "Lock Status", imgDirectory, olLockStatus, "0", "0", "0.01", "0.65", "-1", "-1"));

        sb.append("</Document>");
        sb.append("</kml>");

        if (logger.isDebugEnabled()) {
            logger.debug("KML: "+sb.toString());
        }

        StreamingOutput output = new StreamingOutput() {
            public StringBuilder m_Kml = null;

            public StreamingOutput setPath(StringBuilder kml) {
                m_Kml = kml;
                return this;
            }

            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {
                    output.write(m_Kml.toString().getBytes());
                } catch (FileNotFoundException ex) {
                    logger.error("{}", ex);
                } catch (IOException ex) {
                    logger.error("{}", ex);
                }
            }
        }.setPath(sb);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String fileName = "Glam_"+sdf.format(Calendar.getInstance().getTime());
        String attachFileName = fileName+".kml";

        // The attachment name carries the same Glam_<timestamp>.kml form as generateKML, so the
        // two downloads cannot be told apart by name.
        return Response.ok(output).header("content-disposition", "attachment; filename=" + attachFileName).build();
    }
}
