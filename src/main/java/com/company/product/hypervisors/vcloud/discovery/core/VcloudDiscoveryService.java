/*
 * Entry point for other services into the vCloud discovery data. A count of discovery items is
 * read straight through the generic resolver. Destroying a source item is handed whole to
 * DestroySourceItemOperation.
 */
package com.company.product.hypervisors.vcloud.discovery.core;

import com.company.product.hypervisors.vcloud.discovery.core.call.DestroySourceItemRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.operations.DestroySourceItemOperation;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The vCloud discovery as the other services use it: each call goes to the operation that does it.
 */
@Service("vcloudDiscoveryService")
public class VcloudDiscoveryService {

	/**
	 * Generic data access used to count stored VcloudDiscoveryItem rows.
	 */
	@Autowired
	private GenericResolver gr;

	@Autowired
	private DestroySourceItemOperation destroySourceItemOperation;

	/**
	 * Counts every stored VcloudDiscoveryItem, whatever its state.
	 */
	public int getDiscoveryItemCount() {
		return gr.getInstanceCount(VcloudDiscoveryItem.class);
	}

	/**
	 * Destroys a vApp or machine on its vCenter, removes it from the inventory, or both, as the request says.
	 */
	public void destroySourceItem(DestroySourceItemRequest request) throws VcloudDiscoveryServiceException {
		// Any VcloudDiscoveryServiceException from the operation reaches the caller unchanged.
		destroySourceItemOperation.run(request);
	}
}
