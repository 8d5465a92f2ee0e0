/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import java.net.URL;

/**
 * A logged-in session with one server.
 */
public class ServerConnection {

    private final URL url;
    private final Inventory inventory;
    /**
     * The cookie is a random value made here, not one received from the server at login.
     */
    private final String sessionStr = "vmware_soap_session=\"" + java.util.UUID.randomUUID() + "\"";
    private ServiceInstance serviceInstance;

    ServerConnection(URL url, Inventory inventory) {
        this.url = url;
        this.inventory = inventory;
    }

    /**
     * The server's address as the session was opened with it.
     */
    public String getIp() {
        return url.getHost();
    }

    public URL getUrl() {
        return url;
    }

    /**
     * The session cookie that HTTP requests to the server carry.
     */
    public String getSessionStr() {
        return sessionStr;
    }

    /**
     * The service instance of the session; none once it is logged out.
     */
    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    void logout() {
        serviceInstance = null;
    }

    Inventory getInventory() {
        return inventory;
    }
}
