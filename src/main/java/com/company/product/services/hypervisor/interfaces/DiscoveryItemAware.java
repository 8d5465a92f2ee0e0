/*
 * Ties an identifiable object to the discovery item it belongs to, typed by T.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Identifiable;

public interface DiscoveryItemAware<T extends DiscoveryItem> extends Identifiable {
    T getDiscoveryItem();
}
