/*
 * Holds the build version and build date as public static strings.
 */
package com.elranix.sog.srmd;

public class BuildInfo {

  public static String BUILD_VERSION = "1.2.2";
  public static String BUILD_DATE = "Tue, 10-June-2020 16:00:07";
}
