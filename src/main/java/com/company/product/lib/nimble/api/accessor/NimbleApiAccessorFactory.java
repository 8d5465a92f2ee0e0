/*
 * Builds a NimbleApiAccessor for one group and account. It creates a RestTemplate on a request
 * factory with one-minute timeouts, whose prepareConnection adjusts each HTTPS connection before
 * the standard setup. It installs the default error handler so failed statuses throw, and adds an
 * AuthenticationInterceptor that logs in at the tokens path under the base URL. Each call yields a
 * separate template and interceptor, so two accessors never share a session token.
 */
package com.company.product.lib.nimble.api.accessor;

import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.lib.nimble.security.AuthenticationInterceptor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Builds an accessor for the REST API of a Nimble group at https://host:port/v1/. Groups present
 * self-signed certificates, so every certificate is accepted.
 */
@Component
public class NimbleApiAccessorFactory {

    /**
     * In milliseconds, applied both to connecting and to reading, so each can wait up to one
     * minute.
     */
    private static final int TIMEOUT = 60000;

    public NimbleApiAccessor getNimbleApiAccessor(HpeNimbleServerDto server, HpeNimbleUserDto user) {
        // The base ends in /v1/, so the accessor appends relative paths such as volumes directly,
        // and the token URI is this base followed by tokens.
        String baseUrl = "https://" + server.getHost() + ":" + server.getPort() + "/v1/";
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(trustAll().getSocketFactory());
                    ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
                }
                // The socket settings are applied only to HTTPS connections, and before the
                // standard preparation.
                super.prepareConnection(connection, httpMethod);
            }
        };
        requestFactory.setConnectTimeout(TIMEOUT);
        requestFactory.setReadTimeout(TIMEOUT);
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        restTemplate.setErrorHandler(new DefaultResponseErrorHandler());
        // The interceptor receives the same request factory, so its login requests share the
        // timeouts and connection setup but do not pass through the interceptor again.
        restTemplate.setInterceptors(Collections.singletonList(
                new AuthenticationInterceptor(requestFactory, URI.create(baseUrl + "tokens"), user.getUsername(), user.getPassword())));
        return new NimbleApiAccessor(restTemplate, baseUrl);
    }

    private static SSLContext trustAll() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            return context;
        } catch (Exception e) {
            // Any setup failure becomes an IOException so it can leave prepareConnection, whose
            // signature allows only that checked type.
            throw new IOException(e);
        }
    }
}
