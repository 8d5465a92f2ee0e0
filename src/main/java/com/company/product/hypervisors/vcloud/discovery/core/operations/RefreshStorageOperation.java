/*
 * Refreshes a storage object according to the TYPE that VcloudConstants.TYPE.getByClass resolves
 * for it. Datastores go through DatastoreService and the returned object is handed back, vDC
 * storage profiles come back unchanged, and any other type throws FeatureNotSupportedException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.hypervisor.interfaces.Storage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Vcloud storage refresh operation.
 *
 */

@Component("VcloudRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractDiscoveryOperation{

    @Autowired
    private DatastoreService datastoreService;

    //---------------------------------------------------------------------------------------------
    //                                    Operation api
    //---------------------------------------------------------------------------------------------

    public Storage run(Storage storage) throws DatastoreServiceException {
        // If getByClass returns null, the switch throws NullPointerException before any case runs.
        VcloudConstants.TYPE targetType = VcloudConstants.TYPE.getByClass(storage);
        Storage result;
        switch(targetType) {
            case VCLOUD_DATASTORE:
                // Callers should use the returned Storage, since refresh may return another
                // instance than the one passed in.
                result = datastoreService.refresh((Datastore)storage);
                break;
            case VCLOUD_VDC_STORAGE_PROFILE:
                result = storage; // No functionality is defined yet
                break;
            // This exception is thrown as is, not wrapped in DatastoreServiceException.
            default:
                throw new FeatureNotSupportedException();
        }
        return result;
    }
}
