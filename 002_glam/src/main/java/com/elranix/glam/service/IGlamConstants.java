/*
 * Shared constants for the service package: two application identifier strings, role-name strings
 * with GLAM_ and ROLE_ prefixes, and three integer lock-type codes.
 */
package com.elranix.glam.service;

public interface IGlamConstants {
    //application ID
    public final static String GLAM_APP_ID = "YOUR_GLAM_APP_ID";
    public final static String BASE_APP_ID = "YOUR_BASE_APP_ID";
    
    // Application roles
    public final static String GLAM_ADMIN = "GLAM_ADMIN";
    public final static String GLAM_SRM = "GLAM_SRM";
    public final static String GLAM_SRM_CLIENT = "GLAM_SRM_CLIENT";
    public final static String GLAM_NOC = "GLAM_NOC";
    public final static String GLAM_KEYHOLDER = "GLAM_KEYHOLDER";
    public final static String GLAM_SUPERVISOR = "GLAM_SUPERVISOR";
    
    public final static String ROLE_USER = "ROLE_USER";
    public final static String ROLE_ADMIN = "ROLE_ADMIN";
    public final static String ROLE_SERVICE = "ROLE_SERVICE";    
    
    // Lock Types
    public final static int LOCK_TYPE_STATIC = 0;
    public final static int LOCK_TYPE_MOBILE = 1;
    public final static int LOCK_TYPE_SEMI = 2;
}
