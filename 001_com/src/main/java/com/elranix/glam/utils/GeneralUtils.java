/*
 * Static helpers: null-safe string and collection checks, integer and duration parsing that logs
 * bad input instead of throwing, MD5 hex hashing, local-time day bounds, and a transaction
 * fingerprint built on the hash helper. The only fields are the logger and the seconds-per-unit
 * constants used by the duration parser.
 */
package com.elranix.glam.utils;

import com.elranix.glam.dbo.GlamTransaction;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneralUtils {
	private static final Logger logger = LoggerFactory.getLogger(GeneralUtils.class);
	
	/**
	 * Null or empty gives null; text that Integer.parseInt rejects, such as "12a" or " 12", is
	 * logged and also gives null.
	 */
	public static Integer parseToInt(String value) {
		Integer intValue = null;
		if (value != null && !value.isEmpty()) {
			try {
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				logger.warn("Could not parse apTagId.");
			}
		} else {
			return null;
		}
		
		return intValue;
	}
	
	/**
	 * Null-safe equality: two nulls are equal, a single null is not, and otherwise the first
	 * object's equals decides.
	 */
	public static boolean equals(Object objectA, Object objectB)
    {
        if (objectA == objectB) {
            return true;
        }
        if ((objectA == null) || (objectB == null)) {
            return false;
        }
        return objectA.equals(objectB);
    }
	
	
	// 1 minute = 60 seconds
    //---------------------
    private static long SEC_PER_MINUTE = 60;
    
    // 1 hour = 60 minutes
    //---------------------
    private static long SEC_PER_HOUR = 3600;
    
    // 1 day = 24 hours
    //-----------------
    private static long SEC_PER_DAY = 86400;
    
    // 1 week = 7 days
    //-----------------
    private static long SEC_PER_WEEK = 604800;
	
    /**
     * Falls back to one week, 604800 seconds, when the text cannot be parsed.
     */
    public static long parseDynamicUnsafeOpen (String value) {
    	return parseDynamicUnsafeOpen(value, SEC_PER_WEEK);
    }
    
    /**
     * Reads a duration with an optional unit letter and returns seconds: "15m" gives 900, "2h"
     * gives 7200, "3d" gives 259200, "1w" gives 604800, and a bare "45" gives 45. Unit letters are
     * removed wherever they appear in the text.
     */
    public static long parseDynamicUnsafeOpen (String value, long defaultTimeout) {
		long dynamicUnsafeTime = defaultTimeout;
		
		try {
			// A seconds suffix is only stripped here; the else branch below parses the remaining
			// digits, so "10s" gives 10.
			if (value.contains("s") || value.contains("S")) {
				// is seconds
				value = value.replace("s", "").replace("S", "");
				
				dynamicUnsafeTime = Long.parseLong(value);
			}
			
			if (value.contains("m") || value.contains("M")) {
				// is minutes
				value = value.replace("m", "").replace("M", "");
				
				dynamicUnsafeTime = Long.parseLong(value) * SEC_PER_MINUTE;
			} else if (value.contains("h") || value.contains("H")) {
				// is hours
				value = value.replace("h", "").replace("H", "");
				
				dynamicUnsafeTime = Long.parseLong(value) * SEC_PER_HOUR;
			} else if (value.contains("d") || value.contains("D")) {
				// is days
				value = value.replace("d", "").replace("D", "");
				
				dynamicUnsafeTime = Long.parseLong(value) * SEC_PER_DAY;
			} else if (value.contains("w") || value.contains("W")) {
				// is weeks
				value = value.replace("w", "").replace("W", "");
				
				dynamicUnsafeTime = Long.parseLong(value) * SEC_PER_WEEK;
			} else {
				// plain seconds
				dynamicUnsafeTime = Long.parseLong(value);
			}
		} catch (NumberFormatException ex) {
			// On a parse failure the default is returned, and the logged text already has its unit
			// letters removed.
			logger.error("Could not parse dynamic schedule maximum timeout: " + value);
		}
		return dynamicUnsafeTime;
    }
    
    /**
     * True for null or zero-length text; text made only of whitespace counts as not empty.
     */
    public static boolean isNullOrEmpty(String value) {    	
    	boolean nullOrEmpty = false;
    	if (value == null || value.isEmpty()) {
    		nullOrEmpty = true;
    	}

    	return nullOrEmpty;
    }
    
    /**
     * The List and Collection overloads behave the same; a List argument binds to the List
     * version.
     */
    public static boolean isNullOrEmpty(List list) {
    	return list == null || list.isEmpty();
    }
    
    public static boolean isNullOrEmpty(Collection list) {
    	return list == null || list.isEmpty();
    }
    
    /**
     * Exact negation of isNullOrEmpty for strings.
     */
    public static boolean isNotNullOrEmpty(String value) {    	
    	boolean notNullOrEmpty = true;
    	if (value == null || value.isEmpty()) {
    		notNullOrEmpty = false;
    	}

    	return notNullOrEmpty;
    }
    
    public static boolean isNotNullOrEmpty(List list) {
    	return list != null && !list.isEmpty();
    }
    
    public static boolean isNotNullOrEmpty(Collection list) {
    	return list != null && !list.isEmpty();
    }
    
    /**
     * True only for "true" in any case; null, empty and anything else give false.
     */
    public static boolean getBoolean(String value) {
    	return Boolean.parseBoolean(value);
    }
    
    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the text, for example "5f4dcc3b5aa765d61d8327deb882cf99"
     * for "password".
     */
    public static String MD5Hash(String value) {
    	// UTF-8 is fixed so that the hash of a given text does not depend on the platform default
    	// charset.
    	return MD5Hash(value.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Lower-case hex MD5 of the bytes, e.g. of an uploaded file's content.
     */
    public static String MD5Hash(byte[] value) {
    	try {
    		// The 16-byte digest becomes 32 hex characters; masking with 0xff turns a negative
    		// byte such as -1 into ff rather than a sign-extended value.
    		byte[] digest = MessageDigest.getInstance("MD5").digest(value);
    		StringBuilder sb = new StringBuilder();
    		for (byte b : digest) {
    			sb.append(String.format("%02x", b & 0xff));
    		}
    		return sb.toString();
    	} catch (NoSuchAlgorithmException ex) {
    		// Java platforms are required to provide MD5, so this path is not expected in
    		// practice.
    		throw new IllegalStateException("MD5 not available", ex);
    	}
    }
    
    /**
     * 00:00:00.000 of the given date's day in the local time zone.
     */
    public static Date getStartOfDay(Date date) {
    	// Uses the default time zone, so the same instant can fall on a different day on a server
    	// in another zone.
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	return cal.getTime();
    }
    
    /**
     * 23:59:59.999 of the given date's day in the local time zone.
     */
    public static Date getEndOfDay(Date date) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	cal.set(Calendar.HOUR_OF_DAY, 23);
    	cal.set(Calendar.MINUTE, 59);
    	cal.set(Calendar.SECOND, 59);
    	cal.set(Calendar.MILLISECOND, 999);
    	return cal.getTime();
    }
    
    /**
     * Fingerprint of what a key is told about a transaction: its window, recursion and
     * authorisation, and, when the site requires a location, its location and radius. A key whose
     * stored fingerprint differs holds an outdated copy. Lower-case hex MD5.
     */
    public static String generateTransactionHash(GlamTransaction transaction, boolean locationRequired) {
    	// Fields are joined by '|' so that adjacent values cannot run together; a null field
    	// appends the text null.
    	StringBuilder sb = new StringBuilder();
    	sb.append(transaction.getTransactionDateStart()).append('|')
    		.append(transaction.getTransactionDateEnd()).append('|')
    		.append(transaction.getTransactionRecursion()).append('|')
    		.append(transaction.getTransactionAuthNo()).append('|')
    		.append(transaction.getTransactionAuthenticatedBy());
    	// Without a location requirement, location and radius are left out, so changing them does
    	// not change the fingerprint.
    	if (locationRequired) {
    		sb.append('|');
    		// A missing location leaves an empty slot between the bars, but the radius is still
    		// appended.
    		if (transaction.getTransactionLocation() != null) {
    			sb.append(transaction.getTransactionLocation().getX()).append(',')
    				.append(transaction.getTransactionLocation().getY());
    		}
    		sb.append('|').append(transaction.getTransactionGpsRadius());
    	}
    	return MD5Hash(sb.toString());
    }
}
