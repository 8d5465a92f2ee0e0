/*
 * Builds Apache HttpClient 4 clients with shared timeout settings and optional skipping of TLS
 * certificate and host name checks.
 */
package com.company.product.utils.web;

import java.security.GeneralSecurityException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * HTTP clients for the program's calls to outside services.
 */
public class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * A client with the given timeouts (milliseconds) that takes the JVM's proxy settings. Without
     * certificate verification it accepts any server certificate and host name (test servers).
     */
    public static CloseableHttpClient createHttpClient(int connectTimeout, int socketTimeout, int connectionRequestTimeout,
                                                       boolean skipSslCertificateVerification) throws GeneralSecurityException {
        // useSystemProperties makes the client read JVM settings such as http.proxyHost. In
        // RequestConfig, a timeout of 0 means no limit.
        HttpClientBuilder builder = HttpClients.custom().useSystemProperties()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(connectTimeout)
                        .setSocketTimeout(socketTimeout)
                        .setConnectionRequestTimeout(connectionRequestTimeout)
                        .build());
        if (skipSslCertificateVerification) {
            // Both the trust check and the host name check are replaced, since TrustAllStrategy
            // alone would still leave host name verification in place.
            builder.setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        // The caller owns the client and must close it to release its pooled connections.
        return builder.build();
    }
}
