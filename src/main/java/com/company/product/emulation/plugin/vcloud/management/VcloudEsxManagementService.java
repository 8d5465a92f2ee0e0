/*
 * Answers ESX management calls, mostly with fixed results: the SSH and VDDK checks report
 * supported, power on and off report success without reading the request, snapshot calls fail with
 * FeatureNotSupportedException, and the network calls return null. destroyVm is the one call that
 * reaches a host: it opens a service instance from the request's host info, powers the VM off if
 * it is running, destroys it and then closes the connection. remove logs the deletion and, when
 * the failure count is 1, posts two error notifications through the request's listener.
 */
package com.company.product.emulation.plugin.vcloud.management;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckSshRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckSshResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckVddkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CheckVddkResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateNetworkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateNetworkResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.CreateVmSnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyNetworkRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyNetworkResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroySnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroySnapshotResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.DestroyVmResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOffVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOffVmResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOnVmRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.PowerOnVmResponse;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotRequest;
import com.company.product.api.plugin.plugins.vcloud.management.call.RevertVmFromSnapshotResponse;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

public class VcloudEsxManagementService implements EsxManagementService {

    /**
     * Logging service supplied at construction; only remove uses it.
     */
    private LogService ls;
    
    public VcloudEsxManagementService(LogService ls) {
        this.ls = ls;
    }

    public CheckSshResponse checkSshSupport(CheckSshRequest request) {
        return new CheckSshResponse().setSupported(true).setSuccess(true);
    }

    public CheckVddkResponse checkVddkSupport(CheckVddkRequest request) {
        return new CheckVddkResponse().setSupported(true).setSuccess(true);
    }

    public PowerOffVmResponse powerOffVm(PowerOffVmRequest request) {
        return new PowerOffVmResponse().setSuccess(true);
    }

    public PowerOnVmResponse powerOnVm(PowerOnVmRequest request) {
        return new PowerOnVmResponse().setSuccess(true);
    }

    public DestroyVmResponse destroyVm(DestroyVmRequest request) {
        // Declared outside the try so the finally block can close the connection even when a later
        // step throws.
        ServiceInstance si = null;
        try {
            VcloudHypervisorHostInfo hostInfo = request.getHost();
            si = VcloudUtils.createServiceInstance(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword());
            // Looks the VM up on the opened service instance by the request's managed object
            // reference id.
            VirtualMachine vmwareVm = VcloudUtils.createVm(request.getMorId(), si);
            // When runtime info is missing, the power-off step is skipped and the destroy is
            // attempted directly.
            if (vmwareVm.getRuntime() != null) {
                VirtualMachinePowerState state = vmwareVm.getRuntime().getPowerState();
                // A powered-on VM is powered off first, waiting for the task; any result other
                // than "success" (case ignored) throws with the task's failure reason, so the
                // destroy never starts.
                if (VirtualMachinePowerState.POWERED_ON.equals(state)) {
                    Task powerOffTask = vmwareVm.powerOffVM_Task();
                    String result = powerOffTask.waitForTask();
                    if (!"success".equalsIgnoreCase(result)) {
                        throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.destroy.failed2", new Object[]{VcloudUtils.getTaskFailureReason(powerOffTask)}));
                    }
                }
            }
            // Blocks until the destroy task ends; a result other than "success" becomes an
            // exception carrying the task's failure reason.
            Task task = vmwareVm.destroy_Task();
            String result = task.waitForTask();
            if (!"success".equalsIgnoreCase(result)) {
                throw new VirtualMachineServiceException(Lang.get("vmware.services.vm.destroy.failed", new Object[]{VcloudUtils.getTaskFailureReason(task)}));
            }
        } catch (Exception e) {
            // Every exception, from connecting, lookup or either task, is printed and returned as
            // an unsuccessful response holding it instead of propagating.
            e.printStackTrace();
            return new DestroyVmResponse().setSuccess(false).setException(e);
        } finally {
            // si is still null when createServiceInstance threw, and then there is no connection
            // to close.
            if (si != null) {
                si.close();
            }
        }
        // Reached only when the destroy task, and any power-off before it, reported success.
        return new DestroyVmResponse().setSuccess(true);
    }

    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        // The endpoint info must be a VcloudHypervisorHostInfo, or this cast throws
        // ClassCastException before anything is logged.
        VcloudHypervisorHostInfo hostInfo = (VcloudHypervisorHostInfo)request.getEndpointInfo();
        String parentObjectIdentifier = request.getParentIdentifier();
        String objectIdentifier = request.getObjectIdentifier();
        
        // Logging errors are caught and printed so they cannot stop the notification step below.
        try {
            ls.getDefaultLogger().info("Emulator: deleting '"+objectIdentifier+"' target for '"+parentObjectIdentifier+"' parent on "+hostInfo.getHost());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        // True only when the failure count is exactly 1; for example a count of 0 or 2 posts
        // nothing.
        if (request.getFailureCount() != 0 && request.getFailureCount() == 1) {
            PluginEventListener listener = request.getPluginEventListener();
            // Both notifications carry the same "snapshot name" hint, and error34 is posted before
            // error20.
            listener.post(listener.create(NotificationService.ID.error34, new Hint[]{StringHint.of("snapshot name")}));
            listener.post(listener.create(NotificationService.ID.error20, new Hint[]{StringHint.of("snapshot name")}));
        }
    }

    /**
     * The unsupported result is returned in the response with success false, not thrown, as in the
     * other two snapshot calls below.
     */
    @Override
    public CreateVmSnapshotResponse createVmSnapshot(CreateVmSnapshotRequest request) {
        return new CreateVmSnapshotResponse().setSuccess(false).setException(new FeatureNotSupportedException());
    }

    @Override
    public RevertVmFromSnapshotResponse revertVmFromSnapshot(RevertVmFromSnapshotRequest request) {
        return new RevertVmFromSnapshotResponse().setSuccess(false).setException(new FeatureNotSupportedException());
    }

    public DestroySnapshotResponse destroySnapshot(DestroySnapshotRequest request) {
        return new DestroySnapshotResponse().setSuccess(false).setException(new FeatureNotSupportedException());
    }

    public CreateNetworkResponse createNetwork(CreateNetworkRequest request) {
        return null;
    }

    @Override
    public DestroyNetworkResponse destroyNetwork(DestroyNetworkRequest request) {
        return null;
    }
}
