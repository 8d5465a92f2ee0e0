/* Stand-in for the HPE 3PAR WSAPI Java client (not served by Maven Central): only the members this project calls. */
package com.hp.hpsd.wsapi.accessor;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * JSON over HTTP(S) to the WSAPI. Arrays present self-signed certificates, so every certificate
 * is accepted. A request with a session key sends it in the X-HP3PAR-WSAPI-SessionKey header.
 */
public class RemoteRepresentation {

    static final String SESSION_KEY_HEADER = "X-HP3PAR-WSAPI-SessionKey";
    static final Gson GSON = new Gson();
    private static final int TIMEOUT = 60000;

    static volatile boolean debugMode;
    static volatile Logger logger;

    /**
     * The answer of one request: status, body and Location header.
     */
    static class Response {
        final int status;
        final String body;
        final String location;

        Response(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }

    public void delete(URL url, String sessionKey) throws IOException, APIException {
        send("DELETE", url, sessionKey, null);
    }

    /**
     * Sends the request and returns the answer; an error status throws APIException with the
     * error the body carries.
     */
    Response send(String method, URL url, String sessionKey, Object body) throws IOException, APIException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(trustAll());
            ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
        }
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (sessionKey != null) {
            connection.setRequestProperty(SESSION_KEY_HEADER, sessionKey);
        }
        try {
            if (body != null) {
                String json = GSON.toJson(body);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (debugMode && logger != null) {
                logger.log(Level.INFO, method + " " + url + " -> " + status + " " + text);
            }
            if (status >= 400) {
                APIException.Error error = null;
                try {
                    error = text.isEmpty() ? null : GSON.fromJson(text, APIException.Error.class);
                } catch (RuntimeException e) {
                    // not a WSAPI error body; the status alone describes the failure
                }
                throw new APIException(error, status);
            }
            return new Response(status, text, connection.getHeaderField("Location"));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static SSLSocketFactory trustAll() throws IOException {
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
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
