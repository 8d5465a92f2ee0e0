/* Stand-in for the device-code authentication provider of the Microsoft Graph auth library (absent from the served microsoft-graph-auth 0.3.0): only the members this project calls. */
package com.microsoft.graph.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.IHttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Signs a person in with the OAuth 2.0 device code flow: the no-argument constructor asks the
 * sign-in service for a user code and a device code; once the person has entered the user code,
 * requestAccessToken exchanges the device code for his access token. The sign-in service and the
 * public client id come from the system properties office365.login.url and
 * office365.device.code.client.id.
 */
public class DeviceCodeAuthProvider implements IAuthenticationProvider {

    private static final String LOGIN_URL = System.getProperty("office365.login.url", "https://login.microsoftonline.com/");
    private static final String CLIENT_ID = System.getProperty("office365.device.code.client.id", "");
    private static final String SCOPE = "https://graph.microsoft.com/.default offline_access openid profile";
    private static final String DEVICE_CODE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

    private final String tenant;
    private String userCode;
    private String deviceCode;
    private String accessToken;

    public DeviceCodeAuthProvider() throws IOException {
        this.tenant = null;
        JsonObject response = post("devicecode", "client_id=" + encode(CLIENT_ID) + "&scope=" + encode(SCOPE));
        this.userCode = response.get("user_code").getAsString();
        this.deviceCode = response.get("device_code").getAsString();
    }

    public DeviceCodeAuthProvider(String tenant, String deviceCode) {
        this.tenant = tenant;
        this.deviceCode = deviceCode;
    }

    public DeviceCodeAuthProvider(String accessToken) {
        this.tenant = null;
        this.accessToken = accessToken;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    /**
     * Fails with the service's description while the person has not signed in yet.
     */
    public void requestAccessToken() throws IOException {
        JsonObject response = post("token", "grant_type=" + encode(DEVICE_CODE_GRANT) + "&client_id=" + encode(CLIENT_ID)
                + "&device_code=" + encode(deviceCode));
        accessToken = response.get("access_token").getAsString();
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The signed-in person's name as the access token carries it.
     */
    public String getUsername() {
        String[] parts = accessToken.split("\\.");
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                .getAsJsonObject();
        for (String claim : new String[]{"upn", "preferred_username", "unique_name"}) {
            if (claims.has(claim)) {
                return claims.get(claim).getAsString();
            }
        }
        return null;
    }

    @Override
    public void authenticateRequest(IHttpRequest request) {
        request.addHeader("Authorization", "Bearer " + accessToken);
    }

    private JsonObject post(String endpoint, String body) throws IOException {
        URL url = new URL(LOGIN_URL + (tenant == null ? "organizations" : tenant) + "/oauth2/v2.0/" + endpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        JsonObject response;
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(data);
            }
            response = data.size() == 0 ? new JsonObject() : JsonParser.parseString(data.toString(StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (status >= 400) {
            throw new IOException(response.has("error_description") ? response.get("error_description").getAsString()
                    : "HTTP " + status + " from " + url);
        }
        return response;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
