/* Stand-in for the vSphere Automation SDK (vAPI runtime and CIS bindings, not served by Maven Central): only the members this project calls. */
package com.vmware.vapi.protocol;

/**
 * Settings of the HTTP transport. The stand-in opens no sockets, so they are only kept.
 */
public class HttpConfiguration {

    private final SslConfiguration sslConfiguration;
    private final int connectTimeout;
    private final int soTimeout;
    private final int maxConnections;

    private HttpConfiguration(Builder builder) {
        this.sslConfiguration = builder.sslConfiguration;
        this.connectTimeout = builder.connectTimeout;
        this.soTimeout = builder.soTimeout;
        this.maxConnections = builder.maxConnections;
    }

    public static class Builder {
        private SslConfiguration sslConfiguration;
        private int connectTimeout;
        private int soTimeout;
        private int maxConnections;

        public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
            this.sslConfiguration = sslConfiguration;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setSoTimeout(int soTimeout) {
            this.soTimeout = soTimeout;
            return this;
        }

        public Builder setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        public HttpConfiguration getConfig() {
            return new HttpConfiguration(this);
        }
    }

    /**
     * TLS settings; the defaults are used.
     */
    public static class SslConfiguration {

        public static class Builder {
            public SslConfiguration getConfig() {
                return new SslConfiguration();
            }
        }
    }
}
