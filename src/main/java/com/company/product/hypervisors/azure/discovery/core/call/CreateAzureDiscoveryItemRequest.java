/*
 * Mutable request holding the name, storage account, tenant id, client id and client secret for
 * creating a discovery item. Nothing here validates or defaults the values, so any field left
 * unset stays null. Every setter returns this so calls can be chained.
 */
package com.company.product.hypervisors.azure.discovery.core.call;

public class CreateAzureDiscoveryItemRequest {
    private String name;
    private String storageAccount;
    private String tenantId;
    private String clientId;
    private String clientSecret;

    public String getName() {
        return name;
    }

    /**
     * Returns this for chaining; in a subclass these inherited setters still return this base
     * type, so a chain that continues with subclass-only setters must call those first.
     */
    public CreateAzureDiscoveryItemRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getStorageAccount() {
        return storageAccount;
    }

    public CreateAzureDiscoveryItemRequest setStorageAccount(String storageAccount) {
        this.storageAccount = storageAccount;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public CreateAzureDiscoveryItemRequest setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public CreateAzureDiscoveryItemRequest setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public CreateAzureDiscoveryItemRequest setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

}
