/*
 * Converts lid records to API lids and back. The database side keeps the position as one JTS
 * point, while the API side keeps two numbers. toDBOInstance creates an empty record and fills it
 * through updateDBOIntance, so both write paths set the same fields.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Lid;
import com.elranix.glam.dbo.GlamLidTrack;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

/**
 * Maps lid records (GlamLidTrack) to and from the API Lid; the location is a point of longitude
 * (x) and latitude (y).
 */
public class ConverterLid extends ConverterBase<GlamLidTrack, Lid> {

    @Override
    public Lid toAPIInstance(GlamLidTrack dbo, Lid base) {
        // Fills the caller's Lid when one is given, so fields this method does not set keep their
        // values; otherwise it starts from a new Lid.
        Lid api = (base == null) ? new Lid() : base;
        api.setLidId(dbo.getLidId());
        api.setLidDescription(dbo.getLidDescription());
        api.setLidComment(dbo.getLidComment());
        // With no stored point, longitude and latitude are not set and keep whatever the target
        // already held.
        if (dbo.getLidLocation() != null) {
            api.setLidLongitude(dbo.getLidLocation().getX());
            api.setLidLatitude(dbo.getLidLocation().getY());
        }
        return api;
    }

    @Override
    public GlamLidTrack toDBOInstance(Lid api) {
        GlamLidTrack dbo = new GlamLidTrack();
        updateDBOIntance(api, dbo);
        return dbo;
    }

    /**
     * Writes only description, comment and location; the lid id is never copied, so an existing
     * record keeps its key.
     */
    @Override
    public void updateDBOIntance(Lid api, GlamLidTrack dbo) {
        dbo.setLidDescription(api.getLidDescription());
        dbo.setLidComment(api.getLidComment());
        // Coordinate takes x first, so longitude goes into x and latitude into y, matching how
        // toAPIInstance reads them back.
        Coordinate coor = new Coordinate(api.getLidLongitude(), api.getLidLatitude());
        dbo.setLidLocation(new GeometryFactory().createPoint(coor));
    }
}
