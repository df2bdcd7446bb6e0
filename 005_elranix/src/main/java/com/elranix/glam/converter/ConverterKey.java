/*
 * Converts between the GlamAccessObjectKey row and the Key API object, including the key's
 * location as a JTS point whose X is longitude and Y is latitude. toAPIInstance copies identity,
 * holder, APN and download fields, and returns null for a null row. toDBOInstance builds a new row
 * from the basic fields. updateDBOIntance merges an incoming Key into a stored row and copies most
 * optional fields only when they are set. updateKeyCoordinates replaces the location outright,
 * without those merge rules.
 */
package com.elranix.glam.converter;

import com.elranix.glam.api.Key;
import com.elranix.glam.dbo.GlamAccessObjectKey;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

public class ConverterKey extends ConverterBase<GlamAccessObjectKey, Key> {
    @Override
    public Key toAPIInstance(GlamAccessObjectKey dbo, Key base) {
        Key key = null;
        // A null row yields null even when a base object was passed, so callers must handle a null
        // result.
        if (dbo != null) {
            if (base == null) {
                key = new Key();
            } else {
                key = base;
            }
            key.setKeyId(dbo.getAccessObjectId());
            // Holder id and display name are set only when the key has a holder; the name takes
            // the form "First, Last", and a missing part appears as the text null.
            if (dbo.getObjHolder() != null) {
                key.setUsrId(dbo.getObjHolder().getUsrId());
                String fullName = dbo.getObjHolder().getUsrFirstname() + ", " + dbo.getObjHolder().getUsrLastname();
                key.setKeyholderFullName(fullName);
            }
            key.setKeySerialNo(dbo.getAccessObjSerialNo());
            key.setKeyBoxNo(dbo.getKeyBoxNo());
            // A null deleted flag leaves the Key's existing value, which matters when a base
            // object is reused.
            if (dbo.getIsDeleted() != null) {
                key.setKeyIsDeleted(dbo.getIsDeleted());
            }
            key.setKeyAPN(dbo.getKeyApn());
            key.setKeyAPNUsername(dbo.getKeyApnUsername());
            key.setKeyAPNPassword(dbo.getKeyApnPassword());
            key.setKeyTransDownloadState(dbo.getKeyTransactionDownloadStatus());
            if (dbo.getKeyLocation() != null) {
                double longitude = dbo.getKeyLocation().getX();
                double latitude = dbo.getKeyLocation().getY();
                key.setKeyLongitude(longitude);
                key.setKeyLatitude(latitude);
            }
        }
        return key;
    }

    @Override
    public GlamAccessObjectKey toDBOInstance(Key api) {
        GlamAccessObjectKey sysKey = new GlamAccessObjectKey();
        sysKey.setAccessObjectId(api.getKeyId());
        sysKey.setAccessObjSerialNo(api.getKeySerialNo());
        sysKey.setKeyBoxNo(api.getKeyBoxNo());
        sysKey.setIsDeleted(api.isKeyIsDeleted());
        sysKey.setKeyTransactionDownloadStatus(api.getKeyTransDownloadState());
        sysKey.setKeyApn(api.getKeyAPN());
        sysKey.setKeyApnUsername(api.getKeyAPNUsername());
        sysKey.setKeyApnPassword(api.getKeyAPNPassword());

        sysKey.setKeyApn(api.getKeyAPN());
        return sysKey;
    }

    @Override
    public void updateDBOIntance(Key api, GlamAccessObjectKey dbo) {
        if (dbo.getAccessObjSerialNo() != api.getKeySerialNo()) {
            dbo.setAccessObjSerialNo(api.getKeySerialNo());
        }
        // The box number is copied when the stored one is null or differs, so a null incoming
        // value clears a stored one.
        if (dbo.getKeyBoxNo() == null) {
            dbo.setKeyBoxNo(api.getKeyBoxNo());
        } else if (!dbo.getKeyBoxNo().equals(api.getKeyBoxNo())) {
            dbo.setKeyBoxNo((api.getKeyBoxNo()));
        }
        // From here on, each optional field is written only when the request supplies a non-null
        // value, so absent fields keep their stored values.
        if (api.getKeyAPN() != null) {
            dbo.setKeyApn(api.getKeyAPN());
        }
        if (api.getKeyAPNPassword() != null) {
            dbo.setKeyApnPassword(api.getKeyAPNPassword());
        }
        if (api.getKeyAPNUsername() != null) {
            dbo.setKeyApnUsername(api.getKeyAPNUsername());
        }
        if (api.getKeyCHVersion() != null) {
            dbo.setKeyChargerVersion(api.getKeyCHVersion());
        }
        if (api.getKeyHWVersion() != null) {
            dbo.setKeyHwVersion(api.getKeyHWVersion());
        }
        if (api.getKeyModemIMEI() != null) {
            dbo.setKeyGsmImei(api.getKeyModemIMEI());
        }
        if (api.getKeySWVersion() != null) {
            dbo.setKeySwVersion(api.getKeySWVersion());
        }
        if (api.getKeyServerAddress() != null) {
            dbo.setKeyServerAddress(api.getKeyServerAddress());
        }
        // The port is a primitive where 0 means not supplied; a supplied port such as 8080 is
        // stored as the string "8080".
        if (api.getKeyServerPort() != 0) {
            dbo.setKeyServerPort(Integer.toString(api.getKeyServerPort()));
        }
        if (api.getKeySimCardNo() != null) {
            dbo.setKeySimCardNo(api.getKeySimCardNo());
        }
        if (api.getKeySimPin() != null) {
            dbo.setKeySimPin(api.getKeySimPin());
        }
        if (api.getKeySimPuk() != null) {
            dbo.setKeySimPuk(api.getKeySimPuk());
        }
        // After this check the stored download state always equals the request's value.
        if (api.getKeyTransDownloadState() != dbo.getKeyTransactionDownloadStatus()) {
            dbo.setKeyTransactionDownloadStatus(api.getKeyTransDownloadState());
        }
        
        // With no stored point, the request coordinates are used as is unless both are 0.
        Point keyLoc = dbo.getKeyLocation();
        if (keyLoc == null) {
            if (api.getKeyLongitude() != 0 || api.getKeyLatitude() != 0) {
                Coordinate coor = new Coordinate(api.getKeyLongitude(), api.getKeyLatitude());
                dbo.setKeyLocation(new GeometryFactory().createPoint(coor));
            }
        }else {
            // With a stored point, each axis is replaced on its own, and only when the request
            // gives a non-zero value that differs; e.g. stored (18.4, -33.9) with request (0,
            // -34.0) becomes (18.4, -34.0).
            double longitude = keyLoc.getX();
            double latitude = keyLoc.getY();
            if (api.getKeyLongitude() != 0 && keyLoc.getX() != api.getKeyLongitude()) {
                longitude = api.getKeyLongitude();
            }
            if (api.getKeyLatitude() != 0 && keyLoc.getY() != api.getKeyLatitude()) {
                latitude = api.getKeyLatitude();
            }
            Coordinate coor = new Coordinate(longitude, latitude);
            // A new Point is built instead of changing the stored one, so the setter always
            // receives a fresh geometry.
            dbo.setKeyLocation(new GeometryFactory().createPoint(coor));
        }

    }

    /**
     * Sets the location unconditionally, so (0, 0) is stored as a real point, unlike in
     * updateDBOIntance.
     */
    public void updateKeyCoordinates(double lon, double lat, GlamAccessObjectKey key) {
        Coordinate coor = new Coordinate(lon, lat);
        key.setKeyLocation(new GeometryFactory().createPoint(coor));
    }
}
