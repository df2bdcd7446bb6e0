/*
 * Converts sites between the API Site and the stored GlamSite, and builds the join entity that
 * links a site to an access point. Coordinates are stored as a JTS point with x as longitude and y
 * as latitude, and toAPIInstance reads them back the same way. toAPIInstance also attaches the
 * last editor through ConverterSystemuser. The update path copies each field only when the API
 * value is non-null, so a partial API object does not erase stored data.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Site;
import com.elranix.glam.dbo.GlamSite;
import com.elranix.glam.dbo.GlamSiteAccessPoint;
import com.elranix.glam.dbo.GlamSiteAccessPointPK;
import com.elranix.glam.utils.GeneralUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.joda.time.DateTime;

/**
 * Converter for Site Object
 */
public class ConverterSite extends ConverterBase<GlamSite, Site> {

    public ConverterSite() {
    }

    @Override
    public GlamSite toDBOInstance(Site api) {
        GlamSite siteDbo = new GlamSite();

        siteDbo.setId(api.getSiteId());
        siteDbo.setSiteName(api.getSiteName());
        siteDbo.setSiteDescription(api.getSiteDescription());
        siteDbo.setSiteCode(api.getSiteCode());
        siteDbo.setSiteAddress(api.getSiteAddress());       
        // If either coordinate is null, the coordinates are not set. If both exist but one is NaN,
        // they are set to null.
        if (api.getSiteLongitude()!=null && api.getSiteLatitude() !=null){
            if (!Double.isNaN(api.getSiteLongitude()) && !Double.isNaN(api.getSiteLatitude())){
                Coordinate coor = new Coordinate(api.getSiteLongitude(), api.getSiteLatitude());
                siteDbo.setSiteCoordinates(new GeometryFactory().createPoint(coor));
            } else {
                siteDbo.setSiteCoordinates(null);
            }
        }
        return siteDbo;
    }

    @Override
    public Site toAPIInstance(GlamSite dbo, Site base) {
        // A supplied base is filled in place, so values the stored site lacks, such as
        // coordinates, keep whatever the base held.
        Site siteApi = null;
        if (base == null) {
            siteApi = new Site();
        } else {
            siteApi = base;
        }
        
        siteApi.setSiteId(dbo.getSiteId());
        siteApi.setSiteName(dbo.getSiteName());
        siteApi.setSiteDescription(dbo.getSiteDescription());
        siteApi.setSiteCode(dbo.getSiteCode());
        siteApi.setSiteAddress(dbo.getSiteAddress());
        siteApi.setDeleted(dbo.getSiteDeleted());
        
        // The change time is emitted as ISO 8601 text through Joda-Time's DateTime.toString, and
        // only when a last-changed-by value exists.
        if(dbo.getLastChangedBy() != null){
            DateTime dateTime = new DateTime(dbo.getLastChangedOn());
            String lastChangedOnText = dateTime.toString();
            siteApi.setLastChangedOn(lastChangedOnText);
        }
        if(dbo.getLastUser() != null){
            // Passing a null base makes the user converter build a fresh API user.
            ConverterSystemuser convSystemUser = new ConverterSystemuser();
            siteApi.setLastChangedBy(convSystemUser.toAPIInstance(dbo.getLastUser(), null));
        }
        if (dbo.getSiteCoordinates()!=null){
            siteApi.setSiteLongitude(dbo.getSiteCoordinates().getX());
            siteApi.setSiteLatitude(dbo.getSiteCoordinates().getY());
        }
        return siteApi;
    }

    @Override
    public void updateDBOIntance(Site api, GlamSite dbo) {
        // Every block below follows one rule: a non-null API value replaces the stored one and a
        // null API value keeps it. This rule covers the site id itself.
        if (dbo.getSiteId() == null && api.getSiteId() != null) {
            dbo.setSiteId(api.getSiteId());
        } else if (dbo.getSiteId() != null && api.getSiteId() != null) {
            if (!dbo.getSiteId().equals(api.getSiteId())) {
                dbo.setSiteId(api.getSiteId());
            }
        }

        if (dbo.getSiteName() == null && api.getSiteName() != null) {
            dbo.setSiteName(api.getSiteName());
        } else if (dbo.getSiteName() != null  && api.getSiteName() != null) {
            if (!dbo.getSiteName().equals(api.getSiteName())) {
                dbo.setSiteName(api.getSiteName());
            }
        }

        if (dbo.getSiteDescription() == null && api.getSiteDescription() != null) {
            dbo.setSiteDescription(api.getSiteDescription());
        } else if (dbo.getSiteDescription() != null && api.getSiteDescription() != null) {
            if (!dbo.getSiteDescription().equals(api.getSiteDescription())) {
                dbo.setSiteDescription(api.getSiteDescription());
            }
        }

        if (dbo.getSiteCode() == null && api.getSiteCode() != null) {
            dbo.setSiteCode(api.getSiteCode());
        } else if (dbo.getSiteCode() != null  && api.getSiteCode() != null) {
            if (!dbo.getSiteCode().equals(api.getSiteCode())) {
                dbo.setSiteCode(api.getSiteCode());
            }
        }

        if (dbo.getSiteAddress() == null && api.getSiteAddress() != null) {
            dbo.setSiteAddress(api.getSiteAddress());
        } else if (dbo.getSiteAddress() != null  && api.getSiteAddress() != null) {
            if (!dbo.getSiteAddress().equals(api.getSiteAddress())) {
                dbo.setSiteAddress(api.getSiteAddress());
            }
        }
        
        // Unlike toDBOInstance, missing or NaN coordinates here leave the stored point unchanged
        // rather than clearing it.
        if (api.getSiteLatitude()!=null && api.getSiteLongitude()!=null){            
            if (!Double.isNaN(api.getSiteLatitude()) && !Double.isNaN(api.getSiteLongitude())){
                Coordinate coor = new Coordinate(api.getSiteLongitude(), api.getSiteLatitude());
                dbo.setSiteCoordinates(new GeometryFactory().createPoint(coor));
            }
        }
    }
    
    /**
     * Builds the site-to-lock link row. The composite key is attached only when
     * GeneralUtils.isNotNullOrEmpty accepts both ids; otherwise the returned entity gets no key
     * from this method.
     */
    public GlamSiteAccessPoint toLinkDBOInstance(String siteId, String lockId){
        GlamSiteAccessPointPK siteLockPK = new GlamSiteAccessPointPK();
        GlamSiteAccessPoint siteLockDbo = new GlamSiteAccessPoint();

        if (GeneralUtils.isNotNullOrEmpty(siteId) && GeneralUtils.isNotNullOrEmpty(lockId)){
            siteLockPK.setSiteId(siteId);
            siteLockPK.setAccessPointId(lockId);
            siteLockDbo.setGlamSiteAccessPointPK(siteLockPK);
        }
        return siteLockDbo;
    }
}
