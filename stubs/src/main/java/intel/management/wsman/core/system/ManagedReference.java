/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.system;

import intel.management.wsman.core.exception.HypervException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * An endpoint reference to one WMI instance: its class resource URI and key selectors.
 */
public class ManagedReference {

    private final WsmanConnection connection;
    private final String resourceUri;
    private final Map<String, String> selectors;

    public ManagedReference(WsmanConnection connection, String resourceUri, Map<String, String> selectors) {
        this.connection = connection;
        this.resourceUri = resourceUri;
        this.selectors = new LinkedHashMap<>(selectors);
    }

    /**
     * Reads the referenced instance.
     */
    public Element get() throws HypervException {
        return connection.get(resourceUri, selectors);
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public Map<String, String> getSelectors() {
        return selectors;
    }

    /**
     * The reference as a WS-Addressing endpoint reference, as methods take it in their parameters.
     */
    public String toXml(String elementName) {
        StringBuilder sb = new StringBuilder("<p:").append(elementName).append(" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:w=\"")
                .append(WsmanConnection.NS_WSMAN).append("\"><a:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:Address>")
                .append("<a:ReferenceParameters><w:ResourceURI>").append(WsmanConnection.escape(resourceUri)).append("</w:ResourceURI><w:SelectorSet>");
        selectors.forEach((k, v) -> sb.append("<w:Selector Name=\"").append(WsmanConnection.escape(k)).append("\">").append(WsmanConnection.escape(v)).append("</w:Selector>"));
        return sb.append("</w:SelectorSet></a:ReferenceParameters></p:").append(elementName).append(">").toString();
    }

    @Override
    public String toString() {
        return resourceUri + selectors;
    }
}
