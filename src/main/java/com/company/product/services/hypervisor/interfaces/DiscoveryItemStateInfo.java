/*
 * Mutable progress and alert for a discovery item, with setters that return this for chaining.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.state.Alert;

public interface DiscoveryItemStateInfo {
    Integer getProgress();

    DiscoveryItemStateInfo setProgress(Integer progress);

    Alert getAlert();

    DiscoveryItemStateInfo setAlert(Alert alert);
}
