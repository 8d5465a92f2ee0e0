/*
 * Refreshes a storage object by delegating to the storage container service, the only Storage kind
 * handled here.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.services.StorageContainerService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Storage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NutanixRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractNutanixDiscoveryOperation {

    @Autowired
    private StorageContainerService storageContainerService;

    public Storage run(Storage storage) throws NutanixDiscoveryServiceException {
        // Any Storage that is not a StorageContainer, including null since instanceof is false for
        // null, is rejected with FeatureNotSupportedException; the container case returns whatever
        // the service's refresh returns.
        if(storage instanceof StorageContainer) {
            return storageContainerService.refresh(((StorageContainer) storage));
        } else {
            throw new FeatureNotSupportedException();
        }
    }

}
