/*
 * Opens an HTTPS session with a vCloud Director in its constructor. It reads the versions list
 * without authentication, picks the highest non-deprecated version, posts Basic credentials to the
 * sessions path, and keeps the token header the server returns. Every later get and query sends
 * that token and version through authorize, then parses the answer as namespace-aware XML. The
 * static helpers walk DOM trees by local name for the model classes. close deletes the session if
 * there is one and always closes the HTTP client.
 */
package com.company.product.libs.vcloud.service.connection;

import com.company.product.libs.vcloud.util.VcloudDirectorConstants;
import com.company.product.utils.web.HttpClientUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An authenticated session with the REST API of a vCloud Director: picks the newest API version the server offers,
 * logs in, and reads XML documents and query records.
 */
public class VcloudConnection implements AutoCloseable {

    private static final int CONNECT_TIMEOUT = 30000;
    private static final int SOCKET_TIMEOUT = 300000;

    /**
     * Static, so setDebugMode affects every connection in the JVM, including ones already open.
     */
    private static boolean debugMode;
    private static Logger logger;

    private final String baseUrl;
    private final CloseableHttpClient httpClient;
    /**
     * Set once during construction and sent in the Accept header of every authorized request.
     */
    private String apiVersion;
    /**
     * Which header carries the token depends on the login response. It is either the standard
     * Authorization header with a bearer token or the header named by AUTHORIZATION_HEADER.
     */
    private String authHeader;
    /**
     * Null before login and after close, and close uses it to tell whether a session must be
     * ended.
     */
    private String authToken;

    /**
     * Opens a session. A user name without "@organization" logs in to the system organization.
     */
    public VcloudConnection(String host, Integer port, String username, String password) throws IOException {
        // A null port falls back to DEFAULT_PORT.
        this.baseUrl = "https://" + host + ":" + (port == null ? VcloudDirectorConstants.DEFAULT_PORT : port);
        try {
            this.httpClient = HttpClientUtils.createHttpClient(CONNECT_TIMEOUT, SOCKET_TIMEOUT, CONNECT_TIMEOUT, true);
        } catch (Exception e) {
            // Any failure while creating the client is wrapped, so the constructor only declares
            // IOException.
            throw new IOException(e);
        }
        // Version detection comes first because login sends the chosen version in its Accept
        // header.
        try {
            this.apiVersion = detectApiVersion();
            login(username, password);
        } catch (IOException | RuntimeException e) {
            // The client is closed before rethrowing, since the caller never gets an object it
            // could close.
            httpClient.close();
            throw e;
        }
    }

    public static void setDebugMode(boolean debugMode, Logger logger) {
        VcloudConnection.debugMode = debugMode;
        VcloudConnection.logger = logger;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * The newest version the server lists as supported.
     */
    private String detectApiVersion() throws IOException {
        HttpGet get = new HttpGet(baseUrl + VcloudDirectorConstants.VERSIONS_PATH);
        get.setHeader(HttpHeaders.ACCEPT, "application/*+xml");
        Document doc = execute(get);
        String best = null;
        // Only direct VersionInfo children of the root count, and deprecated ones are skipped.
        for (Element info : children(doc.getDocumentElement(), "VersionInfo")) {
            if ("true".equalsIgnoreCase(info.getAttribute("deprecated"))) {
                continue;
            }
            String version = text(info, "Version");
            // For example, versions 9.0, 36.0 and 35.2 give 36.0, because compareVersions compares
            // numbers, not strings.
            if (version != null && (best == null || compareVersions(version, best) > 0)) {
                best = version;
            }
        }
        // Without a usable version no Accept header can be built, so construction fails here.
        if (best == null) {
            throw new IOException("The server at " + baseUrl + " lists no API version");
        }
        return best;
    }

    private void login(String username, String password) throws IOException {
        // For example, "admin" gets "@" plus DEFAULT_ORGANIZATION appended, while "admin@org1" is
        // kept as given.
        String user = username != null && username.contains("@") ? username : username + "@" + VcloudDirectorConstants.DEFAULT_ORGANIZATION;
        HttpPost post = new HttpPost(baseUrl + VcloudDirectorConstants.SESSIONS_PATH);
        post.setHeader(HttpHeaders.ACCEPT, VcloudDirectorConstants.ACCEPT_XML + apiVersion);
        post.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            // The body is read before the status check so that it can go into the error message.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            debug("POST " + post.getURI() + " -> " + response.getStatusLine());
            int status = response.getStatusLine().getStatusCode();
            // 401 and 403 become VcloudAuthenticationException, so callers can tell a refused
            // account apart from other IOExceptions.
            if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
                throw new VcloudAuthenticationException("Authentication failed for user " + user);
            }
            if (status >= 300) {
                throw new IOException("Login to " + baseUrl + " failed: " + response.getStatusLine() + " " + body);
            }
            // The access-token header wins, and the other header is used only when it is absent.
            if (response.getFirstHeader(VcloudDirectorConstants.ACCESS_TOKEN_HEADER) != null) {
                authHeader = HttpHeaders.AUTHORIZATION;
                authToken = "Bearer " + response.getFirstHeader(VcloudDirectorConstants.ACCESS_TOKEN_HEADER).getValue();
            } else if (response.getFirstHeader(VcloudDirectorConstants.AUTHORIZATION_HEADER) != null) {
                authHeader = VcloudDirectorConstants.AUTHORIZATION_HEADER;
                authToken = response.getFirstHeader(VcloudDirectorConstants.AUTHORIZATION_HEADER).getValue();
            } else {
                throw new IOException("Login to " + baseUrl + " returned no session token");
            }
        }
    }

    /**
     * Reads the document at an href the server gave, or at a path under the server address.
     */
    public Document get(String hrefOrPath) throws IOException {
        // Absolute hrefs from the server are used as given, and anything else is treated as a path
        // under the server address.
        HttpGet get = new HttpGet(hrefOrPath.startsWith("http") ? hrefOrPath : baseUrl + hrefOrPath);
        return execute(authorize(get));
    }

    /**
     * Every record of a query type that matches the filter (vCloud FIQL, may be null), page by page.
     */
    public List<Element> query(String type, String filter) throws IOException {
        List<Element> records = new ArrayList<>();
        // Pages start at 1, and the loop runs until one of the stop conditions below returns.
        for (int page = 1; ; page++) {
            StringBuilder url = new StringBuilder(baseUrl).append(VcloudDirectorConstants.QUERY_PATH)
                    .append("?type=").append(type)
                    .append("&format=records&pageSize=").append(VcloudDirectorConstants.QUERY_PAGE_SIZE)
                    .append("&page=").append(page);
            if (filter != null) {
                // The filter is URL-encoded, while type is appended as given.
                url.append("&filter=").append(URLEncoder.encode(filter, StandardCharsets.UTF_8));
            }
            Element root = get(url.toString()).getDocumentElement();
            List<Element> pageRecords = new ArrayList<>();
            for (Element child : children(root, null)) {
                // Only children whose local name ends in Record count, so links and other elements
                // of a results page are ignored.
                if (child.getLocalName() != null && child.getLocalName().endsWith("Record")) {
                    pageRecords.add(child);
                }
            }
            records.addAll(pageRecords);
            // Without a total attribute, the count so far serves as total, which ends the loop
            // after the first page. If pages held 100 records and total were 250, the loop would
            // stop after page 3.
            long total = root.hasAttribute("total") ? Long.parseLong(root.getAttribute("total")) : records.size();
            // An empty page also stops the loop, so a total larger than what the server delivers
            // cannot loop forever.
            if (pageRecords.isEmpty() || records.size() >= total) {
                return records;
            }
        }
    }

    /**
     * Ends the session on the server and frees the connection.
     */
    @Override
    public void close() throws IOException {
        try {
            // Only a logged-in session is deleted, and clearing the token makes a second close
            // skip the request.
            if (authToken != null) {
                HttpDelete delete = new HttpDelete(baseUrl + "/api/session");
                try (CloseableHttpResponse response = httpClient.execute(authorize(delete))) {
                    debug("DELETE " + delete.getURI() + " -> " + response.getStatusLine());
                }
                authToken = null;
            }
        } finally {
            // The finally block closes the client even when the DELETE fails, and that failure
            // still propagates.
            httpClient.close();
        }
    }

    private HttpRequestBase authorize(HttpRequestBase request) {
        // Every authorized request carries the negotiated version in Accept, replacing any Accept
        // set before.
        request.setHeader(HttpHeaders.ACCEPT, VcloudDirectorConstants.ACCEPT_XML + apiVersion);
        // Only meaningful after login has set authHeader and authToken.
        request.setHeader(authHeader, authToken);
        return request;
    }

    private Document execute(HttpRequestBase request) throws IOException {
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // The whole body is buffered so it can either be quoted in an error or be parsed.
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            debug(request.getMethod() + " " + request.getURI() + " -> " + response.getStatusLine());
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
                throw new VcloudAuthenticationException(request.getMethod() + " " + request.getURI() + ": " + response.getStatusLine());
            }
            if (status >= 300) {
                throw new IOException(request.getMethod() + " " + request.getURI() + " failed: " + response.getStatusLine() + " "
                        + new String(body, StandardCharsets.UTF_8));
            }
            return parse(body);
        }
    }

    static Document parse(byte[] body) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getLocalName and getElementsByTagNameNS to match
            // elements by local name.
            factory.setNamespaceAware(true);
            // Documents with a DOCTYPE declaration are rejected, so no external entities or DTDs
            // are resolved.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new ByteArrayInputStream(body));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The direct child elements of a node, all of them or those of one local name.
     */
    public static List<Element> children(Node parent, String localName) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // A null localName takes every element child, and text and comment nodes are always
            // skipped.
            if (nodes.item(i) instanceof Element && (localName == null || localName.equals(nodes.item(i).getLocalName()))) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    /**
     * The elements of one local name anywhere below a node, in document order.
     */
    public static List<Element> descendants(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        // The "*" namespace matches any namespace, so prefixes in the server's XML make no
        // difference.
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    /**
     * The text of the first element of a local name below a node, or null.
     */
    public static String text(Element parent, String localName) {
        List<Element> found = descendants(parent, localName);
        // Only the first match in document order counts, and its text includes the text of all its
        // descendants, trimmed.
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    /**
     * An attribute, or null when the element lacks it.
     */
    public static String attribute(Element element, String name) {
        // hasAttribute is checked first so that a missing attribute gives null, and a null element
        // gives null as well.
        return element != null && element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Compares dotted version numbers part by part: "36.0" is newer than "9.0".
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Missing parts count as 0, so "10" equals "10.0" and "10.1" is newer than "10".
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parseInt(pa[i]) : 0;
            int vb = i < pb.length ? parseInt(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    private static int parseInt(String s) {
        try {
            // Everything from the first non-digit onward is dropped, so "5-beta" reads as 5 and a
            // part without leading digits reads as 0.
            return Integer.parseInt(s.replaceAll("\\D.*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void debug(String message) {
        if (debugMode && logger != null) {
            // Logged at INFO rather than a fine level, so debug output appears without changing
            // the logger's level.
            logger.log(Level.INFO, "vCloud " + URI.create(baseUrl).getHost() + ": " + message);
        }
    }

    /**
     * The server refused the account or its session.
     */
    public static class VcloudAuthenticationException extends IOException {
        public VcloudAuthenticationException(String message) {
            super(message);
        }
    }
}
