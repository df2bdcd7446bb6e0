/*
 * Serves KML documents that a map viewer can open, each returned as a timestamped attachment. The
 * /goto endpoint turns its query parameters into a single placemark. The three /generate endpoints
 * read the one system-detail record for the home coordinates and the WMS server base URL, derive
 * an image directory from that URL's protocol, host and port, and build one WMS GetMap URL per
 * layer from the requested or default layer name plus a fixed style. Each URL is wrapped by
 * folder() in a refreshing network link that shares one lookAt() camera fragment, and overlay()
 * adds legend images. The injected iotEnabled and assetTrackingEnabled flags change layers, styles
 * and overlays only in generateKML.
 */
package com.elranix.glam.service;

import com.elranix.glam.dao.SystemDetailDao;
import com.elranix.glam.dbo.GlamSystemDetails;
import com.elranix.glam.utils.GeneralUtils;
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

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Spring component exposed as a JAX-RS resource under /kml. It keeps no per-request state in
 * fields: each endpoint builds its document in local builders, so concurrent requests do not share
 * output.
 */
@Component
@Path("/kml")
public class GlamKMLService {
	/**
	 * Used for error logging and for debug dumps of each whole document; the debug calls are
	 * guarded so the large concatenated string is only built when debug logging is on.
	 */
	private static final Logger logger = Logger
			.getLogger(GlamKMLService.class);


	/**
	 * Source of the system-detail record. Each generate method calls findFirstAndOnlyCreate once
	 * per request and dereferences the result without a null check, so the call must return a
	 * record.
	 */
	@InjectParam
	SystemDetailDao daoSystemDetail;
	/**
	 * Unboxed in plain if tests, so it must be injected non-null before generateKML runs; it picks
	 * the IoT lock layer, IoT styles, the IoT lock overlay and the IoT asset layer there.
	 */
	@InjectParam("iotEnabled")
	Boolean iotEnabled;
	/**
	 * Read only by generateKML, where it decides whether the asset URL gets a layer and whether
	 * the asset folder and asset overlay are written at all. Like iotEnabled it is unboxed and
	 * must not be null.
	 */
	@InjectParam("assetTrackingEnabled")
	Boolean assetTrackingEnabled;

	@Context
	ServletContext ctx;

	/**
	 * Default WMS layer names, each appended right after the trailing "layers=" of the GetMap URL
	 * whenever the matching query parameter is empty.
	 */
	private final static String DEFAULT_LAYER = "kses:glam_access_point";
	private final static String DEFAULT_LAYER_IOT = "kses:glam_iot_access_point";
	private final static String DEFAULT_KEY_LAYER = "kses:glam_access_object_key";
	private final static String DEFAULT_AP_DELETED_LAYER = "kses:glam_access_point_deleted";
	private final static String DEFAULT_ASSET_TRACKING_LAYER = "kses:glam_asset";
	private final static String DEFAULT_ASSET_TRACKING_IOT_LAYER = "kses:glam_iot_asset";
	/**
	 * Default legend image file names; overlay() appends one to the image directory, which ends in
	 * a slash, to form the icon href.
	 */
	private final static String OVERLAY_LOCK_STATUS = "lock_status.png";
	private final static String OVERLAY_LOCK_STATUS_IOT = "lock_status_iot.png";
	private final static String OVERLAY_KEY_STATUS = "key_status.png";
	private final static String OVERLAY_ASSET_STATUS = "asset_status.png";
	private final static String OVERLAY_ASSET_STATUS_IOT = "asset_status_iot.png";
	
	// Mobile
	private final static String DEFAULT_MOBILE_TRANS_LAYER = "kses:glam_mobile_transaction";
	/**
	 * This and the mobile transaction layer are used only by generateMobileKML, as the defaults
	 * for its two mobile folders.
	 */
	private final static String DEFAULT_MOBILE_POINT_LAYER = "kses:glam_mobile_point";

	// Escapes XML markup characters so free text cannot break the KML document.
	private static String escapeXml(String text) {
		// A null input returns null, which StringBuilder.append then writes as the text null.
		// Quotes are left alone because every call site puts the result in element content, not in
		// an attribute value.
		if (text == null) {
			return null;
		}
		// & must be replaced first. Otherwise the entities added by the later replaces would be
		// escaped again, so "a<b" would become "a&amp;lt;b" instead of "a&lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Builds a one-placemark document from the query parameters alone, with no database or flag
	 * lookup. The camera target and the point share the same longitude and latitude, and unlike
	 * the generate endpoints the keyholder role may call it.
	 */
	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC", "GLAM_KEYHOLDER" })
	@GET
	@Path("/goto")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces("application/vnd.google-earth.kml+xml")
	public Response downloadImage(
			@DefaultValue("") @QueryParam("description") String description,
			@DefaultValue("0.0") @QueryParam("longitude") double longitude,
			@DefaultValue("0.0") @QueryParam("latitude") double latitude,
			@DefaultValue("0.0") @QueryParam("altitude") double altitude,
			@DefaultValue("1900") @QueryParam("range") int range,
			@DefaultValue("8.054858482363503e-013") @QueryParam("tilt") double tilt,
			@DefaultValue("-0.8407639811254589") @QueryParam("heading") double heading,
			@DefaultValue("#msn_ylw-pushpin") @QueryParam("style") String style) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">");
		sb.append("<Document>");
		sb.append("<Placemark>");
		sb.append("<name>");
		// Escaped because the description is free text; a description of A&B is written as A&amp;B
		// so the XML still parses.
		sb.append(escapeXml(description));
		sb.append("</name>");
		sb.append("<LookAt>");
		sb.append("<longitude>");
		// Double.toString prints 0.0 for the default and switches to scientific notation for very
		// small or very large magnitudes, which KML numeric fields accept.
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
		sb.append(escapeXml(style));
		sb.append("</styleUrl>");
		sb.append("<Point>");
		// KML orders coordinates as longitude,latitude,altitude, so longitude 18.4 and latitude
		// -33.9 become 18.4,-33.9,0 and the pin sits on the ground.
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

		if (logger.isDebugEnabled()) {
			logger.debug("KML: " + sb.toString());
		}

		// The document is fully built before this point; the anonymous writer only holds it.
		// setPath stores the builder and returns this, so the writer can be created and filled in
		// one expression.
		StreamingOutput output = new StreamingOutput() {
			public StringBuilder m_Kml;

			public StreamingOutput setPath(StringBuilder kml) {
				this.m_Kml = kml;
				return this;
			}

			// Runs later, when the container writes the response body after this method has
			// returned. Write failures are logged and swallowed, so the client gets a cut-off body
			// rather than an error status.
			@Override
			public void write(OutputStream output) throws IOException,
					WebApplicationException {
				try {
					// getBytes uses the JVM's default charset, while the prolog declares the text
					// as UTF-8.
					output.write(this.m_Kml.toString().getBytes());
				} catch (FileNotFoundException ex) {
					// This catch must stay ahead of the IOException catch, because Java rejects a
					// subclass catch placed after its superclass.
					logger.error(ex);
				} catch (IOException ex) {
					logger.error(ex);
				}
			}
		}.setPath(sb);

		// A new formatter is made per request because SimpleDateFormat is not thread safe. The
		// pattern gives year, month, day and 24-hour time fields joined by underscores, so names
		// also sort by time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String fileName = sdf.format(Calendar.getInstance().getTime());

		String attachFileName = null;
		// The description goes into the file name with line breaks replaced by '_', so it cannot
		// end the header. An empty description leaves just the timestamp.
		if (description != null && !description.isEmpty()) {
			// A description of North, a line break, then Gate gives the timestamp followed by
			// _North_Gate.kml.
			attachFileName = fileName + "_" + description.replaceAll("[\\r\\n]", "_") + ".kml";
		} else {
			attachFileName = fileName + ".kml";
		}

		// The file name is written into the header unquoted, right after filename=.
		return Response.ok(output).header("content-disposition",
				"attachment; filename=" + attachFileName).build();
	}

	/**
	 * Returns a LookAt fragment on its own, not a document. Each generate method builds it once
	 * and passes the same builder to every folder() call, which copies its text; the fragment must
	 * not change afterwards or later folders would see the change.
	 */
	protected StringBuilder lookAt(double longitude, double latitude,
			double altitude, int range, double tilt, double heading) {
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
	 * Returns one ScreenOverlay fragment whose position and size are screen fractions given as
	 * strings and written verbatim. overlayXY is the point on the image and screenXY is the point
	 * on the screen it is pinned to, so the 0,0 used by every caller pins the image's lower-left
	 * corner.
	 */
	protected StringBuilder overlay(String id, String name, String imageURL,
			String image, String overlayXY_X, String overlayXY_Y,
			String screenXY_X, String screenXY_Y, String sizeX, String sizeY) {
		StringBuilder sb = new StringBuilder();
		sb.append("<ScreenOverlay ");
		sb.append("id=\"");
		sb.append(id);
		sb.append("\">");
		sb.append("<name>");
		sb.append(name);
		sb.append("</name>");
		sb.append("<visibility>1</visibility>");
		sb.append("<open>0</open>");
		// ffffffff is fully opaque white in KML's aabbggrr order, which leaves the image colours
		// unchanged.
		sb.append("<color>ffffffff</color>");
		sb.append("<Icon>");
		sb.append("<href>");
		// The directory and file name are escaped separately and joined, so the directory must end
		// with a slash; the image directory built in the generate methods always does.
		sb.append(escapeXml(imageURL));
		sb.append(escapeXml(image));
		sb.append("</href>");
		sb.append("</Icon>");
		sb.append("<overlayXY ");
		sb.append("x=\"");
		sb.append(overlayXY_X);
		sb.append("\" ");
		sb.append("y=\"");
		sb.append(overlayXY_Y);
		sb.append("\" ");
		sb.append("xunits=\"fraction\" yunits=\"fraction\" />");
		sb.append("<screenXY ");
		sb.append("x=\"");
		sb.append(screenXY_X);
		sb.append("\" ");
		sb.append("y=\"");
		sb.append(screenXY_Y);
		sb.append("\" ");
		sb.append("xunits=\"fraction\" yunits=\"fraction\" />");
		sb.append("<size ");
		sb.append("x=\"");
		sb.append(sizeX);
		sb.append("\" ");
		sb.append("y=\"");
		sb.append(sizeY);
		sb.append("\" ");
		sb.append("xunits=\"fraction\" yunits=\"fraction\" />");
		sb.append("</ScreenOverlay>");
		return sb;
	}

	/**
	 * Returns one Folder with a single NetworkLink that the viewer reloads from the given WMS URL.
	 * open and visible become 1 or 0, so a folder can be listed collapsed and hidden until the
	 * user ticks it.
	 */
	protected StringBuilder folder(String folderName, String folderDesc,
			String networkName, boolean open, boolean visible,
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

		// append(StringBuilder) copies the fragment's current characters, so the same LookAt
		// builder can be placed inside many folders.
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
		// The URL sits in a CDATA section so its & separators need no escaping. Any ]]> inside is
		// split across two sections: a]]>b is written as a]]]]><![CDATA[>b, which parses back to
		// a]]>b.
		sb.append(url.toString().replace("]]>", "]]]]><![CDATA[>"));
		sb.append("]]></href>");
		// onStop tells the viewer to request the URL again once the camera stops moving, after the
		// one-second viewRefreshTime.
		sb.append("<viewRefreshMode>onStop</viewRefreshMode>");
		sb.append("<viewRefreshTime>1</viewRefreshTime>");
		sb.append("</Url>");
		sb.append("</NetworkLink>");
		sb.append("</Folder>");

		return sb;
	}

	/**
	 * Builds the main document: lock, keyholder and deleted-lock folders always, plus an asset
	 * folder and overlay when assetTrackingEnabled is set. Layer names, styles and the lock
	 * overlay switch to their IoT forms when iotEnabled is set.
	 */
	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC"  })
	@GET
	@Path("/generate")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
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
			@DefaultValue("") @QueryParam("assetLayer") String assetLayer,
			@DefaultValue("") @QueryParam("olLockStatus") String olLockStatus,
			@DefaultValue("") @QueryParam("olKeyStatus") String olKeyStatus,
			@DefaultValue("") @QueryParam("olAssetStatus") String olAssetStatus

	) {
		StringBuilder geoserverURL = new StringBuilder();
		GlamSystemDetails systemDetails = daoSystemDetail
				.findFirstAndOnlyCreate();
		double lookLon = 0.0;
		double lookLat = 0.0;

		// The stored point's X is used as longitude and Y as latitude; with no stored point the
		// camera looks at 0,0.
		if (systemDetails.getSystemHomeCoodinates() != null) {
			lookLon = systemDetails.getSystemHomeCoodinates().getX();
			lookLat = systemDetails.getSystemHomeCoodinates().getY();
		}

		// An empty or missing stored URL falls back to a WMS server on the local host at port
		// 8080.
		if (systemDetails.getSystemGeoserverURL() != null
				&& !systemDetails.getSystemGeoserverURL().isEmpty()) {
			geoserverURL.append(systemDetails.getSystemGeoserverURL());
		} else {
			geoserverURL.append("http://127.0.0.1:8080/geoserver");
		}

		// Overlay
		if (olLockStatus == null || olLockStatus.isEmpty()) {
			if (this.iotEnabled) {
				olLockStatus = OVERLAY_LOCK_STATUS_IOT;
			} else {
				olLockStatus = OVERLAY_LOCK_STATUS;
			}
		}
		if (olKeyStatus == null || olKeyStatus.isEmpty()) {
			olKeyStatus = OVERLAY_KEY_STATUS;
		}
		// With asset tracking off, olAssetStatus keeps whatever the request sent, but it is only
		// read inside the later enabled-only overlay call.
		if (this.assetTrackingEnabled && GeneralUtils.isNullOrEmpty(olAssetStatus)) {
			olAssetStatus = OVERLAY_ASSET_STATUS;
		}

		// Kept as the image directory if the base URL cannot be parsed below.
		String imgDirectory = "http://127.0.0.1:8080/images/";
		try {
			URL url = new URL(geoserverURL.toString());
			int port = url.getPort();
			if (port == -1) {
				if (logger.isDebugEnabled()) {
					logger.debug("Default port used as URL does not specifiy one");
				}
				// getDefaultPort is -1 only for a protocol with no known default, in which case
				// port 80 is used.
				port = url.getDefaultPort() == -1 ? 80 : url.getDefaultPort();
			}
			imgDirectory = url.getProtocol() + "://" + url.getHost() + ":"
					+ port + "/images/";

			if (logger.isDebugEnabled()) {
				logger.debug("URL: " + imgDirectory);
			}

		} catch (MalformedURLException ex) {
			logger.error("Could not parse Geoserver URL.");
		}

		// Set the geoserver wms:
		geoserverURL
				.append("/wms?service=WMS&request=GetMap&format=application/vnd.google-earth.kmz+XML&width=1024&height=1024&srs=EPSG:4326&KMScore=50&KMAttr=true&legend=false&layers=");

		// Set lock URL:
		StringBuilder commissionedURL = new StringBuilder();
		// append copies the prefix's characters, so each layer URL can grow on its own without
		// touching geoserverURL or the other URLs.
		commissionedURL.append(geoserverURL);
		StringBuilder unCommissioned = new StringBuilder();
		unCommissioned.append(geoserverURL);

		// Set keyholder URL:
		StringBuilder keyholdersURL = new StringBuilder();
		keyholdersURL.append(geoserverURL);

		// Asset tracking
		StringBuilder assetTrackingURL = new StringBuilder();
		assetTrackingURL.append(geoserverURL);

		// AP Deleted
		StringBuilder deletedAPUrl = new StringBuilder();
		deletedAPUrl.append(geoserverURL);

		// Check if the lock layer is set:
		if (lockLayer != null && !lockLayer.isEmpty()) {
			commissionedURL.append(lockLayer);
			unCommissioned.append(lockLayer);
		} else if (this.iotEnabled) {
			commissionedURL.append(DEFAULT_LAYER_IOT);
			unCommissioned.append(DEFAULT_LAYER_IOT);
		} else {
			commissionedURL.append(DEFAULT_LAYER);
			unCommissioned.append(DEFAULT_LAYER);
		}

		if (keyholderLayer != null && !keyholderLayer.isEmpty())
			keyholdersURL.append(keyholderLayer);
		else
			keyholdersURL.append(DEFAULT_KEY_LAYER);

		if (apDeletedLayer != null && !apDeletedLayer.isEmpty())
			deletedAPUrl.append(apDeletedLayer);
		else
			deletedAPUrl.append(DEFAULT_AP_DELETED_LAYER);

		// With asset tracking off the asset URL keeps only the bare prefix, which is harmless
		// because its folder is skipped too.
		if (this.assetTrackingEnabled) {
			String defaultAssetURL = this.iotEnabled ? DEFAULT_ASSET_TRACKING_IOT_LAYER
					: DEFAULT_ASSET_TRACKING_LAYER;
			if (GeneralUtils.isNullOrEmpty(assetLayer))
				assetTrackingURL.append(defaultAssetURL);
			else
				assetTrackingURL.append(assetLayer);
		}

		// Set the styles:
		if (this.iotEnabled) {
			commissionedURL.append("&styles=glam_iot_commissioned_only");
			unCommissioned.append("&styles=glam_iot_uncommissioned_only");
		} else {
			commissionedURL.append("&styles=glam_commissioned_only");
			unCommissioned.append("&styles=glam_uncommissioned_only");
		}
		keyholdersURL.append("&styles=glam_key");
		deletedAPUrl.append("&styles=glam_ap_deleted");
		
		if (this.iotEnabled) {
			assetTrackingURL.append("&styles=glam_iot_asset");
		} else {
			assetTrackingURL.append("&styles=glam_asset");
		}

		// The camera uses the stored home point but takes altitude, range, tilt and heading from
		// the request.
		StringBuilder sbLookAt = lookAt(lookLon, lookLat, altitude, range,
				tilt, heading);

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">");
		sb.append("<Document>");
		// Folders appear in the viewer in append order. Every folder but Deleted Locks is open and
		// visible; that one starts collapsed and hidden.
		sb.append(folder("Uncommissioned/Discovered Lock",
				"Shows the system uncommissioned/discovered locks.",
				"Glam Lock", true, true, sbLookAt, unCommissioned));
		sb.append(folder("Commissioned Locks",
				"Shows the system commissioned locks.", "Glam Lock",
				true, true, sbLookAt, commissionedURL));
		if (this.assetTrackingEnabled) {
			sb.append(folder("Glam Assets", "Shows assets discovered in Glam.",
					"Assets", true, true, sbLookAt, assetTrackingURL));
		}
		sb.append(folder("Keyholders", "Shows the system keyholders.",
				"Glam Keyholders", true, true, sbLookAt, keyholdersURL));
		sb.append(folder("Deleted Locks", "Shows the system deleted locks.",
				"Glam Lock", false, false, sbLookAt, deletedAPUrl));
		
		// The key legend spans screen height 0.02 to 0.18 (0.02 + 0.16), and the lock legend above
		// it spans 0.51 to 0.995 (0.51 + 0.485), both 0.005 in from the left edge.
		sb.append(overlay("Key Status", "Key Status", imgDirectory,
				olKeyStatus, "0", "0", "0.005", "0.02", "0.16", "0.16"));

		sb.append(overlay("Lock Status", "Lock Status", imgDirectory,
				olLockStatus, "0", "0", "0.005", "0.51", "0.16", "0.485"));

		if (this.assetTrackingEnabled) {
			// The asset legend sits on the right, from x 0.845 to 0.985 (0.845 + 0.14) and y 0.1
			// to 0.3.
			sb.append(overlay("Asset Status", "Asset Status", imgDirectory,
					olAssetStatus, "0", "0", "0.845", "0.1", "0.14", "0.20"));
		}

		sb.append("</Document>");
		sb.append("</kml>");

		if (logger.isDebugEnabled()) {
			logger.debug("KML: " + sb.toString());
		}

		// Same deferred writer as in downloadImage: the finished document is written when the
		// container sends the body, and write errors are only logged.
		StreamingOutput output = new StreamingOutput() {
			public StringBuilder m_Kml;

			public StreamingOutput setPath(StringBuilder kml) {
				this.m_Kml = kml;
				return this;
			}

			@Override
			public void write(OutputStream output) throws IOException,
					WebApplicationException {
				try {
					output.write(this.m_Kml.toString().getBytes());
				} catch (FileNotFoundException ex) {
					logger.error(ex);
				} catch (IOException ex) {
					logger.error(ex);
				}
			}
		}.setPath(sb);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		// Unlike /goto, the name carries a fixed Glam_ prefix and never the description.
		String fileName = "Glam_" + sdf.format(Calendar.getInstance().getTime());
		String attachFileName = fileName + ".kml";

		return Response.ok(output)
				.header("content-disposition",
						"attachment; filename=" + attachFileName).build();
	}
	
	/**
	 * Same flow as generateKML, but both flags are ignored: lock layer, lock style and lock
	 * overlay always use the non-IoT defaults, no asset folder is written, and two mobile folders
	 * are added.
	 */
	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC"  })
	@GET
	@Path("/generate/mobile")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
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
		GlamSystemDetails systemDetails = daoSystemDetail
				.findFirstAndOnlyCreate();
		double lookLon = 0.0;
		double lookLat = 0.0;

		if (systemDetails.getSystemHomeCoodinates() != null) {
			lookLon = systemDetails.getSystemHomeCoodinates().getX();
			lookLat = systemDetails.getSystemHomeCoodinates().getY();
		}

		if (systemDetails.getSystemGeoserverURL() != null
				&& !systemDetails.getSystemGeoserverURL().isEmpty()) {
			geoserverURL.append(systemDetails.getSystemGeoserverURL());
		} else {
			geoserverURL.append("http://127.0.0.1:8080/geoserver");
		}

		// Overlay
		if (olLockStatus == null || olLockStatus.isEmpty()) {
			// Always the non-IoT lock image here, whatever iotEnabled holds.
			olLockStatus = OVERLAY_LOCK_STATUS;
		}
		if (olKeyStatus == null || olKeyStatus.isEmpty()) {
			olKeyStatus = OVERLAY_KEY_STATUS;
		}

		String imgDirectory = "http://127.0.0.1:8080/images/";
		try {
			URL url = new URL(geoserverURL.toString());
			int port = url.getPort();
			if (port == -1) {
				if (logger.isDebugEnabled()) {
					logger.debug("Default port used as URL does not specifiy one");
				}
				port = url.getDefaultPort() == -1 ? 80 : url.getDefaultPort();
			}
			imgDirectory = url.getProtocol() + "://" + url.getHost() + ":"
					+ port + "/images/";

			if (logger.isDebugEnabled()) {
				logger.debug("URL: " + imgDirectory);
			}

		} catch (MalformedURLException ex) {
			logger.error("Could not parse Geoserver URL.");
		}

		// Set the geoserver wms:
		geoserverURL
				.append("/wms?service=WMS&request=GetMap&format=application/vnd.google-earth.kmz+XML&width=1024&height=1024&srs=EPSG:4326&KMScore=50&KMAttr=true&legend=false&layers=");

		// Set lock URL:
		StringBuilder commissionedURL = new StringBuilder();
		commissionedURL.append(geoserverURL);
		StringBuilder unCommissioned = new StringBuilder();
		unCommissioned.append(geoserverURL);

		// Set keyholder URL:
		StringBuilder keyholdersURL = new StringBuilder();
		keyholdersURL.append(geoserverURL);

		// AP Deleted
		StringBuilder deletedAPUrl = new StringBuilder();
		deletedAPUrl.append(geoserverURL);
		
		// Mobile transaction
		StringBuilder mobileTransURL = new StringBuilder();
		// Both mobile URLs start from the same WMS prefix and differ only in layer and style.
		mobileTransURL.append(geoserverURL);
		
		// Mobile point
		StringBuilder mobilePointURL = new StringBuilder();
		mobilePointURL.append(geoserverURL);

		// Check if the lock layer is set:
		if (lockLayer != null && !lockLayer.isEmpty()) {
			commissionedURL.append(lockLayer);
			unCommissioned.append(lockLayer);
		} else {
			commissionedURL.append(DEFAULT_LAYER);
			unCommissioned.append(DEFAULT_LAYER);
		}

		if (keyholderLayer != null && !keyholderLayer.isEmpty())
			keyholdersURL.append(keyholderLayer);
		else
			keyholdersURL.append(DEFAULT_KEY_LAYER);

		if (apDeletedLayer != null && !apDeletedLayer.isEmpty())
			deletedAPUrl.append(apDeletedLayer);
		else
			deletedAPUrl.append(DEFAULT_AP_DELETED_LAYER);
		
		if (mobileTrans != null && !mobileTrans.isEmpty())
			mobileTransURL.append(mobileTrans);
		else
			mobileTransURL.append(DEFAULT_MOBILE_TRANS_LAYER);
		
		if (mobilePoint != null && !mobilePoint.isEmpty())
			mobilePointURL.append(mobilePoint);
		else
			mobilePointURL.append(DEFAULT_MOBILE_POINT_LAYER);

		// Set the styles:
		commissionedURL.append("&styles=glam_commissioned_only");
		unCommissioned.append("&styles=glam_uncommissioned_only");
		keyholdersURL.append("&styles=glam_key");
		deletedAPUrl.append("&styles=glam_ap_deleted");
		mobileTransURL.append("&styles=glam_transaction");
		mobilePointURL.append("&styles=glam_point");

		StringBuilder sbLookAt = lookAt(lookLon, lookLat, altitude, range,
				tilt, heading);

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">");
		sb.append("<Document>");
		sb.append(folder("Uncommissioned/Discovered Lock",
				"Shows the system uncommissioned/discovered locks.",
				"Glam Lock", true, true, sbLookAt, unCommissioned));
		sb.append(folder("Commissioned Locks",
				"Shows the system commissioned locks.", "Glam Lock",
				true, true, sbLookAt, commissionedURL));
		sb.append(folder("Keyholders", "Shows the system keyholders.",
				"Glam Keyholders", true, true, sbLookAt, keyholdersURL));
		// The mobile folders sit between Keyholders and Deleted Locks and, like most folders,
		// start open and visible.
		sb.append(folder("Mobile Transactions", "Mobile transactions.",
				"Mobile Glam", true, true, sbLookAt, mobileTransURL));
		sb.append(folder("Mobile Points", "Mobile transactions.",
				"Mobile Glam", true, true, sbLookAt, mobilePointURL));
		sb.append(folder("Deleted Locks", "Shows the system deleted locks.",
				"Glam Lock", false, false, sbLookAt, deletedAPUrl));
		
		// Same key and lock legend positions as generateKML; no asset legend is drawn here.
		sb.append(overlay("Key Status", "Key Status", imgDirectory,
				olKeyStatus, "0", "0", "0.005", "0.02", "0.16", "0.16"));

		sb.append(overlay("Lock Status", "Lock Status", imgDirectory,
				olLockStatus, "0", "0", "0.005", "0.51", "0.16", "0.485"));

		sb.append("</Document>");
		sb.append("</kml>");

		if (logger.isDebugEnabled()) {
			logger.debug("KML: " + sb.toString());
		}

		// Same deferred writer: output is written after return and write failures are logged only.
		StreamingOutput output = new StreamingOutput() {
			public StringBuilder m_Kml;

			public StreamingOutput setPath(StringBuilder kml) {
				this.m_Kml = kml;
				return this;
			}

			@Override
			public void write(OutputStream output) throws IOException,
					WebApplicationException {
				try {
					output.write(this.m_Kml.toString().getBytes());
				} catch (FileNotFoundException ex) {
					logger.error(ex);
				} catch (IOException ex) {
					logger.error(ex);
				}
			}
		}.setPath(sb);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		// Same Glam_ plus timestamp name as the other generate endpoints, so two requests in the
		// same second get the same name.
		String fileName = "Glam_" + sdf.format(Calendar.getInstance().getTime());
		String attachFileName = fileName + ".kml";

		return Response.ok(output)
				.header("content-disposition",
						"attachment; filename=" + attachFileName).build();
	}

	/**
	 * Same flow as generateKML, except the asset layer, folder and overlay are always included
	 * whatever assetTrackingEnabled holds, and every layer, style and overlay uses its non-IoT
	 * default.
	 */
	@RolesAllowed({ "GLAM_ADMIN", "GLAM_NOC"  })
	@GET
	@Path("/generate/asset")
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces("application/vnd.google-earth.kml+xml")
	public Response generateAssetTrackingKML(
			@DefaultValue("") @QueryParam("description") String description,
			@DefaultValue("0.0") @QueryParam("longitude") double longitude,
			@DefaultValue("0.0") @QueryParam("latitude") double latitude,
			@DefaultValue("0.0") @QueryParam("altitude") double altitude,
			@DefaultValue("1900") @QueryParam("range") int range,
			@DefaultValue("8.054858482363503e-013") @QueryParam("tilt") double tilt,
			@DefaultValue("-0.8407639811254589") @QueryParam("heading") double heading,
			@DefaultValue("#msn_ylw-pushpin") @QueryParam("style") String style,
			@DefaultValue("") @QueryParam("assetLayer") String assetLayer,
			@DefaultValue("") @QueryParam("lockLayer") String lockLayer,
			@DefaultValue("") @QueryParam("keyholderLayer") String keyholderLayer,
			@DefaultValue("") @QueryParam("apDeletedLayer") String apDeletedLayer,
			@DefaultValue("") @QueryParam("olLockStatus") String olLockStatus,
			@DefaultValue("") @QueryParam("olKeyStatus") String olKeyStatus,
			@DefaultValue("") @QueryParam("olAssetStatus") String olAssetStatus
	) {
		StringBuilder geoserverURL = new StringBuilder();
		GlamSystemDetails systemDetails = daoSystemDetail
				.findFirstAndOnlyCreate();
		double lookLon = 0.0;
		double lookLat = 0.0;

		if (systemDetails.getSystemHomeCoodinates() != null) {
			lookLon = systemDetails.getSystemHomeCoodinates().getX();
			lookLat = systemDetails.getSystemHomeCoodinates().getY();
		}

		if (systemDetails.getSystemGeoserverURL() != null
				&& !systemDetails.getSystemGeoserverURL().isEmpty()) {
			geoserverURL.append(systemDetails.getSystemGeoserverURL());
		} else {
			geoserverURL.append("http://127.0.0.1:8080/geoserver");
		}

		// Overlay
		if (olLockStatus == null || olLockStatus.isEmpty()) {
			olLockStatus = OVERLAY_LOCK_STATUS;
		}
		if (olKeyStatus == null || olKeyStatus.isEmpty()) {
			olKeyStatus = OVERLAY_KEY_STATUS;
		}

		// Defaults unconditionally, because this endpoint always draws the asset legend.
		if (GeneralUtils.isNullOrEmpty(olAssetStatus)) {
			olAssetStatus = OVERLAY_ASSET_STATUS;
		}

		// Fallback directory, replaced once the base URL parses; the port rule matches
		// generateKML.
		String imgDirectory = "http://127.0.0.1:8080/images/";
		try {
			URL url = new URL(geoserverURL.toString());
			int port = url.getPort();
			if (port == -1) {
				if (logger.isDebugEnabled()) {
					logger.debug("Default port used as URL does not specifiy one");
				}
				port = url.getDefaultPort() == -1 ? 80 : url.getDefaultPort();
			}
			imgDirectory = url.getProtocol() + "://" + url.getHost() + ":"
					+ port + "/images/";

			if (logger.isDebugEnabled()) {
				logger.debug("URL: " + imgDirectory);
			}

		} catch (MalformedURLException ex) {
			logger.error("Could not parse Geoserver URL.");
		}

		// Set the geoserver wms:
		geoserverURL
				.append("/wms?service=WMS&request=GetMap&format=application/vnd.google-earth.kmz+XML&width=1024&height=1024&srs=EPSG:4326&KMScore=50&KMAttr=true&legend=false&layers=");

		// Set lock URL:
		StringBuilder commissionedURL = new StringBuilder();
		commissionedURL.append(geoserverURL);
		StringBuilder unCommissioned = new StringBuilder();
		unCommissioned.append(geoserverURL);

		// Set keyholder URL:
		StringBuilder keyholdersURL = new StringBuilder();
		keyholdersURL.append(geoserverURL);

		// Asset tracking
		StringBuilder assetTrackingURL = new StringBuilder();
		assetTrackingURL.append(geoserverURL);

		// AP Deleted
		StringBuilder deletedAPUrl = new StringBuilder();
		deletedAPUrl.append(geoserverURL);

		// Check if the lock layer is set:
		if (lockLayer != null && !lockLayer.isEmpty()) {
			commissionedURL.append(lockLayer);
			unCommissioned.append(lockLayer);
		} else {
			commissionedURL.append(DEFAULT_LAYER);
			unCommissioned.append(DEFAULT_LAYER);
		}

		if (keyholderLayer != null && !keyholderLayer.isEmpty())
			keyholdersURL.append(keyholderLayer);
		else
			keyholdersURL.append(DEFAULT_KEY_LAYER);

		if (apDeletedLayer != null && !apDeletedLayer.isEmpty())
			deletedAPUrl.append(apDeletedLayer);
		else
			deletedAPUrl.append(DEFAULT_AP_DELETED_LAYER);

		// An empty assetLayer falls back to the non-IoT asset layer even when iotEnabled is set.
		if (GeneralUtils.isNullOrEmpty(assetLayer))
			assetTrackingURL.append(DEFAULT_ASSET_TRACKING_LAYER);
		else
			assetTrackingURL.append(assetLayer);
		
		// Set the styles:
		commissionedURL.append("&styles=glam_commissioned_only");
		unCommissioned.append("&styles=glam_uncommissioned_only");
		keyholdersURL.append("&styles=glam_key");
		assetTrackingURL.append("&styles=glam_asset");
		deletedAPUrl.append("&styles=glam_ap_deleted");

		StringBuilder sbLookAt = lookAt(lookLon, lookLat, altitude, range,
				tilt, heading);

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">");
		sb.append("<Document>");
		sb.append(folder("Uncommissioned/Discovered Lock",
				"Shows the system uncommissioned/discovered locks.",
				"Glam Lock", true, true, sbLookAt, unCommissioned));
		sb.append(folder("Commissioned Locks",
				"Shows the system commissioned locks.", "Glam Lock",
				true, true, sbLookAt, commissionedURL));
		// Placed between Commissioned Locks and Keyholders, the same slot it takes in generateKML.
		sb.append(folder("Glam Assets", "Shows assets discovered in Glam.",
				"Assets", true, true, sbLookAt, assetTrackingURL));
		sb.append(folder("Keyholders", "Shows the system keyholders.",
				"Glam Keyholders", true, true, sbLookAt, keyholdersURL));
		sb.append(folder("Deleted Locks", "Shows the system deleted locks.",
				"Glam Lock", false, false, sbLookAt, deletedAPUrl));
		
		sb.append(overlay("Key Status", "Key Status", imgDirectory,
				olKeyStatus, "0", "0", "0.005", "0.02", "0.16", "0.16"));

		sb.append(overlay("Lock Status", "Lock Status", imgDirectory,
				olLockStatus, "0", "0", "0.005", "0.51", "0.16", "0.485"));

		// Same right-side asset legend position as generateKML, always written here.
		sb.append(overlay("Asset Status", "Asset Status", imgDirectory,
				olAssetStatus, "0", "0", "0.845", "0.1", "0.14", "0.20"));

		sb.append("</Document>");
		sb.append("</kml>");

		if (logger.isDebugEnabled()) {
			logger.debug("KML: " + sb.toString());
		}

		// Same deferred writer: the document is written when the body is sent, and errors are
		// logged only.
		StreamingOutput output = new StreamingOutput() {
			public StringBuilder m_Kml;

			public StreamingOutput setPath(StringBuilder kml) {
				this.m_Kml = kml;
				return this;
			}

			@Override
			public void write(OutputStream output) throws IOException,
					WebApplicationException {
				try {
					output.write(this.m_Kml.toString().getBytes());
				} catch (FileNotFoundException ex) {
					logger.error(ex);
				} catch (IOException ex) {
					logger.error(ex);
				}
			}
		}.setPath(sb);

		// Built per request for thread safety, and it gives the same Glam_ plus timestamp file
		// name as the other generate endpoints.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String fileName = "Glam_" + sdf.format(Calendar.getInstance().getTime());
		String attachFileName = fileName + ".kml";

		return Response.ok(output)
				.header("content-disposition",
						"attachment; filename=" + attachFileName).build();
	}
	
}
