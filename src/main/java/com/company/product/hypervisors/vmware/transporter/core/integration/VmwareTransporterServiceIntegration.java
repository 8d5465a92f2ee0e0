/*
 * Adapts the generic transporter integration contract to transporters deployed on VMware. It
 * builds VMware-specific request objects and hands them to the deployment and host services.
 * Deploy, refresh and key injection call those services directly on the caller's thread. Upgrade
 * runs inside runRepoAwareOperation under the UPGRADE_TRANSPORTER lock reason, and VM removal is
 * queued as a system task. Discovery hooks and power control do nothing here, the powered-on list
 * is always empty, and key detection is reported as unsupported.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterHostService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentServiceException;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.DeployVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.RemoveVmwareDeploymentInfoRequest;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.UpgradeVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.integration.AbstractTransporterServiceIntegration;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegrationException;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring component whose three collaborators are injected; gr, alerter, taskExecutorService and
 * runRepoAwareOperation are not declared here, so they are inherited from
 * AbstractTransporterServiceIntegration.
 */
@Component
public class VmwareTransporterServiceIntegration extends AbstractTransporterServiceIntegration {
    /**
     * Performs deploy, upgrade, VM check, removal and key injection for this class.
     */
    @Autowired
    private VmwareTransporterDeploymentService vmwareTransporterDeploymentService;
    /**
     * Supplies the upgrade candidate list and refreshes host info.
     */
    @Autowired
    private VmwareTransporterHostService vmwareTransporterHostService;
    /**
     * Used here only to store a changed key after a successful upgrade.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    @Override
    public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener,
            TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            // All three arguments pass through unchanged, and the catch below wraps any Throwable
            // from building the request or deploying, runtime errors included.
            DeployVmwareTransporterRequest deployRequest = new DeployVmwareTransporterRequest()
                    .setTransporterHost(transporterHost)
                    .setProgressListener(progressListener)
                    .setProxyTransporterHost(proxyTransporterHost);
            DeployTransporterResponse deployResponse = vmwareTransporterDeploymentService.deploy(deployRequest);
            return deployResponse;
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
        try {
            // Every transporter the host service returns is offered as a candidate, with no
            // version filtering at this level.
            return vmwareTransporterHostService.getVmwareTransporters();
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        // No VMware-specific condition blocks discovery; canStartUpgrade at the end of the class
        // likewise always answers true.
        return true;
    }

    @Override
    public void checkTransporterVm(TransporterHost th) throws Exception {
        // Failures propagate unwrapped, unlike the other deployment-service calls in this class.
        vmwareTransporterDeploymentService.checkTransporterVm(th);
    }

    @Override
    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request)
            throws TransporterServiceIntegrationException {
        try {
            // The value returned by gr.reattach, not the host held in the request, is the one used
            // inside the locked operation and for the key update.
            TransporterHost th = gr.reattach(request.getTransporterHost());
            ProgressListener pl = request.getProgressListener();
            // A one-element array lets the lambda pass its result out, because locals captured by
            // a lambda must be effectively final. It is still null if the deployment service
            // throws in TRY_UPGRADE_OUTDATED mode, and the method then returns null.
            UpgradeTransporterResponse[] response = { null };
            runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
                try {
                    UpgradeVmwareTransporterRequest upgradeRequest = new UpgradeVmwareTransporterRequest()
                            .setTransporterHost(th)
                            .setProgressListener(pl);
                    response[0] = vmwareTransporterDeploymentService.upgrade(upgradeRequest);
                    if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                        String key = response[0].getKeyAsString();
                        // Writes only when the upgrade reports a non-null key that differs from
                        // the stored runtime key. For example, stored "k1" and reported "k2" calls
                        // updateKey, while a reported "k1" or null leaves the host untouched.
                        if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                            transporterHostService.updateKey(th, key);
                        }
                    }
                } catch (VmwareTransporterDeploymentServiceException e) {
                    // In TRY_UPGRADE_OUTDATED mode the failure is reported through alerter and
                    // swallowed. Any other mode rethrows it, and the outer catch wraps it in
                    // TransporterServiceIntegrationException.
                    if (request.getUpgradeMode() != DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED) {
                        throw e;
                    } else {
                        alerter.error(e);
                    }
                }
            });

            return response[0];
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Empty: nothing follows a successful discovery, and the failed-discovery cleanup and
     * discovery-item event hooks below are empty as well.
     */
    @Override
    public void handleSucceededDiscovery(TransporterHost transporterHost)
            throws TransporterServiceIntegrationException {
    }

    @Override
    public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request)
            throws TransporterServiceIntegrationException {
    }

    @Override
    public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {
    }

    @Override
    public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
        // An immutable empty list, so no VMware transporter is ever reported as powered on;
        // powerOn and powerOff below do nothing.
        return Collections.emptyList();
    }

    @Override
    public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
    }

    @Override
    public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
    }

    @Override
    public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request)
            throws TransporterServiceIntegrationException {
        return null;
    }

    @Override
    public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // Built on the calling thread, so the reattach and deployment-info reads happen before
            // anything is queued. When no VM is recorded, vmMorId is null and the method returns
            // without queueing a task.
            RemoveVmwareDeploymentInfoRequest removeRequest = createRemoveVmwareDeploymentInfoRequest(th);
            if (removeRequest.getVmMorId() == null) {
                return;
            }

            String taskName = Lang.get("services.transporter.deployment.task.terminate");
            // Runs under a system account. A removal failure inside the task is sent to alerter
            // and not rethrown, so it never reaches this method's catch.
            taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), (factory) -> {
                try {
                    vmwareTransporterDeploymentService.remove(removeRequest);
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            });
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Leaves both fields unset when the deployment info has no VM, which scheduleDestroy reads as
     * nothing to remove. Otherwise it pairs the reattached discovery item with the VM's getMorId
     * value.
     */
    private RemoveVmwareDeploymentInfoRequest createRemoveVmwareDeploymentInfoRequest(TransporterHost th)
            throws Exception {
        RemoveVmwareDeploymentInfoRequest request = new RemoveVmwareDeploymentInfoRequest();
        VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
        VirtualMachine vm = deploymentInfo.getVm();
        if (vm != null) {
            VmwareDiscoveryItem di = gr.reattach(vm.getDiscoveryItem());
            request.setDi(di).setVmMorId(vm.getMorId());
        }
        return request;
    }

    @Override
    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            vmwareTransporterHostService.updateHostInfo(th);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost)
            throws TransporterServiceIntegrationException {
        // Reported as unsupported for VMware; injectKey below is the path this class supports.
        throw new FeatureNotSupportedException();
    }

    @Override
    public DetectOrInjectKeyResponse injectKey(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // Username, password and SSH port all come from the same stored deployment info.
            EntranceCredentials credentials = new UsernamePasswordCredentials(
                    th.getVmwareDeploymentInfo().getUsername(),
                    th.getVmwareDeploymentInfo().getPassword());
            // Falls back to port 2221 when no port is stored.
            Integer sshPort = th.getVmwareDeploymentInfo().getSshPort() == null ? 2221
                    : th.getVmwareDeploymentInfo().getSshPort().intValue();

            // Only PackageDeploymentServiceException is wrapped below; any other exception from
            // this call propagates as thrown.
            return vmwareTransporterDeploymentService
                    .injectKey(th, th.getHost(), credentials, false, sshPort);
        } catch (PackageDeploymentServiceException t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request)
            throws TransporterServiceIntegrationException {
        // Key detection on a host is likewise reported as unsupported.
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        return true;
    }
}
