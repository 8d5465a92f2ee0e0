/*
 * Callback that updates an assigned item's state from removal flags and an alert.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.state.Alert;

public interface AssignedDiscoveryItem {
    void changeState(boolean removed,
                     boolean removedFromMaster,
                     Alert alert);
}
