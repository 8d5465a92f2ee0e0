/*
 * Summarizes product setup as three service-configured flags, two presence flags, and collections
 * of transporter, discovery item and repository responses, all set once by the constructor.
 * Callers test readiness through two combined checks: areAllConfigured needs all three services,
 * while areMandatoryConfigured treats the backup service as optional.
 */
package com.company.product.services.util.configuration.call;

import java.util.Collection;

public class ProductConfigurationResponse {
    
    private boolean                               inventoryServiceConfigured;
    private boolean                               backupServiceConfigured;
    private boolean                               transporterServiceConfigured;
    private boolean hasBackups;
    private boolean hasTapeDevices;
    private Collection<TransporterInfoResponse>   transporterInfos;
    private Collection<DiscoveryItemInfoResponse> discoveryItemInfos;
    private Collection<RepositoryInfoResponse>    repositoryInfos;
    
    /**
     * The five booleans are positional and share one type, so swapping two of them still compiles;
     * each collection is stored as passed, null included, with no check.
     */
    public ProductConfigurationResponse(boolean inventoryServiceConfigured, boolean backupServiceConfigured,
            boolean transporterServiceConfigured, boolean hasBackups, boolean hasTapeDevices, Collection<TransporterInfoResponse> transporterInfos,
            Collection<DiscoveryItemInfoResponse> discoveryItemInfos, Collection<RepositoryInfoResponse> repositoryInfos) {
        super();
        this.inventoryServiceConfigured = inventoryServiceConfigured;
        this.backupServiceConfigured = backupServiceConfigured;
        this.transporterServiceConfigured = transporterServiceConfigured;
        this.hasBackups = hasBackups;
        this.hasTapeDevices = hasTapeDevices;
        this.transporterInfos = transporterInfos;
        this.discoveryItemInfos = discoveryItemInfos;
        this.repositoryInfos = repositoryInfos;
    }
    
    /**
     * True only when inventory, backup and transporter services are all configured; for example
     * inventory true, backup false and transporter true gives false here but true from
     * areMandatoryConfigured.
     */
    public boolean areAllConfigured() {
        return inventoryServiceConfigured && backupServiceConfigured && transporterServiceConfigured;
    }

    /**
     * Leaves out backupServiceConfigured, so an unconfigured backup service alone never makes this
     * false.
     */
    public boolean areMandatoryConfigured() {
        return inventoryServiceConfigured && transporterServiceConfigured;
    }    
    public boolean isInventoryServiceConfigured() {
        return inventoryServiceConfigured;
    }
    
    public boolean isBackupServiceConfigured() {
        return backupServiceConfigured;
    }
    
    public boolean isTransporterServiceConfigured() {
        return transporterServiceConfigured;
    }
    
    public Collection<TransporterInfoResponse> getTransporterInfos() {
        return transporterInfos;
    }
    
    public boolean isHasBackups() {
        return hasBackups;
    }
    
    public Collection<DiscoveryItemInfoResponse> getDiscoveryItemInfos() {
        return discoveryItemInfos;
    }
    
    public Collection<RepositoryInfoResponse> getRepositoryInfos() {
        return repositoryInfos;
    }
    public boolean isHasTapeDevices() {
        return hasTapeDevices;
    }
}
