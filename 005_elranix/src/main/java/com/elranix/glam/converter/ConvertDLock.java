package com.elranix.glam.converter;

import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.dbo.GlamAccessPoint;
import com.elranix.glam.utils.IntegerUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

/**
 * Maps locks to and from the form the daemons and keys exchange (DLock): identity, states,
 * location, movement settings and the hardware details the key reads from the lock (family,
 * variant, crypt type and firmware version, stored as decimal text). As a ConverterLock it also
 * gives the REST form of a lock.
 */
public class ConvertDLock extends ConverterLock {

    /**
     * Null in, null out. A lock without a location leaves the DLock coordinates unset.
     */
    public DLock toAPI(GlamAccessPoint dbo) {
        if (dbo == null) {
            return null;
        }
        DLock lock = new DLock();
        lock.setLockId(dbo.getAccessPointId());
        lock.setLockTagId(dbo.getAccessPointRfId());
        lock.setLockSerialNo(dbo.getAccessPointSerialNo());
        lock.setLockDescription(dbo.getAccessPointDescription());
        lock.setLockComment(dbo.getAccessPointComment());
        lock.setType(dbo.getAccessPointType());
        lock.setLockState(dbo.getAccessPointStatus());
        lock.setLockCommissionState(dbo.getAccessPointComStatus());
        // A missing last status change is reported as 0.
        lock.setLastStatusChange(dbo.getAccessPointLastStatusChange() == null ? 0 : dbo.getAccessPointLastStatusChange());
        if (dbo.getAccessPointLocation() != null) {
            // The JTS point keeps x,y order, so x is longitude and y is latitude. updateDBOIntance
            // builds the point in the same order.
            lock.setLockLongitude(dbo.getAccessPointLocation().getX());
            lock.setLockLatitude(dbo.getAccessPointLocation().getY());
        }
        lock.setOutZoneAlarmEnabled(dbo.isApMovementAlarmEnabled());
        lock.setOutZoneRadius(dbo.getApMovementRadius());
        lock.setReplacementRfId(dbo.getAccessPointReplacementRf());
        lock.setReplacementSerialNo(dbo.getAccessPointReplacementSerialNo());
        lock.setFamilyId(dbo.getFamilyTypeId());
        lock.setVariantId(dbo.getVariantTypeId());
        lock.setCryptType(dbo.getCryptType());
        // Null when the stored text is not a number.
        lock.setFirmwareVersion(IntegerUtils.parse(dbo.getFirmwareVersion()));
        return lock;
    }

    /**
     * A new lock row from the lock a key reports; share and safe states are left to the caller.
     */
    public GlamAccessPoint toDBO(DLock api) {
        // A null api throws NullPointerException here, unlike toAPI.
        GlamAccessPoint dbo = new GlamAccessPoint();
        dbo.setAccessPointId(api.getLockId());
        dbo.setAccessPointRfId(api.getLockTagId());
        dbo.setAccessPointSerialNo(api.getLockSerialNo());
        // A null type leaves whatever type a new GlamAccessPoint starts with.
        if (api.getType() != null) {
            dbo.setAccessPointType(api.getType());
        }
        dbo.setIsDeleted(false);
        // Runs last so states, location and hardware details are filled by the same rules for new
        // and existing rows.
        updateDBOIntance(api, dbo);
        return dbo;
    }

    /**
     * Copies what the key reports onto the lock row. Description and comment are kept when the
     * report has none, and a location of 0,0 counts as no location.
     */
    public void updateDBOIntance(DLock api, GlamAccessPoint dbo) {
        if (api.getLockDescription() != null) {
            // Only the description is trimmed. The comment is stored as sent.
            dbo.setAccessPointDescription(api.getLockDescription().trim());
        }
        if (api.getLockComment() != null) {
            dbo.setAccessPointComment(api.getLockComment());
        }
        if (api.getLockState() != null) {
            dbo.setAccessPointStatus(api.getLockState());
        }
        if (api.getLockCommissionState() != null) {
            dbo.setAccessPointComStatus(api.getLockCommissionState());
        }
        // Copied always, unlike the guarded fields around it, so every report overwrites the
        // stored value.
        dbo.setAccessPointLastStatusChange(api.getLastStatusChange());
        // Only both at 0.0 is skipped: longitude 0.0 with latitude 51.5 is still stored.
        if (api.getLockLongitude() != 0.0 || api.getLockLatitude() != 0.0) {
            Coordinate coor = new Coordinate(api.getLockLongitude(), api.getLockLatitude());
            dbo.setAccessPointLocation(new GeometryFactory().createPoint(coor));
        }
        if (api.getOutZoneAlarmEnabled() != null) {
            dbo.setApMovementAlarmEnabled(api.getOutZoneAlarmEnabled());
        }
        // NaN is skipped as well as null, so a radius that is not a number never overwrites the
        // stored one.
        if (api.getOutZoneRadius() != null && !Double.isNaN(api.getOutZoneRadius())) {
            dbo.setApMovementRadius(api.getOutZoneRadius());
        }
        if (api.getFamilyId() != null) {
            dbo.setFamilyTypeId(api.getFamilyId());
        }
        if (api.getVariantId() != null) {
            dbo.setVariantTypeId(api.getVariantId());
        }
        if (api.getCryptType() != null) {
            dbo.setCryptType(api.getCryptType());
        }
        if (api.getFirmwareVersion() != null) {
            // Stored as decimal text: 17 becomes "17", and toAPI parses it back.
            dbo.setFirmwareVersion(api.getFirmwareVersion().toString());
        }
    }
}
