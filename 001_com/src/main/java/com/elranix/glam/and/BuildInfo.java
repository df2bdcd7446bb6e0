/*
 * Holds build version and build date strings as public static, non-final fields.
 */
package com.elranix.glam.and;

public class BuildInfo {
  public static String BUILD_VERSION ="1.2.27";
  public static String BUILD_DATE = "Wed, 08-April-2024 13:21:00";
}
