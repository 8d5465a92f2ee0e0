/*
 * Creates, destroys and reverts virtual machine snapshots by sending DoVmSnapshotActionRequest
 * objects to the hypervisor discovery service. Creation builds a timestamped id and description
 * from localized formats and places the create call between a volatile-object registration and, on
 * a failed response, a removal report. Destruction is always followed by the removal report, and
 * revert first sends a power-state change when the machine is reported on. In every case the
 * response of the main action is what the caller gets back.
 */
package com.company.product.services.snapshot;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SnapshotService {

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    public DoVmSnapshotActionResponse createSnapshot(VirtualMachine vm)
        throws HypervisorDiscoveryServiceException {

        // One timestamp feeds both id and description, so the two name the same moment.
        String timestamp = LocaleUtils.toStringEnglish(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat10());
        String snapshotId = createSnapshotId(timestamp);
        String snapshotDescription = createSnapshotDescription(timestamp);
        // create volatile object before the actual snapshot.
        doSnapshotAction(DoVmSnapshotActionRequest.SNAPSHOT_ACTION.CREATE_VOLATILE_OBJECT, vm, snapshotId);
        // This request carries the description, so it is built here rather than through the
        // helper; the registration response above is not checked.
        DoVmSnapshotActionRequest createSnapshotRequest = new DoVmSnapshotActionRequest(
            DoVmSnapshotActionRequest.SNAPSHOT_ACTION.CREATE,
            vm, snapshotId, snapshotDescription);
        DoVmSnapshotActionResponse response = hypervisorDiscoveryService.doSnapshotAction(createSnapshotRequest);
        // Only a failed response leads to the removal report; an exception thrown by the create
        // call propagates without it.
        if(response.isFailed()) {
            // delete volatile object if the snapshot was not created.
            doSnapshotAction(DoVmSnapshotActionRequest.SNAPSHOT_ACTION.REPORT_VOLATILE_OBJECT_REMOVAL, vm, snapshotId);
        }

        return response;
    }

    public DoVmSnapshotActionResponse destroySnapshot(VirtualMachine vm, String snapshotId)
        throws HypervisorDiscoveryServiceException {

        DoVmSnapshotActionResponse response = doSnapshotAction(
            DoVmSnapshotActionRequest.SNAPSHOT_ACTION.DESTROY,
            vm, snapshotId);
        // destroy/remove volatile object every time regardless of response.isFailed()
        doSnapshotAction(DoVmSnapshotActionRequest.SNAPSHOT_ACTION.REPORT_VOLATILE_OBJECT_REMOVAL, vm, snapshotId);

        // The caller gets the destroy response, not the outcome of the removal report.
        return response;
    }

    public DoVmSnapshotActionResponse revertToSnapshot(VirtualMachine vm, String snapshotId)
        throws HypervisorDiscoveryServiceException {

        // Any state other than ON goes straight to the revert, and the response of the power-state
        // change is not checked.
        if(vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
            ChangeVmPowerStateRequest changePowerStateRequest = new ChangeVmPowerStateRequest(vm, false);
            hypervisorDiscoveryService.changeVmPowerState(changePowerStateRequest);
        }

        return doSnapshotAction(
            DoVmSnapshotActionRequest.SNAPSHOT_ACTION.REVERT,
            vm, snapshotId);
    }

    private String createSnapshotId(String timestamp) {
        return Lang.get("services.jobrunner.so.rollback.snapshot.id.format", timestamp);
    }

    private String createSnapshotDescription(String timestamp) {
        return Lang.get("services.jobrunner.so.rollback.snapshot.description.format",
            BrandingResolver.getApplicationName(), timestamp);
    }

    /**
     * Builds the three-argument request, without a description, used for every action except the
     * create itself.
     */
    private DoVmSnapshotActionResponse doSnapshotAction(DoVmSnapshotActionRequest.SNAPSHOT_ACTION action,
        VirtualMachine vm, String snapshotId)
        throws HypervisorDiscoveryServiceException {

        DoVmSnapshotActionRequest snapshotRequest = new DoVmSnapshotActionRequest(action, vm, snapshotId);
        return hypervisorDiscoveryService.doSnapshotAction(snapshotRequest);
    }
}
