/*
 * Carries out one snapshot action on a Nutanix VM per request. The action either creates, removes
 * or reverts a snapshot through SnapshotService, or registers or unregisters the snapshot as a
 * volatile object with VolatileObjectService. run casts the request's VM to the Nutanix model and
 * delegates to doSnapshot, which builds an API client from gr and the VM and dispatches on the
 * action. Each path that returns yields a succeeded response carrying a snapshot id, and any
 * Throwable is wrapped as a NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import nutanix.v2.ApiClient2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operation that allows create, destroy, revert snapshots.
 */
@Component("NutanixManageVmSnapshotOperation")
public class ManageVmSnapshotOperation extends AbstractNutanixDiscoveryOperation {

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    protected SnapshotService snapshotService;

    /**
     * The VM in the request has to be a Nutanix VirtualMachine. Any other type fails the cast and
     * is wrapped like every other error.
     */
    public DoVmSnapshotActionResponse run(DoVmSnapshotActionRequest request)
            throws NutanixDiscoveryServiceException {
        try {
            return doSnapshot(request.getAction(), (VirtualMachine) request.getVirtualMachine(),
                    request.getSnapshotId());
        }
        catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private DoVmSnapshotActionResponse doSnapshot(DoVmSnapshotActionRequest.SNAPSHOT_ACTION action,
            VirtualMachine vm,
            String snapshotId) throws Exception {
        // The client is created for every action, including the two volatile-object actions that
        // do not use it.
        ApiClient2 apiClient = NutanixUtils.createApiClient(gr, vm);
        switch (action) {
            case CREATE:
                // Only CREATE replaces snapshotId, with the id the service returns. The other
                // actions echo the id they were given; for example, REVERT with id "s1" answers
                // with "s1".
                snapshotId = snapshotService.create(vm, apiClient, null);
                break;
            case DESTROY:
                snapshotService.remove(vm, snapshotId, apiClient, null);
                break;
            case REVERT:
                snapshotService.revert(vm, snapshotId, apiClient, null);
                break;
            case CREATE_VOLATILE_OBJECT:
                createSnapshotVolatileObject(vm, snapshotId);
                break;
            case REPORT_VOLATILE_OBJECT_REMOVAL:
                reportSnapshotVolatileObjectRemoval(vm, snapshotId);
                break;
            default:
                // An unlisted action throws here, and run wraps the exception into a
                // NutanixDiscoveryServiceException.
                throw new FeatureNotSupportedException("unsupported action: " + action);
        }
        return DoVmSnapshotActionResponse.succeeded().setSnapshotId(snapshotId);
    }

    /**
     * Registers the snapshot as a volatile child of the VM, keyed by the VM uuid and the snapshot
     * id. The snapshot id also serves as the object's name, and the object is not marked obsolete
     * at once.
     */
    private void createSnapshotVolatileObject(VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.NUTANIX)
                    .setIntegrationObjectType(
                            NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(NutanixConstants.TYPE.NUTANIX_VM)
                    .setParentIdentifier(vm.getUuid())
                    .setObjectType(NutanixConstants.TYPE.NUTANIX_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setObjectName(snapshotId)
                    .setObsoleteImmediately(false);
            volatileObjectService.create(createRequest);
        } catch (VolatileObjectServiceException e) {
            // The failure goes to the alerter and is swallowed, so the snapshot action is still
            // reported as succeeded.
            alerter.error(e);
        }
    }

    /**
     * Mirrors createSnapshotVolatileObject and reports the same parent and object keys as removed,
     * without a name or an obsolete flag. Failures are likewise alerted and swallowed.
     */
    private void reportSnapshotVolatileObjectRemoval(VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.NUTANIX)
                    .setIntegrationObjectType(
                            NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(NutanixConstants.TYPE.NUTANIX_VM)
                    .setParentIdentifier(vm.getUuid())
                    .setObjectType(NutanixConstants.TYPE.NUTANIX_SNAPSHOT)
                    .setObjectIdentifier(snapshotId);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }
}
