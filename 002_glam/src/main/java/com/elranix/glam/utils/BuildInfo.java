package com.elranix.glam.utils;

public class BuildInfo {
	
	public static String BUILD_VERSION = "1.0.0";
	
	//Format: Wed, 3-April-2013 19:27:15
	public static String BUILD_DATE = "Wed, 3-April-2013 19:27:15";

}
