/*
 * Holds the cache settings in final fields, built through the nested builder. The builder starts
 * from defaults of caching off, directory /tmp and 60 seconds, and its setters can be chained. The
 * constructor copies the builder's values once, so later builder changes do not reach a built
 * config. The timeout is converted from seconds to milliseconds during that copy.
 */
package com.elranix.sog.client.cache;

public class CacheConfig {

    private final boolean cacheEnabled;

    private final String cacheDir;

    /**
     * Held in milliseconds so it can be added straight to file modification times and
     * System.currentTimeMillis values.
     */
    private final Long timeout;


    private CacheConfig(final CacheConfigBuilder builder){
        this.cacheEnabled = builder.cacheEnabled;
        this.cacheDir = builder.cacheDir;
        // Converts seconds to milliseconds, so 60 gives 60000. The product is computed as a long.
        // timeoutSeconds must not be null, because it is unboxed here.
        this.timeout = builder.timeoutSeconds * 1000L;
    }

    public Long getTimeout() {
        return timeout;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static final class CacheConfigBuilder {

        private boolean cacheEnabled;

        private String cacheDir;

        private Integer timeoutSeconds;

        public CacheConfigBuilder(){
            this(false, "/tmp", 60);
        }

        public CacheConfigBuilder(final boolean cacheEnabled, final String cacheDir, final Integer timeoutSeconds){
            super();
            this.cacheEnabled = cacheEnabled;
            this.cacheDir = cacheDir;
            this.timeoutSeconds = timeoutSeconds;
        }

        public CacheConfigBuilder setCacheDir(final String dir) {
            this.cacheDir = dir;
            return this;
        }

        public CacheConfigBuilder setTimeoutSeconds(final Integer timeout) {
            this.timeoutSeconds = timeout;
            return this;
        }

        public CacheConfigBuilder setCacheEnabled(final boolean enabled) {
            this.cacheEnabled = enabled;
            return this;
        }


        public CacheConfig build(){
            return new CacheConfig(this);
        }
    }
}
