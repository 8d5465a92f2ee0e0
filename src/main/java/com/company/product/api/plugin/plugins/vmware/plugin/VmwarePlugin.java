/*
 * Declares the plugin contract that adds ESX management and real-time replication to the generic
 * Plugin and SupportsJobExecution contracts. Callers reach each service through a getter and do
 * not build it themselves.
 */
package com.company.product.api.plugin.plugins.vmware.plugin;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;

/**
 * The VMware plugin: runs VM jobs, manages hosts and VMs, and serves real-time replication.
 */
public interface VmwarePlugin extends Plugin, SupportsJobExecution {

    /**
     * Returns the service that host and VM management calls go through.
     */
    EsxManagementService getEsxManagementService();

    /**
     * The real-time replication service for the hosts in the request, or null when none is offered.
     */
    RealtimeReplicationService getRealtimeReplicationService(GetRealtimeReplicationServiceRequest request);
}
