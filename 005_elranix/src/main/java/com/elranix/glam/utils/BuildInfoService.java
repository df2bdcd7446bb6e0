/*
 * Opens the properties resource through the current thread's context class loader on every call,
 * with no caching, so each call rereads it.
 */
package com.elranix.glam.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads the build details of the running server from build.properties on the class path.
 */
public class BuildInfoService {

    private static final Logger logger = Logger.getLogger(BuildInfoService.class);
    private static final String RESOURCE_FILE = "build.properties";

    /**
     * The version is application.version from build.properties; without that file or key it is
     * BuildInfo.BUILD_VERSION.
     */
    public BuildInfo getBuildInformation() {
        BuildInfo buildInfo = new BuildInfo();
        String version = null;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A missing context class loader is handled like a missing resource, so the fallback
        // version is used.
        InputStream resourceStream = loader == null ? null : loader.getResourceAsStream(RESOURCE_FILE);
        if (resourceStream != null) {
            Properties props = new Properties();
            try {
                props.load(resourceStream);
                version = props.getProperty("application.version");
            } catch (IOException ex) {
                // A read failure is only logged; version stays null and the fallback applies.
                logger.error("Could not read build properties: " + ex.getMessage());
            } finally {
                // The stream is closed whether or not loading worked; a failure to close is
                // logged, not thrown.
                try {
                    resourceStream.close();
                } catch (IOException ex) {
                    logger.error("Could not close build properties: " + ex.getMessage());
                }
            }
        }
        buildInfo.setVersion(version != null ? version : BuildInfo.BUILD_VERSION);
        return buildInfo;
    }
}
