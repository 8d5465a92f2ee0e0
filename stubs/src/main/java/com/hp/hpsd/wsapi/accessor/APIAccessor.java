/* Stand-in for the HPE 3PAR WSAPI Java client (not served by Maven Central): only the members this project calls. */
package com.hp.hpsd.wsapi.accessor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hp.hpsd.wsapi.base.Host;
import com.hp.hpsd.wsapi.base.SystemInfo;
import com.hp.hpsd.wsapi.base.VLUN;
import com.hp.hpsd.wsapi.base.Volume;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A session with the WSAPI of one storage system. The constructor logs in with POST
 * /api/v1/credentials and keeps the session key the system returns.
 */
public class APIAccessor {

    private static final int HTTP_NOT_FOUND = 404;

    private final RemoteRepresentation remote = new RemoteRepresentation();
    private final String urlServer;
    private final String urlBase;
    private final String urlWsapi;
    private final String sessionKey;

    public APIAccessor(String scheme, String host, Integer port, String user, String password) throws APIException, IOException {
        urlServer = scheme + "://" + host + (port == null ? "" : ":" + port) + "/";
        urlBase = urlServer + "api/";
        urlWsapi = urlBase + "v1/";
        Map<String, String> credentials = new HashMap<>();
        credentials.put("user", user);
        credentials.put("password", password);
        String body = remote.send("POST", new URL(urlWsapi + "credentials"), null, credentials).body;
        sessionKey = JsonParser.parseString(body).getAsJsonObject().get("key").getAsString();
    }

    public static void setDebugMode(boolean debugMode, Logger logger) {
        RemoteRepresentation.debugMode = debugMode;
        RemoteRepresentation.logger = logger;
    }

    public SystemInfo.Properties getSystemInfo() throws APIException, IOException {
        return get("system", SystemInfo.Properties.class);
    }

    public Volume.Query getVolumes() throws APIException, IOException {
        return get("volumes", Volume.Query.class);
    }

    public Host.Query getHosts() throws APIException, IOException {
        return get("hosts", Host.Query.class);
    }

    public VLUN.Query getVLUNs() throws APIException, IOException {
        return get("vluns", VLUN.Query.class);
    }

    public Volume.Properties getVolume(String name) throws APIException, IOException {
        return get("volumes/" + name, Volume.Properties.class);
    }

    /**
     * The VLUNs at the URL; a single VLUN is returned as a one-member query, and a VLUN that no
     * longer exists gives null.
     */
    public VLUN.Query getVLUN(URL url) throws APIException, IOException {
        String body;
        try {
            body = remote.send("GET", url, sessionKey, null).body;
        } catch (APIException e) {
            if (e.getHttpStatus() == HTTP_NOT_FOUND) {
                return null;
            }
            throw e;
        }
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        if (json.has("members")) {
            return RemoteRepresentation.GSON.fromJson(json, VLUN.Query.class);
        }
        VLUN.Query query = new VLUN.Query();
        query.members = new VLUN.Properties[]{RemoteRepresentation.GSON.fromJson(json, VLUN.Properties.class)};
        query.total = 1;
        return query;
    }

    public void create(Volume.Snapshot snapshot, String volumeName) throws APIException, IOException {
        remote.send("POST", new URL(urlWsapi + "volumes/" + volumeName), sessionKey, snapshot);
    }

    /**
     * Exports the volume; returns the URL of the new VLUN from the Location header.
     */
    public URL create(VLUN.Parameters parameters) throws APIException, IOException {
        String location = remote.send("POST", new URL(urlWsapi + "vluns"), sessionKey, parameters).location;
        return new URL(new URL(urlServer), location);
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getUrlServer() {
        return urlServer;
    }

    public String getUrlBase() {
        return urlBase;
    }

    public String getUrlWsapi() {
        return urlWsapi;
    }

    private <T> T get(String path, Class<T> type) throws APIException, IOException {
        return RemoteRepresentation.GSON.fromJson(remote.send("GET", new URL(urlWsapi + path), sessionKey, null).body, type);
    }
}
