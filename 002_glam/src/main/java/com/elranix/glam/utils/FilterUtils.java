package com.elranix.glam.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility classes used for filtering.
 */
public class FilterUtils {

	private static final Logger logger = Logger.getLogger(FilterUtils.class);

	/**
	 * Converts a comma separated list of numbers to a String array.
	 * 
	 * @param value List of comma separated values (i.e. 1,2,3,4)
	 * @return List of String values.
	 * 
	 */
	public static String[] getStringIdRange(String value) {
		// A null value throws NullPointerException. Empty entries are kept and trailing ones
		// dropped: "1,,2," gives ["1", "", "2"].
		String[] ids = null;
		
		if (value.contains(",")) {
			ids = value.split(",");
		} else {
			ids = new String[1];
			ids[0] = value;			
		}
		
		return ids;
	}
	
	/**
	 * Converts a comma separated list of numbers to an Integer array.
	 * 
	 * @param value List of comma separated values (i.e. 1,2,3,4)
	 * @return List of integer values.
	 * 
	 */
	public static Integer[] getIntegerIdRange(String value) {
		// Unparsable entries are skipped in the list case: "1,x,3" gives [1, 3], and "x,y" gives
		// an empty array.
		Integer[] ids = null;
		
		if (value.contains(",")) {
			String[] tmp = value.split(",");
			
			List<Integer> tmpList = new ArrayList<Integer>();
			
			for (String strId : tmp) {
				try {
					int tmpInt = Integer.parseInt(strId);
					tmpList.add(tmpInt);
				} catch (NumberFormatException ex) {
					logger.warn("Could not parse group id, skipping it.");
				}
			}
			
			ids  = tmpList.toArray(new Integer[tmpList.size()]);
		} else {
			
			// A single value that fails to parse, including "" or " 2", gives null rather than an
			// empty array.
			ids = new Integer[1];
			try {
				int tmpInt = Integer.parseInt(value);
				ids[0] = tmpInt;
			} catch (NumberFormatException ex) {
				logger.warn("Could not parse group id, skipping it.");
				ids = null;
			}	
		}
		
		return ids;
	}	

}
