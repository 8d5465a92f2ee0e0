/*
 * Mutable request carrying what is needed to create an Office 365 discovery item. It holds a name,
 * tenant and client identifiers, and the authentication choice with a client secret, certificate
 * vid or username and password. It also holds the discovery services to enable and three feature
 * flags. Every setter stores its value as given and returns the request so calls chain; nothing is
 * validated, and the booleans start false.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

import java.util.List;

/**
 * Base of UpdateOffice365DiscoveryItemRequest, which reuses every field here for updates.
 */
public class CreateOffice365DiscoveryItemRequest {
    private String name;
    private String tenantId;
    private String clientId;
    /**
     * This class does not check that the credential fields match the chosen type, so any
     * combination of secret, certificate vid and username/password can be set together.
     */
    private Office365DiscoveryItem.AUTH_TYPE authType;
    private String clientSecret;
    private String clientCertificateVid;
    private String username;
    private String password;

    /**
     * The list reference is kept, not copied, so later changes to the caller's list show through
     * the getter.
     */
    private List<Office365DiscoveryItem.DISCOVERY_SERVICE> discoveryServices;

    /**
     * Like the two flags below, this defaults to false when its setter is never called.
     */
    private boolean permissionsAutoGranted;

    private boolean enabledMfa;

    private boolean enabledTeamsExportApi;

    public String getName() {
        return name;
    }

    public CreateOffice365DiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public CreateOffice365DiscoveryItemRequest setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public CreateOffice365DiscoveryItemRequest setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public Office365DiscoveryItem.AUTH_TYPE getAuthType() {
        return authType;
    }

    public CreateOffice365DiscoveryItemRequest setAuthType(Office365DiscoveryItem.AUTH_TYPE authType) {
        this.authType = authType;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public CreateOffice365DiscoveryItemRequest setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getClientCertificateVid() {
        return clientCertificateVid;
    }

    public CreateOffice365DiscoveryItemRequest setClientCertificateVid(String clientCertificateVid) {
        this.clientCertificateVid = clientCertificateVid;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public CreateOffice365DiscoveryItemRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public CreateOffice365DiscoveryItemRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public List<Office365DiscoveryItem.DISCOVERY_SERVICE> getDiscoveryServices() {
        return discoveryServices;
    }

    /**
     * Accepts null; the getter then returns null rather than an empty list.
     */
    public CreateOffice365DiscoveryItemRequest setDiscoveryServices(List<Office365DiscoveryItem.DISCOVERY_SERVICE> discoveryServices) {
        this.discoveryServices = discoveryServices;
        return this;
    }

    public boolean isPermissionsAutoGranted() {
        return permissionsAutoGranted;
    }

    public CreateOffice365DiscoveryItemRequest setPermissionsAutoGranted(boolean permissionsAutoGranted) {
        this.permissionsAutoGranted = permissionsAutoGranted;
        return this;
    }

    public boolean isEnabledMfa() {
        return enabledMfa;
    }

    public CreateOffice365DiscoveryItemRequest setEnabledMfa(boolean enabledMfa) {
        this.enabledMfa = enabledMfa;
        return this;
    }

    public boolean isEnabledTeamsExportApi() {
        return enabledTeamsExportApi;
    }

    public CreateOffice365DiscoveryItemRequest setEnabledTeamsExportApi(boolean enabledTeamsExportApi) {
        this.enabledTeamsExportApi = enabledTeamsExportApi;
        return this;
    }
}
