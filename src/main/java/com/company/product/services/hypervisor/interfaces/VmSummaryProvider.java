/*
 * Summary data for a VM: power state, storages, networks and subtype, on top of its sizes.
 */
package com.company.product.services.hypervisor.interfaces;

import java.util.Collection;

public interface VmSummaryProvider extends HasSize {

    enum POWER_STATE {ON, OFF, SUSPENDED, UNKNOWN}

    POWER_STATE getPowerState();
    
    Collection<String> getStorages();

    Collection<String> getNetworks();

    String getSubType();
}
