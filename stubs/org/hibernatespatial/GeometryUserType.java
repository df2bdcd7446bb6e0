// Stand-in for Hibernate Spatial 1.x's org.hibernatespatial.GeometryUserType (not served by Maven Central): see the class comment.
package org.hibernatespatial;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.ByteOrderValues;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

/**
 * Stands in for the Hibernate Spatial 1.x user type of the same name, which no Maven repository
 * reachable here serves. It maps a JTS Geometry (the entities use Point) to a large-object
 * column holding the geometry in MySQL's internal spatial layout: a 4-byte little-endian SRID
 * followed by the geometry as little-endian WKB. That is also the byte form of a MySQL/MariaDB
 * GEOMETRY column, so a spatial column reads the same way. For caching, a value is kept as WKT.
 */
public class GeometryUserType implements UserType {

    /**
     * This stub always uses a BLOB column and the MySQL byte layout (see toBytes), whatever the
     * dialect, unlike Hibernate Spatial 1.x, which takes both from the configured spatial dialect.
     */
    private static final int[] SQL_TYPES = { Types.BLOB };

    private static final GeometryFactory FACTORY = new GeometryFactory();

    @Override
    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    @Override
    public Class<?> returnedClass() {
        return Geometry.class;
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        if (x == y) {
            return true;
        }
        if (x == null || y == null) {
            return false;
        }
        Geometry a = (Geometry) x;
        Geometry b = (Geometry) y;
        return a.getSRID() == b.getSRID() && a.equalsExact(b);
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        return x == null ? 0 : toWkt((Geometry) x).hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
        byte[] bytes = rs.getBytes(names[0]);
        if (bytes == null || rs.wasNull()) {
            return null;
        }
        return fromBytes(bytes);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
        if (value == null) {
            st.setNull(index, Types.BLOB);
        } else {
            st.setBytes(index, toBytes((Geometry) value));
        }
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        return value == null ? null : ((Geometry) value).clone();
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        if (value == null) {
            return null;
        }
        Geometry g = (Geometry) value;
        return g.getSRID() + ";" + toWkt(g);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        if (cached == null) {
            return null;
        }
        String text = (String) cached;
        int sep = text.indexOf(';');
        try {
            Geometry g = new WKTReader(FACTORY).read(text.substring(sep + 1));
            g.setSRID(Integer.parseInt(text.substring(0, sep)));
            return g;
        } catch (ParseException ex) {
            throw new HibernateException("Cannot read cached geometry: " + text, ex);
        }
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return deepCopy(original);
    }

    /**
     * SRID (4 bytes, little-endian) followed by the little-endian WKB of the geometry.
     */
    static byte[] toBytes(Geometry geometry) {
        byte[] wkb = new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(geometry);
        int srid = geometry.getSRID();
        byte[] out = new byte[wkb.length + 4];
        out[0] = (byte) srid;
        out[1] = (byte) (srid >>> 8);
        out[2] = (byte) (srid >>> 16);
        out[3] = (byte) (srid >>> 24);
        System.arraycopy(wkb, 0, out, 4, wkb.length);
        return out;
    }

    /**
     * Reads the layout written by toBytes.
     */
    static Geometry fromBytes(byte[] bytes) throws HibernateException {
        if (bytes.length < 5) {
            throw new HibernateException("Geometry value too short: " + bytes.length + " bytes");
        }
        int srid = (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
        byte[] wkb = new byte[bytes.length - 4];
        System.arraycopy(bytes, 4, wkb, 0, wkb.length);
        try {
            Geometry g = new WKBReader(FACTORY).read(wkb);
            g.setSRID(srid);
            return g;
        } catch (ParseException ex) {
            throw new HibernateException("Cannot read geometry value", ex);
        }
    }

    private static String toWkt(Geometry g) {
        return new WKTWriter().write(g);
    }

}
