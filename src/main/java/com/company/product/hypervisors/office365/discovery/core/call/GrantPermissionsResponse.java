/*
 * Result of a permission grant: a success flag with an optional error message, plus the name,
 * tenant, client and credential details to report back. The two constructors fix the starting
 * outcome, and the chaining setters fill in or change the rest.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

public class GrantPermissionsResponse {
    private boolean successful;
    private String errorMessage;

    private String name;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private String clientCertificateVid;
    /**
     * Held beside the certificate vid; nothing here keeps the two consistent.
     */
    private String clientCertificateName;

    /**
     * Success by default; errorMessage stays null.
     */
    public GrantPermissionsResponse() {
        this.successful = true;
    }

    /**
     * Failure carrying the message, e.g. new GrantPermissionsResponse("denied") gives successful
     * false and errorMessage "denied".
     */
    public GrantPermissionsResponse(String errorMessage) {
        this.successful = false;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * The flag and the message are independent: setting true here does not clear an earlier
     * errorMessage, so readers should test isSuccessful first.
     */
    public GrantPermissionsResponse setSuccessful(boolean successful) {
        this.successful = successful;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public GrantPermissionsResponse setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public String getName() {
        return name;
    }

    public GrantPermissionsResponse setName(String name) {
        this.name = name;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public GrantPermissionsResponse setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public GrantPermissionsResponse setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public GrantPermissionsResponse setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getClientCertificateVid() {
        return clientCertificateVid;
    }

    public GrantPermissionsResponse setClientCertificateVid(String clientCertificateVid) {
        this.clientCertificateVid = clientCertificateVid;
        return this;
    }

    public String getClientCertificateName() {
        return clientCertificateName;
    }

    public GrantPermissionsResponse setClientCertificateName(String clientCertificateName) {
        this.clientCertificateName = clientCertificateName;
        return this;
    }
}
