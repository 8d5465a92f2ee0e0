/*
 * Emulates the ESX management calls made through EsxManagementService. Most operations do no work
 * and report success at once. destroyVm does reach a real host: it opens a vSphere ServiceInstance
 * from the request's host info, powers the VM off if it is running, destroys it, and closes the
 * session whatever the outcome. remove only logs, then throws or posts error notifications
 * depending on the request's failure count, so callers can exercise their failure handling.
 */
package com.company.product.emulation.plugin.vmware.management;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckSshResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckVddkRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CheckVddkResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateNetworkResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyNetworkRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyNetworkResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroySnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroySnapshotResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.PowerOnVmResponse;
import com.company.product.api.plugin.plugins.vmware.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vmware.management.call.RevertVmFromSnapshotResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.i18n.Lang;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

public class VmwareEsxManagementService implements EsxManagementService {
    /**
     * Log service whose default logger is used only by remove.
     */
    private LogService ls;

    public VmwareEsxManagementService(LogService ls) {
        this.ls = ls;
    }

    @Override
    public CheckSshResponse checkSshSupport(CheckSshRequest request) {
        // Reports SSH as supported without contacting any host; the request is not read.
        return new CheckSshResponse().setSupported(true).setSuccess(true);
    }

    /**
     * Reports VDDK as supported without contacting any host; the request is not read.
     */
    public CheckVddkResponse checkVddkSupport(CheckVddkRequest request) {
        return new CheckVddkResponse().setSupported(true).setSuccess(true);
    }

    @Override
    public PowerOffVmResponse powerOffVm(final PowerOffVmRequest request) {
        // Reports success without touching the VM.
        return new PowerOffVmResponse().setSuccess(true);
    }

    @Override
    public PowerOnVmResponse powerOnVm(final PowerOnVmRequest request) {
        // Reports success without touching the VM.
        return new PowerOnVmResponse().setSuccess(true);
    }

    @Override
    public DestroyVmResponse destroyVm(final DestroyVmRequest request) {
        // Declared outside the try so that the finally block can close the session even when a
        // later step fails.
        ServiceInstance si = null;
        try {
            VmwareHypervisorHostInfo hostInfo = request.getHost();
            // Converts the plugin host info into the discovery model's host info and then
            // connects. A failure here lands in the catch block and yields an unsuccessful
            // response.
            si = VmwareUtils.createServiceInstance(toVmwareHostInfo(hostInfo));
            VirtualMachine vmwareVm = VmwareUtils.createVm(request.getMorId(),
                    si);
            // If runtime info is absent, the power check is skipped and the destroy is attempted
            // directly.
            if (vmwareVm.getRuntime() != null) {
                VirtualMachinePowerState state = vmwareVm.getRuntime()
                        .getPowerState();
                // Only POWERED_ON triggers a power-off; a suspended or powered-off VM goes
                // straight to destroy.
                if (VirtualMachinePowerState.POWERED_ON.equals(state)) {
                    Task powerOffTask = vmwareVm
                            .powerOffVM_Task();
                    // waitForTask blocks until the task ends and returns its outcome as a string.
                    // Any result other than "success" (case ignored) aborts before the destroy,
                    // with the task's failure reason in the message.
                    String result = powerOffTask.waitForTask();
                    if (!"success".equalsIgnoreCase(result)) {
                        throw new VirtualMachineServiceException(
                                Lang.get("vmware.services.vm.destroy.failed2",
                                        VmwareUtils
                                                .getTaskFailureReason(powerOffTask)));
                    }
                }
            }
            // Runs only when no power-off was needed or the power-off reported success.
            Task task = vmwareVm.destroy_Task();
            String result = task.waitForTask();
            if (!"success".equalsIgnoreCase(result)) {
                throw new VirtualMachineServiceException(
                        Lang.get("vmware.services.vm.destroy.failed",
                                VmwareUtils.getTaskFailureReason(task)));
            }
        } catch (Exception e) {
            // Every exception, including the service exceptions thrown above, becomes a failed
            // response that carries the exception instead of propagating.
            e.printStackTrace();
            return new DestroyVmResponse().setSuccess(false).setException(e);
        } finally {
            if (si != null) {
                // Closes the session on both the success path and the failure path.
                si.close();
            }
        }
        // Reached only when the destroy task, and any power-off before it, reported success.
        return new DestroyVmResponse().setSuccess(true);
    }

    @Override
    public void remove(final RemoveVolatileObjectRequest request) throws GenericException {
        // Casts the endpoint to VMware host info. Any other type throws ClassCastException here,
        // before anything is logged.
        VmwareHypervisorHostInfo hostInfo = (VmwareHypervisorHostInfo) request.getEndpointInfo();
        String parentObjectIdentifier = request.getParentIdentifier();
        String objectIdentifier = request.getObjectIdentifier();
        // Logging errors are printed and swallowed, so they cannot prevent the simulated failure
        // below.
        try {
            this.ls.getDefaultLogger().info(
                    "Emulator: deleting '" + objectIdentifier +
                            "' target for '" + parentObjectIdentifier + "' parent on " + hostInfo.getHost()
                    );
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The failure count selects the outcome. At 0 the call throws; at 1 it posts two error
        // notifications and returns normally; at 2 or more it just returns. For example, with
        // counts 0, 1, 2 across retries, the first call fails, the second warns, and the third is
        // clean.
        if (request.getFailureCount() == 0) {
            throw new GenericException("test fail in emulator");
        } else if (request.getFailureCount() == 1) {
            PluginEventListener listener = request.getPluginEventListener();
            // Posts two separate events in order, each with the same placeholder snapshot-name
            // hint.
            listener.post(listener.create(NotificationService.ID.error34, new Hint[]{StringHint.of("snapshot name")}));
            listener.post(listener.create(NotificationService.ID.error20, new Hint[]{StringHint.of("snapshot name")}));
        }
    }

    @Override
    public CreateVmSnapshotResponse createVmSnapshot(
            final CreateVmSnapshotRequest request) {
        // Reports success without creating any snapshot.
        return new CreateVmSnapshotResponse().setSuccess(true);
    }

    @Override
    public RevertVmFromSnapshotResponse revertVmFromSnapshot(
            final RevertVmFromSnapshotRequest request) {
        // Reports success without reverting anything.
        return new RevertVmFromSnapshotResponse().setSuccess(true);
    }

    @Override
    public DestroySnapshotResponse destroySnapshot(
            final DestroySnapshotRequest request) {
        // Reports success without deleting any snapshot.
        return new DestroySnapshotResponse().setSuccess(true);
    }

    @Override
    public CreateNetworkResponse createNetwork(CreateNetworkRequest request) {
        return null;
    }

    @Override
    public DestroyNetworkResponse destroyNetwork(DestroyNetworkRequest request) {
        return null;
    }

    /**
     * Copies host, port, username, password and the free-ESX flag across one by one, and passes
     * null as the sixth constructor argument.
     */
    private VmwareHostInfo toVmwareHostInfo(VmwareHypervisorHostInfo hostInfo) {
        return new VmwareHostInfo(hostInfo.getHost(), hostInfo.getPort(),
                hostInfo.getUsername(), hostInfo.getPassword(),
                hostInfo.isFreeEsx(), null);
    }
}
