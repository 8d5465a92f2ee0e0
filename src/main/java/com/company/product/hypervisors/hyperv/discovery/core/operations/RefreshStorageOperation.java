/*
 * Refreshes storage only when it is a Hyper-V Path, returning the result of PathService.refresh.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Storage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractHypervDiscoveryOperation {

    @Autowired
    private PathService pathService;

    public Storage run(Storage storage) throws HypervDiscoveryServiceException {

        if (storage instanceof Path) {
            return pathService.refresh((Path)storage);
        }

        // Any other Storage type reaches this line, and so does null, since instanceof is false
        // for null.
        throw new FeatureNotSupportedException();
    }
}
