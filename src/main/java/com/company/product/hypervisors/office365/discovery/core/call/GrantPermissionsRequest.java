/*
 * Mutable request for granting Office 365 permissions. It holds tenant and client identifiers, the
 * authentication choice with its secret or certificate vid, the services to cover, an access token
 * and a vid. Setters return the request for chaining and validate nothing.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import java.util.List;

public class GrantPermissionsRequest {
    /**
     * A separate enum from Office365DiscoveryItem.AUTH_TYPE, so a value taken from a create
     * request must be converted before it can be set here.
     */
    public enum OFFICE365_AUTH_TYPE {
        CLIENT_SECRET,
        CERTIFICATE
    }

    /**
     * Likewise distinct from Office365DiscoveryItem.DISCOVERY_SERVICE; a list of one enum type
     * cannot be passed where the other is expected.
     */
    public enum OFFICE365_DISCOVERY_SERVICE {
        EXCHANGE_ONLINE,
        EXCHANGE_ONLINE_GROUP,
        ONE_DRIVE,
        SHARE_POINT,
        TEAM
    }

    private String name;
    private String tenantId;
    private String clientId;
    private OFFICE365_AUTH_TYPE authType;
    private String clientSecret;
    private String clientCertificateVid;
    /**
     * Kept by reference, so the caller's later edits to the list are visible here; null is
     * allowed.
     */
    private List<OFFICE365_DISCOVERY_SERVICE> discoveryServices;
    /**
     * Stored as a plain string; this class checks neither its format nor its expiry.
     */
    private String accessToken;
    private String vid;

    public String getName() {
        return name;
    }

    public GrantPermissionsRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public GrantPermissionsRequest setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public GrantPermissionsRequest setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public OFFICE365_AUTH_TYPE getAuthType() {
        return authType;
    }

    public GrantPermissionsRequest setAuthType(OFFICE365_AUTH_TYPE authType) {
        this.authType = authType;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public GrantPermissionsRequest setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getClientCertificateVid() {
        return clientCertificateVid;
    }

    public GrantPermissionsRequest setClientCertificateVid(String clientCertificateVid) {
        this.clientCertificateVid = clientCertificateVid;
        return this;
    }

    public List<OFFICE365_DISCOVERY_SERVICE> getDiscoveryServices() {
        return discoveryServices;
    }

    public GrantPermissionsRequest setDiscoveryServices(List<OFFICE365_DISCOVERY_SERVICE> discoveryServices) {
        this.discoveryServices = discoveryServices;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public GrantPermissionsRequest setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public String getVid() {
        return vid;
    }

    public GrantPermissionsRequest setVid(String vid) {
        this.vid = vid;
        return this;
    }
}
