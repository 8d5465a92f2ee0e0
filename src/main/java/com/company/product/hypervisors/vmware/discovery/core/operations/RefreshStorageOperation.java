/*
 * Refreshes a storage object by dispatching it, by its resolved VMware type, to the datastore or
 * datastore-cluster service, and returns whatever that service gives back.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.Storage;

import org.springframework.stereotype.Component;

@Component("VmwareRefreshStorageOperation")
public class RefreshStorageOperation extends AbstractVmwareDiscoveryOperation {
    public Storage run(final Storage storage) throws DatastoreServiceException, DatastoreClusterServiceException {
        // Each cast relies on the resolved type matching the object's class. Only the two VMware
        // storage types are handled; any other type throws FeatureNotSupportedException instead of
        // returning null.
        final VmwareConstants.TYPE targetType = VmwareConstants.TYPE.getByClass(storage);
        switch (targetType) {
            case VMWARE_DATASTORE: return datastoreService.refresh((Datastore) storage);
            case VMWARE_DATASTORE_CLUSTER: return datastoreClusterService.refresh((DatastoreCluster) storage);
            default: throw new FeatureNotSupportedException();
        }
    }
}
