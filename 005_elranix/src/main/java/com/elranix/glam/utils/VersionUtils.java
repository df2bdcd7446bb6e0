/*
 * Parses the first dot-separated field of a version as its key type, else 0.
 */
package com.elranix.glam.utils;

public class VersionUtils {

	private static final int IDX_KEY_TYPE = 0;
	private static final int IDX_MAJOR = 1;
	@SuppressWarnings("unused")
	private static final int IDX_MINOR = 2;
	
	public static int getKeyType(String version) {
		int keyType = 0;
		if(version!=null){
			String[] details = version.split("\\.");
			// Only-dot strings split to nothing and keep 0; "3.1.7" yields 3, "x.1" yields 0.
			if(details.length>=IDX_MAJOR){
				try{
					int value = Integer.parseInt(details[IDX_KEY_TYPE]);
					keyType = value;					
				}catch(NumberFormatException nfex){
					// ignore this
				}
			}
		}
		return keyType;
	}
	
}
