/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.system;

import intel.management.wsman.core.exception.HypervException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A WS-Management endpoint (http(s)://host:port/wsman) reached with basic authentication: Get, Enumerate (WQL
 * filter), Invoke and the WinRM shell operations, as SOAP 1.2 over HTTP.
 */
public class WsmanConnection {

    public static final String WMI_ROOT = "http://schemas.microsoft.com/wbem/wsman/1/wmi/";
    public static final String NS_WSMAN = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";
    private static final String NS_ENUM = "http://schemas.xmlsoap.org/ws/2004/09/enumeration";

    private static boolean debugMode;
    private static Logger logger;
    private static boolean useAssociatorQueries;

    private final String url;
    private final String username;
    private final String password;
    private int timeoutMillis = 60000;

    public WsmanConnection(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public static void setDebugMode(boolean debug, Logger log) {
        debugMode = debug;
        logger = log;
    }

    public static void setUseAssociatorQueries(boolean use) {
        useAssociatorQueries = use;
    }

    public static boolean isUseAssociatorQueries() {
        return useAssociatorQueries;
    }

    public String getUrl() {
        return url;
    }

    public WsmanConnection setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        return this;
    }

    /**
     * Reads one instance of the class under the namespace, chosen by its key properties.
     */
    public Element get(String resourceUri, Map<String, String> selectors) throws HypervException {
        Document response = send(resourceUri, "http://schemas.xmlsoap.org/ws/2004/09/transfer/Get", selectors, "");
        return firstChildElement(body(response));
    }

    /**
     * Runs a WQL query under the WMI namespace (for example root/virtualization/v2) and returns every instance,
     * following the enumeration context until the end of the sequence.
     */
    public List<Element> query(String namespace, String wql) throws HypervException {
        String resourceUri = WMI_ROOT + namespace + "/*";
        String enumerate = "<n:Enumerate xmlns:n=\"" + NS_ENUM + "\"><w:OptimizeEnumeration/><w:MaxElements>100</w:MaxElements>"
                + "<w:Filter Dialect=\"http://schemas.microsoft.com/wbem/wsman/1/WQL\">" + escape(wql) + "</w:Filter></n:Enumerate>";
        Document response = send(resourceUri, NS_ENUM + "/Enumerate", null, enumerate);
        List<Element> result = new ArrayList<>();
        String context = collect(response, result);
        while (context != null) {
            String pull = "<n:Pull xmlns:n=\"" + NS_ENUM + "\"><n:EnumerationContext>" + escape(context)
                    + "</n:EnumerationContext><n:MaxElements>100</n:MaxElements></n:Pull>";
            context = collect(send(resourceUri, NS_ENUM + "/Pull", null, pull), result);
        }
        return result;
    }

    /**
     * Calls a method of an instance; the body holds the input parameters of the method, already serialised.
     */
    public Element invoke(String resourceUri, Map<String, String> selectors, String method, String parameters) throws HypervException {
        String className = resourceUri.substring(resourceUri.lastIndexOf('/') + 1);
        String input = "<p:" + method + "_INPUT xmlns:p=\"" + resourceUri + "\">" + parameters + "</p:" + method + "_INPUT>";
        Document response = send(resourceUri, resourceUri + "/" + method, selectors, input);
        Element output = firstChildElement(body(response));
        if (output == null) {
            throw new HypervException("No output of " + className + "." + method);
        }
        return output;
    }

    /**
     * Sends a SOAP request with any action, body and options; used by the shell operations.
     */
    public Document send(String resourceUri, String action, Map<String, String> selectors, String body) throws HypervException {
        return send(resourceUri, action, selectors, body, "");
    }

    public Document send(String resourceUri, String action, Map<String, String> selectors, String body, String extraHeaders) throws HypervException {
        StringBuilder header = new StringBuilder();
        header.append("<a:To>").append(escape(url)).append("</a:To>")
                .append("<w:ResourceURI s:mustUnderstand=\"true\">").append(escape(resourceUri)).append("</w:ResourceURI>")
                .append("<a:ReplyTo><a:Address s:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:Address></a:ReplyTo>")
                .append("<a:Action s:mustUnderstand=\"true\">").append(escape(action)).append("</a:Action>")
                .append("<w:MaxEnvelopeSize s:mustUnderstand=\"true\">512000</w:MaxEnvelopeSize>")
                .append("<a:MessageID>uuid:").append(UUID.randomUUID()).append("</a:MessageID>")
                .append("<w:OperationTimeout>PT").append(timeoutMillis / 1000).append("S</w:OperationTimeout>");
        if (selectors != null && !selectors.isEmpty()) {
            header.append("<w:SelectorSet>");
            selectors.forEach((k, v) -> header.append("<w:Selector Name=\"").append(escape(k)).append("\">").append(escape(v)).append("</w:Selector>"));
            header.append("</w:SelectorSet>");
        }
        header.append(extraHeaders);
        String envelope = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "
                + "xmlns:w=\"" + NS_WSMAN + "\"><s:Header>" + header + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
        return post(envelope);
    }

    private Document post(String envelope) throws HypervException {
        try {
            if (debugMode && logger != null) {
                logger.log(Level.INFO, "WS-Man request to " + url + ": " + envelope);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                // Hosts configured for WinRM over HTTPS mostly present self-signed certificates.
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new TrustAll()}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier((h, s) -> true);
            }
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis + 30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8");
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code == 401) {
                throw new HypervException("Access denied (401) at " + url);
            }
            byte[] data;
            try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                data = in == null ? new byte[0] : in.readAllBytes();
            }
            if (debugMode && logger != null) {
                logger.log(Level.INFO, "WS-Man response " + code + ": " + new String(data, StandardCharsets.UTF_8));
            }
            if (data.length == 0) {
                throw new HypervException("HTTP " + code + " from " + url);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
            if (code >= 400) {
                throw new HypervException("WS-Man fault: " + document.getDocumentElement().getTextContent().trim());
            }
            return document;
        } catch (HypervException e) {
            throw e;
        } catch (Exception e) {
            throw new HypervException(e);
        }
    }

    private String collect(Document response, List<Element> result) {
        Element items = findFirst(response.getDocumentElement(), "Items");
        if (items != null) {
            for (Node n = items.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    result.add((Element) n);
                }
            }
        }
        if (findFirst(response.getDocumentElement(), "EndOfSequence") != null) {
            return null;
        }
        Element context = findFirst(response.getDocumentElement(), "EnumerationContext");
        return context == null || context.getTextContent().isEmpty() ? null : context.getTextContent();
    }

    public static Element body(Document document) {
        return findFirst(document.getDocumentElement(), "Body");
    }

    public static Element firstChildElement(Element parent) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    public static Element findFirst(Element root, String localName) {
        NodeList list = root.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /**
     * The child values of an instance by property name; repeated properties (arrays) are joined by a newline.
     */
    public static Map<String, List<String>> properties(Element instance) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (Node n = instance.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                boolean nil = "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
                List<String> list = values.computeIfAbsent(e.getLocalName(), k -> new ArrayList<>());
                if (!nil) {
                    list.add(e.getTextContent());
                }
            }
        }
        return values;
    }

    public static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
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
}
