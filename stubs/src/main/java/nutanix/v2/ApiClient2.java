/* Stand-in for the generated Nutanix Prism REST client (not served by Maven Central): only the members this project calls. */
package nutanix.v2;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import nutanix.v2.auth.Authentication;

/**
 * JSON over HTTP(S) to a Prism REST base path, with the credentials of its authentications. Field names are sent
 * and read in snake case; enum values match their constants whatever their case.
 */
public class ApiClient2 {

    private static boolean debugMode;
    private static Logger logger;

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapterFactory(new LenientEnumFactory())
            .create();

    private String basePath;
    private int connectTimeout;
    private int readTimeout;
    private int writeTimeout;
    private boolean verifyingSsl = true;
    private final Map<String, Authentication> authentications = new HashMap<>();

    public static void setDebugMode(boolean debug, Logger log) {
        debugMode = debug;
        logger = log;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    public void setVerifyingSsl(boolean verifyingSsl) {
        this.verifyingSsl = verifyingSsl;
    }

    public Map<String, Authentication> getAuthentications() {
        return authentications;
    }

    /**
     * Sends the request (a JSON body, or the bytes of a file) and reads the answer as the given type; null for no
     * answer type.
     */
    public <T> T invokeAPI(String method, String path, Map<String, Object> query, Object body, Type returnType) throws ApiException {
        try {
            StringBuilder url = new StringBuilder(basePath).append(path);
            if (query != null) {
                char separator = '?';
                for (Map.Entry<String, Object> e : query.entrySet()) {
                    if (e.getValue() != null) {
                        url.append(separator).append(e.getKey()).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
                        separator = '&';
                    }
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            if (connection instanceof HttpsURLConnection && !verifyingSsl) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new TrustAll()}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier((h, s) -> true);
            }
            connection.setConnectTimeout(connectTimeout);
            // HttpURLConnection has no write timeout, so in this stub the write timeout only
            // raises the read timeout when it is the larger one and never limits sending the body,
            // unlike the generated client, where it bounds the upload itself.
            connection.setReadTimeout(Math.max(readTimeout, writeTimeout));
            connection.setRequestMethod(method);
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Accept", "application/json");
            authentications.values().forEach(a -> a.applyToParams(headers));
            headers.forEach(connection::setRequestProperty);
            if (debugMode && logger != null) {
                logger.log(Level.INFO, method + " " + url);
            }
            if (body != null) {
                connection.setDoOutput(true);
                byte[] data;
                if (body instanceof File) {
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setFixedLengthStreamingMode(((File) body).length());
                    try (OutputStream out = connection.getOutputStream()) {
                        Files.copy(((File) body).toPath(), out);
                    }
                } else {
                    data = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(data);
                    }
                }
            }
            int code = connection.getResponseCode();
            String response;
            try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (debugMode && logger != null) {
                logger.log(Level.INFO, code + " " + response);
            }
            if (code >= 400) {
                throw new ApiException(code, connection.getResponseMessage(), response);
            }
            return returnType == null || response.isEmpty() ? null : GSON.fromJson(response, returnType);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(e);
        }
    }

    public static String escape(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static class TrustAll implements X509TrustManager {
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
    }

    /**
     * Enum constants by name, ignoring case (Prism sends "on", "Succeeded", "DISK_IMAGE"...); unknown values read
     * as null.
     */
    private static class LenientEnumFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            if (!raw.isEnum()) {
                return null;
            }
            return (TypeAdapter<T>) new TypeAdapter<Enum>() {
                @Override
                public void write(JsonWriter out, Enum value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(value.name());
                    }
                }

                @Override
                public Enum read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // Hyphens are read as underscores before the case-insensitive name match, so a
                    // value such as "disk-image" finds DISK_IMAGE; the generated enums instead
                    // match only their exact wire value, though they too give null when nothing
                    // matches.
                    String value = in.nextString().replace('-', '_');
                    for (Object constant : raw.getEnumConstants()) {
                        if (((Enum) constant).name().equalsIgnoreCase(value)) {
                            return (Enum) constant;
                        }
                    }
                    return null;
                }
            };
        }
    }
}
