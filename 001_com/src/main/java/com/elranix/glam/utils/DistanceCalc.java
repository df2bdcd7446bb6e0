package com.elranix.glam.utils;

/**
 * Geodesic distances between two points on the WGS84 ellipsoid, given in degrees and returned in
 * meters.
 */
public class DistanceCalc {

	final static short	MIN_TO_DEGREE = 60;
	final static short	SEC_TO_DEGREE = 3600;
	final static double EART_RADIUS = 6378137.0;//in meters for WGS84
	final static double semiMajorAxis = 6378137.0;				// WGS '84 semi-major axis constant in meters
	final static double semiMinorAxis = 6356752.31420;			// WGS '84 semi-minor axis constant in meters
	final static double flattening = 0.0033528106647474805;		// WGS '84 flattening
	
	
	/**
	 * Converts degrees, minutes and seconds to decimal degrees. The sign comes only from the
	 * degree value; minutes and seconds are treated as magnitudes. Example: -10, 30, 0 gives
	 * -10.5.
	 */
	public double ConvertCoor (double degree, double min, double sec) {
		boolean negative = false;
		double coor = Math.abs(degree);
		if (degree < 0) {
			negative = true;
			degree = Math.abs(degree);
		}
		min = Math.abs(min);
		sec = Math.abs(sec);
		
		
		coor += min/(MIN_TO_DEGREE*1.0);
		coor += sec/(SEC_TO_DEGREE*1.0);
		
		if (negative)
			coor *= (-1);
				
		return coor;
	}
	
	private double ToRad (double degree) {
		return degree * (Math.PI/180);
	}
	
	
	/**
	 * Calculate Haversine distance
	 * @param lat_A	latitude position A in degree
	 * @param lat_B	latitude position B in degree
	 * @param long_A longitude position A in degree
	 * @param long_B longitude position B in degree
	 * @return Distance in meter
	 */
	public static double CalcHaversine (double lat_A, double lat_B, double long_A, double long_B) {
		
		// convert degree to radians
		lat_A	= Math.toRadians(lat_A);
		lat_B	= Math.toRadians(lat_B);
		long_A	= Math.toRadians(long_A);
		long_B	= Math.toRadians(long_B);
		
		double DeltaLat		= lat_B - lat_A;
		double DeltaLong	= long_B - long_A;
		
		double SinDeltaLat	= Math.sin(DeltaLat/2);
		double SinDeltaLong	= Math.sin(DeltaLong/2);
		
		double haversine	= 	SinDeltaLat*SinDeltaLat +	// sin( DeltaLat/2 )^2
										Math.cos(lat_A) *						// cos(LatA)
										Math.cos(lat_B) *						// cos(LatB)
										SinDeltaLong*SinDeltaLong;	// sin( DeltaLong/2 )^2
		
		// atan2 of sqrt(a) and sqrt(1-a) stays accurate for nearly antipodal and very close
		// points, where asin would lose precision.
		double angle		= 2 * Math.atan2(Math.sqrt(haversine), Math.sqrt(1-haversine));
		
		// Spherical result using the equatorial radius, so it reads slightly long compared with
		// the ellipsoid methods.
		return angle*EART_RADIUS;
	}


/**
 * Calculate distance with an approximation on the ellipsoid model
 * @param lat_A	latitude position A in degree
 * @param lat_B	latitude position B in degree
 * @param long_A longitude position A in degree
 * @param long_B longitude position B in degree
 * @return Distance in meter
 */
public static double CalcAlt(double lat_A, double lat_B, double long_A, double long_B) {
		// convert degree to radians
		lat_A	= Math.toRadians(lat_A);
		lat_B	= Math.toRadians(lat_B);
		long_A	= Math.toRadians(long_A);
		long_B	= Math.toRadians(long_B);
		
		double lat1 = lat_A;
		double long1 = long_A;
		double lat2 = lat_B;
		double long2 = long_B;
		
		// F is the mean latitude, G the half latitude difference and lambda the half longitude
		// difference, all in radians.
		double F = (lat1 + lat2)/2;
		double G = (lat1 - lat2)/2;
		double lambda = (long1 - long2)/2;

		double S = Math.pow(Math.sin(G)*Math.cos(lambda), 2) + Math.pow(Math.cos(F)*Math.sin(lambda), 2);
		double C = Math.pow(Math.cos(G)*Math.cos(lambda), 2) + Math.pow(Math.sin(F)*Math.sin(lambda), 2);

		// Identical points make S zero and omega zero, so R divides by zero and the result is NaN.
		double omega = Math.atan(Math.sqrt(S/C));
		double R = Math.sqrt(S*C)/omega;
		double D = 2*omega*EART_RADIUS;

		double H1 = (3*R - 1)/2/C;
		double H2 = (3*R + 1)/2/S;

		// First-order flattening correction to the spherical distance D.
		return D*(1 + flattening*H1*Math.pow(Math.sin(F)*Math.cos(G), 2)
				- flattening*H2*Math.pow(Math.cos(F)*Math.sin(G), 2));
	}

	
	/**
	 * Calculate Elipsoid distance based on the ellipsoid models
	 * @param lat_A	latitude position A in degree
	 * @param lat_B	latitude position B in degree
	 * @param long_A longitude position A in degree
	 * @param long_B longitude position B in degree
	 * @return Distance in meter or NaN, if nothing has been calculated
	 */
	public static double CalcElipsoid (double lat_A, double lat_B, double long_A, double long_B) {
		// convert degree to radians
		lat_A	= Math.toRadians(lat_A);
		lat_B	= Math.toRadians(lat_B);
		long_A	= Math.toRadians(long_A);
		long_B	= Math.toRadians(long_B);
		
		
		// Vincenty inverse method: iterate lambda until it changes less than 1e-12 rad, using at
		// most 19 passes.
		double L = long_B-long_A;
		double U1 = Math.atan((1-flattening) * Math.tan(lat_A));
		double U2 = Math.atan((1-flattening) * Math.tan(lat_B));
		double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
		double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

		// PrevLamda starts at 2*pi so the first loop test always passes.
		double lamda = L, PrevLamda = 2*Math.PI;
		double sinLamda, cosLamda;
		double sinSigma = 0, cosSigma = 0, sigma = 0, sinAlpha = 0, cosSqAlpha = 0, cos2SigmaM = 0;
		int iterate = 20;
		while (Math.abs(lamda - PrevLamda) > 1e-12 && --iterate>0) {
			sinLamda = Math.sin(lamda);
			cosLamda = Math.cos(lamda);
			sinSigma = Math.sqrt(Math.pow(cosU2*sinLamda, 2) +
				Math.pow(cosU1*sinU2-sinU1*cosU2*cosLamda, 2));
			if (sinSigma==0) return 0;  // co-incident points
			cosSigma = sinU1*sinU2 + cosU1*cosU2*cosLamda;
			sigma = Math.atan2(sinSigma, cosSigma);
			sinAlpha = cosU1 * cosU2 * sinLamda / sinSigma;
			cosSqAlpha = 1 - sinAlpha*sinAlpha;
			cos2SigmaM = cosSigma - 2*sinU1*sinU2/cosSqAlpha;
			if (Double.isNaN(cos2SigmaM)) cos2SigmaM = 0;  // equatorial line: cosSqAlpha=0
			double C = flattening/16*cosSqAlpha*(4+flattening*(4-3*cosSqAlpha));
			PrevLamda = lamda;
			lamda = L + (1-C) * flattening * sinAlpha * (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));
		}
		// NaN marks non-convergence, which happens mostly for nearly antipodal points.
		if (iterate==0) return Double.NaN;  // formula failed to converge

		double uSq = cosSqAlpha * (semiMajorAxis*semiMajorAxis - semiMinorAxis*semiMinorAxis) / (semiMinorAxis*semiMinorAxis);
		double A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
		double B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));
		double DeltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)-
		B/6*cos2SigmaM*(-3+4*cos2SigmaM*cos2SigmaM)*(-3+4*sinSigma*sinSigma)));

		// uSq, A and B are the standard series terms; the result is the geodesic length on the
		// ellipsoid in meters.
		return semiMinorAxis*A*(sigma-DeltaSigma);

	}


	
	
}
