/*
 * Supplies the NAS step of removing a discovery item by overriding the content-removal hook of
 * AbstractRemoveOperation, which deletes the item's file share.
 */
package com.company.product.hypervisors.nas.discovery.core.operations;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes a NAS discovery item with its file share.
 */
@Component("NasRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<NasDiscoveryItem> {

    @Autowired
    private NasFileShareService nasFileShareService;

    @Override
    protected void removeDiscoveryItemContents(NasDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            NasFileShare fileShare = nasFileShareService.getByDiscoveryItem(discoveryItem);
            // An item that was never discovered successfully has no share, so nothing is removed.
            if (fileShare != null) {
                gr.remove(fileShare);
            }
        } catch (Throwable t) {
            // Every failure, Errors included, is wrapped into the exception type the hook
            // declares.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
