/*
 * Bundles the discovery item, API client and timestamp of one refresh run so that discovery
 * requests can pass them to the services together; the values are set once in the constructor and
 * only read afterwards.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations.refresh;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;

/**
 * Container for the data shared by one refresh run: discovery item, API connection and timestamp
 */
public class RefreshContext {

    private NutanixDiscoveryItem discoveryItem;
    private ApiClient2 apiClient;
    private DateTime timestamp;

    /**
     * The cluster and host discovery methods stamp this timestamp as the added and updated time of
     * every record they save.
     */
    public RefreshContext(NutanixDiscoveryItem discoveryItem, ApiClient2 apiClient, DateTime timestamp) {
        this.discoveryItem = discoveryItem;
        this.apiClient = apiClient;
        this.timestamp = timestamp;
    }

    public NutanixDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public ApiClient2 getApiClient() {
        return apiClient;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }
}
