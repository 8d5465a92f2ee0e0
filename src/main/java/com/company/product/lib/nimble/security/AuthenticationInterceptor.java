/*
 * Sets an X-Auth-Token header on each outgoing request from a cached session token, logging in
 * through the given request factory when none is cached. intercept sends the request, and on a 401
 * to a request that carried an earlier token, it discards the token, logs in and resends once.
 * getToken is synchronized so concurrent first requests share one login; token is volatile so
 * every thread sees it being cleared. The debug settings are static and so apply to all instances.
 */
package com.company.product.lib.nimble.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;

/**
 * Signs every request with the session token of the account, which it gets from POST /v1/tokens
 * on first use and again when the group answers 401 to an expired token.
 */
public class AuthenticationInterceptor implements ClientHttpRequestInterceptor {

    private static final String TOKEN_HEADER = "X-Auth-Token";
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Set through setDebugMode for every instance at once; both fields are volatile so request
     * threads see a change.
     */
    private static volatile boolean debugMode;
    private static volatile Logger logger;

    private final ClientHttpRequestFactory requestFactory;
    private final URI tokenUri;
    private final String username;
    private final String password;
    private volatile String token;

    public AuthenticationInterceptor(ClientHttpRequestFactory requestFactory, URI tokenUri, String username, String password) {
        this.requestFactory = requestFactory;
        this.tokenUri = tokenUri;
        this.username = username;
        this.password = password;
    }

    public static void setDebugMode(boolean debugMode, Logger logger) {
        AuthenticationInterceptor.debugMode = debugMode;
        AuthenticationInterceptor.logger = logger;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // Recorded before getToken runs, so a 401 to a token obtained during this very call is not
        // retried; with wrong credentials this keeps a request from logging in and failing twice.
        boolean hadToken = token != null;
        request.getHeaders().set(TOKEN_HEADER, getToken());
        ClientHttpResponse response = execution.execute(request, body);
        if (response.getRawStatusCode() == HTTP_UNAUTHORIZED && hadToken) {
            // The token expired; log in again and repeat the request once.
            response.close();
            // Clearing the token makes getToken log in again instead of returning the rejected
            // one; the first response is closed before this to release its connection.
            token = null;
            request.getHeaders().set(TOKEN_HEADER, getToken());
            response = execution.execute(request, body);
        }
        // Only the status of the final response is logged, so a retried request appears once.
        if (debugMode && logger != null) {
            logger.log(Level.INFO, request.getMethod() + " " + request.getURI() + " -> " + response.getRawStatusCode());
        }
        return response;
    }

    private synchronized String getToken() throws IOException {
        if (token != null) {
            return token;
        }
        // The login request is created straight from the factory, not through the RestTemplate, so
        // it does not pass through this interceptor and cannot recurse.
        ClientHttpRequest login = requestFactory.createRequest(tokenUri, HttpMethod.POST);
        login.getHeaders().setContentType(MediaType.APPLICATION_JSON);
        login.getHeaders().setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        Map<String, String> data = new LinkedHashMap<>();
        data.put("username", username);
        data.put("password", password);
        // The body is {"data":{"username":…,"password":…}}.
        byte[] credentials = MAPPER.writeValueAsBytes(Collections.singletonMap("data", data));
        StreamUtils.copy(credentials, login.getBody());
        // try-with-resources closes the login response on every path.
        try (ClientHttpResponse response = login.execute()) {
            String text = StreamUtils.copyToString(response.getBody(), StandardCharsets.UTF_8);
            if (response.getRawStatusCode() >= 400) {
                // The caller's request then fails with the same status, classified there.
                return "";
            }
            // Cached for later requests until a 401 clears it.
            token = MAPPER.readTree(text).path("data").path("session_token").asText();
            return token;
        }
    }
}
