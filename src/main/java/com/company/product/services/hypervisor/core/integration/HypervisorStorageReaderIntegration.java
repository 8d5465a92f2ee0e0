/*
 * Declares two storage lookups that return lists: every Storage item, or only those for one given
 * DiscoveryItem.
 */
package com.company.product.services.hypervisor.core.integration;

import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.Storage;

import java.util.List;

public interface HypervisorStorageReaderIntegration {
	List<Storage> getAllStorage();
	
	List<Storage> getStorageByDi(DiscoveryItem di);
}
