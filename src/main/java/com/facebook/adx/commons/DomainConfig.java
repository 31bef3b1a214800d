package com.facebook.adx.commons;

/**
 * The hosts of the SDK's server. Each is a subdomain of {@link Constant#API_DOMAIN}, unless the
 * system property {@value #HOST_PROPERTY} names a host (such as "127.0.0.1:8443"), which then
 * serves them all.
 */
public class DomainConfig {
    public static final String HOST_PROPERTY = "adx.server.host";
    private static DomainConfig sInstance;

    public static synchronized DomainConfig getInstance() {
        if (sInstance == null) {
            sInstance = new DomainConfig();
        }
        return sInstance;
    }

    private String host(String subdomain) {
        String override = System.getProperty(HOST_PROPERTY);
        return override != null ? override : subdomain + "." + Constant.API_DOMAIN;
    }

    public String getDomainApi() {
        return host("api");
    }

    public String getDomainApflyer() {
        return host("apflyer");
    }

    /** The url with its host swapped for the configured one, when a host is configured. */
    public String resolve(String url) {
        String override = System.getProperty(HOST_PROPERTY);
        return override == null ? url : url.replaceFirst("^(https?://)[^/]*", "$1" + override);
    }
}
