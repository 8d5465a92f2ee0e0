/*
 * Calls an Azure storage account's blob service over plain HTTP connections. getAccessToken gets
 * an OAuth token for the account's application through MSAL. listContainers pages through the
 * container listing with that token, using get to fetch and parse each XML page and getText to
 * read its elements. Any non-200 answer becomes an AzureBlobServiceException carrying the status,
 * which callers use to tell a missing role from other errors. Helpers also build the service and
 * endpoint addresses and read the service's clock.
 */
package com.company.product.hypervisors.azure.discovery.core.util;

import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.utils.net.HttpUtils;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Blob service calls of an Azure storage account, made with the OAuth token of the account's
 * application: container listing and the service's clock.
 */
public class AzureBlobUtils {

    private static final String BLOB_HOST_SUFFIX = ".blob.core.windows.net";
    private static final String LOGIN_URL = "https://login.microsoftonline.com/";
    /**
     * Requests the storage service's .default scope, which covers the permissions granted to the
     * application.
     */
    private static final String STORAGE_SCOPE = "https://storage.azure.com/.default";
    /**
     * Sent as the x-ms-version header on every request made by get.
     */
    private static final String API_VERSION = "2021-08-06";
    /**
     * RFC 1123 layout of the HTTP Date header, always in GMT with English day and month names.
     */
    private static final String RFC1123_DATE_TIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    /**
     * In milliseconds, i.e. 60 seconds, used for both the connect timeout and the read timeout of
     * each request.
     */
    private static final int TIMEOUT = 60000;

    /**
     * A container as the blob service lists it.
     */
    public static class ContainerInfo {
        private final String name;
        private final boolean immutableStorageWithVersioning;

        public ContainerInfo(String name, boolean immutableStorageWithVersioning) {
            this.name = name;
            this.immutableStorageWithVersioning = immutableStorageWithVersioning;
        }

        public String getName() {
            return name;
        }

        public boolean isImmutableStorageWithVersioning() {
            return immutableStorageWithVersioning;
        }
    }

    public static String getBlobServiceUrl(String storageAccount) {
        return "https://" + storageAccount + BLOB_HOST_SUFFIX;
    }

    /**
     * The repository path of a container: its URL with the azure scheme in place of https.
     */
    public static String createEndpointAddress(String containerUrl) {
        return "azure://" + containerUrl.replaceFirst("^https?://", "");
    }

    /**
     * The blob service's clock, from the Date header of its answer, in the JVM's zone.
     */
    public static DateTime getBlobTime(String storageAccount) throws IOException {
        String serverTime = HttpUtils.getServerTime(getBlobServiceUrl(storageAccount));
        // Parsed as UTC with a US locale, since the day and month names are English, then
        // converted to the JVM's default zone. A header in any other layout makes parse throw
        // IllegalArgumentException.
        return DateTime.parse(serverTime, DateTimeFormat.forPattern(RFC1123_DATE_TIME_FORMAT).withZoneUTC().withLocale(Locale.US))
                .toDateTime(DateTimeZone.getDefault());
    }

    /**
     * A token of the account's application for the storage service, by client credentials.
     */
    public static String getAccessToken(AzureDiscoveryItem di) throws Exception {
        // A new application is built on every call. Its authority is the login base, then the
        // tenant id, then a slash.
        ConfidentialClientApplication application = ConfidentialClientApplication
                .builder(di.getClientId(), ClientCredentialFactory.createFromSecret(di.getClientSecret()))
                .authority(LOGIN_URL + di.getTenantId() + "/")
                .build();
        // get() blocks until the token arrives. A failure surfaces as an ExecutionException
        // wrapping the MSAL error, which is why callers classify by root cause.
        return application.acquireToken(ClientCredentialParameters.builder(Collections.singleton(STORAGE_SCOPE)).build())
                .get().accessToken();
    }

    /**
     * Every container of the storage account, following the listing's continuation markers.
     */
    public static List<ContainerInfo> listContainers(String storageAccount, String accessToken) throws Exception {
        List<ContainerInfo> result = new ArrayList<>();
        // The first request carries no marker; each answer's NextMarker selects the next page.
        String marker = null;
        do {
            String url = getBlobServiceUrl(storageAccount) + "/?comp=list"
                    + (marker == null ? "" : "&marker=" + URLEncoder.encode(marker, StandardCharsets.UTF_8.name()));
            Document document = get(url, accessToken);
            // getElementsByTagName searches the whole document, so Container elements at any depth
            // are counted.
            NodeList containers = document.getElementsByTagName("Container");
            for (int i = 0; i < containers.getLength(); i++) {
                Element container = (Element) containers.item(i);
                // If the ImmutableStorageWithVersioningEnabled element is missing, getText returns
                // null, and parseBoolean turns that into false.
                result.add(new ContainerInfo(getText(container, "Name"),
                        Boolean.parseBoolean(getText(container, "ImmutableStorageWithVersioningEnabled"))));
            }
            // An absent or empty NextMarker ends the loop. For example, a first page with
            // NextMarker m1 leads to a second request with marker=m1, and a page with an empty
            // NextMarker stops.
            marker = getText(document.getDocumentElement(), "NextMarker");
        } while (marker != null && !marker.isEmpty());
        return result;
    }

    private static Document get(String url, String accessToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        connection.setRequestProperty("x-ms-version", API_VERSION);
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 throws with the code and the error body.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new AzureBlobServiceException(code, readError(connection));
            }
            try (InputStream in = connection.getInputStream()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Rejects any document that declares a DOCTYPE, so parsing fails rather than
                // process a DTD or external entities.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                return factory.newDocumentBuilder().parse(in);
            }
        } finally {
            // Runs after both success and failure.
            connection.disconnect();
        }
    }

    private static String readError(HttpURLConnection connection) throws IOException {
        try (InputStream err = connection.getErrorStream()) {
            // The error stream is null when the server sent no body, so the status line's message
            // is used instead.
            return err == null ? connection.getResponseMessage() : new String(err.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String getText(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // Returns the text of the first matching descendant at any depth, or null when there is
        // none.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /**
     * An error answer of the blob service: its HTTP status and body.
     */
    public static class AzureBlobServiceException extends IOException {
        /**
         * HTTP status of the failed answer; toAlarm maps 403 to the missing-role alarm.
         */
        private final int statusCode;

        public AzureBlobServiceException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
