/*
 * Fits Nutanix into the generic transporter lifecycle by implementing the abstract integration's
 * hooks. Deploy, upgrade, key injection, removal and host-info refresh are turned into Nutanix
 * requests or calls and handed to the deployment or host services. Failures are mostly wrapped in
 * TransporterServiceIntegrationException. Upgrade runs through runRepoAwareOperation with an
 * upgrade lock reason and stores a new key when one comes back, and removal is queued as a system
 * task. Several hooks are empty, return fixed values, or throw FeatureNotSupportedException.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration;

import com.company.product.hypervisors.nutanix.discovery.core.event.EventError220;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.NutanixTransporterDeploymentService;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.NutanixTransporterDeploymentServiceException;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.RemoveNutanixDeploymentInfoRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.UpgradeNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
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
 * Registered as a Spring component. The four services below are injected by field.
 */
@Component
public class NutanixTransporterServiceIntegration extends AbstractTransporterServiceIntegration {
  @Autowired
  private NutanixTransporterDeploymentService nutanixTransporterDeploymentService;

  @Autowired
  private NutanixTransporterHostService nutanixTransporterHostService;

  @Autowired
  private NutanixDiscoveryItemService nutanixDiscoveryItemService;

  @Autowired
  private TransporterHostService transporterHostService;

  @Override
  public DeployTransporterResponse deploy(TransporterHost transporterHost,
                                          ProgressListener progressListener,
                                          TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
    // Catching Throwable means errors as well as checked exceptions reach the caller wrapped in
    // TransporterServiceIntegrationException.
    try {
      DeployNutanixTransporterRequest deployRequest = new DeployNutanixTransporterRequest()
              .setTransporterHost(transporterHost)
              .setProgressListener(progressListener);

      // The deployment service builds the response, and this method returns it as is.
      return nutanixTransporterDeploymentService.deploy(deployRequest);
    } catch (Throwable t) {
      throw new TransporterServiceIntegrationException(t);
    }
  }

  @Override
  public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
    try {
      try {
        // Every Nutanix transporter is returned as a candidate; no version filter is applied here.
        return nutanixTransporterHostService.getNutanixTransporters();
      } catch (Throwable t) {
        throw new TransporterServiceIntegrationException(t);
      }
    } catch (Throwable t) {
      throw new TransporterServiceIntegrationException(t);
    }
  }

  @Override
  public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
    // The request is not inspected, so discovery is never blocked by this integration.
    return true;
  }

  @Override
  public void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException {
    try {
      // The chain is walked from deployment info to cluster to the cluster's discovery item. If
      // any link is null, nothing is cleared.
      if (transporterHost.getNutanixDeploymentInfo() != null && transporterHost.getNutanixDeploymentInfo().getCluster() != null && transporterHost.getNutanixDeploymentInfo().getCluster().getDiscoveryItem() != null) {
        NutanixDiscoveryItem di = gr.reattach(transporterHost.getNutanixDeploymentInfo().getCluster().getDiscoveryItem());
        // Clears EventError220 alarms on that item, then resets its no-transporter-alarm flag to
        // false.
        alerter.clearAlarmsForItem(di, EventError220.class);
        nutanixDiscoveryItemService.setHasNoTransporterAlarmShowed(di, false);
      }
    } catch (Exception e) {
      // Exceptions are reported and not rethrown, so a failed alarm cleanup does not fail
      // discovery handling. Only non-Exception throwables escape.
      alerter.error(e);
    }
  }

  @Override
  public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws TransporterServiceIntegrationException {
    try {
      // th is assigned once, so it is effectively final and the lambda below can capture it.
      TransporterHost th = gr.reattach(request.getTransporterHost());
      ProgressListener pl = request.getProgressListener();
      // This one-element array lets the lambda hand back its result, since a lambda cannot assign
      // a captured local.
      UpgradeTransporterResponse response[] = {null};

      // The lambda runs with the UPGRADE_TRANSPORTER lock reason. response[0] is read after this
      // call returns.
      runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
        try {
        UpgradeNutanixTransporterRequest upgradeRequest = new UpgradeNutanixTransporterRequest()
                .setTransporterHost(th)
                .setProgressListener(pl);

        response[0] = nutanixTransporterDeploymentService.upgrade(upgradeRequest);

        // Key handling follows only a SUCCEEDED result. Other results are returned without
        // touching the key.
        if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
          String key = response[0].getKeyAsString();
          // The stored key is replaced only when the new key is non-null and differs. For example,
          // the same key returned after an upgrade leads to no update call.
          if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
            transporterHostService.updateKey(th, key);
          }
        }
        } catch (NutanixTransporterDeploymentServiceException e) {
          // When only trying to upgrade outdated transporters, a failure is reported but not propagated
          if (request.getUpgradeMode() != DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED) {
            // In every other mode the failure leaves the lambda and is wrapped below as
            // TransporterServiceIntegrationException.
            throw e;
          }
          alerter.error(e);
        }
      });
      // This can be null when a TRY_UPGRADE_OUTDATED failure was reported and swallowed before the
      // response was assigned.
      return response[0];
    } catch (Throwable t) {
      throw new TransporterServiceIntegrationException(t);
    }
  }

  /**
   * Does nothing; the request is ignored for Nutanix.
   */
  @Override
  public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException {
  }

  @Override
  public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {
  }

  /**
   * Always empty, so no Nutanix transporter is reported as powered on.
   */
  @Override
  public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
    return Collections.emptyList();
  }

  /**
   * Power control does nothing for Nutanix, and no error is raised.
   */
  @Override
  public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
  }

  @Override
  public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
  }

  @Override
  public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException {
    // Returns null, not a check response.
    return null;
  }

  @Override
  public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
    try {
      RemoveNutanixDeploymentInfoRequest removeRequest = createRemoveNutanixDeploymentInfoRequest(th);
      // Nothing is queued when the deployment info has no VM, because the request then carries
      // nothing to remove.
      if (removeRequest.getVm() == null) {
        return;
      }

      // The task name is a localized string, and the task runs under a system account.
      String taskName = Lang.get("services.transporter.deployment.task.terminate");
      taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), factory -> {
        try {
          // Errors inside the queued task are reported through alerter and are not rethrown from
          // the task.
          nutanixTransporterDeploymentService.remove(removeRequest);
        } catch (Throwable e) {
          alerter.error(e);
        }
      });
    } catch (Throwable t) {
      // Covers failures while building the request or queuing it, such as missing deployment info.
      throw new TransporterServiceIntegrationException(t);
    }
  }

  /**
   * Requires the host to have deployment info. The di and vm fields are set only when a VM exists;
   * otherwise the request is returned with both unset.
   */
  private RemoveNutanixDeploymentInfoRequest createRemoveNutanixDeploymentInfoRequest(TransporterHost th) throws Exception {
    RemoveNutanixDeploymentInfoRequest request = new RemoveNutanixDeploymentInfoRequest();
    NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
    VirtualMachine vm = deploymentInfo.getVm();
    if (vm != null) {
      // The discovery item is taken from the VM, not the cluster, and passes through gr.reattach
      // before use.
      NutanixDiscoveryItem di = gr.reattach(vm.getDiscoveryItem());
      request
              .setDi(di)
              .setVm(vm);
    }
    return request;
  }

  @Override
  public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {
    try {
      // Delegates the refresh, and wraps any throwable.
      nutanixTransporterHostService.updateHostInfo(th);
    } catch (Throwable t) {
      throw new TransporterServiceIntegrationException(t);
    }
  }

  @Override
  public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
   // Always throws, so detection is unavailable; this integration handles keys only in injectKey.
   throw new FeatureNotSupportedException();
  }

  @Override
  public DetectOrInjectKeyResponse injectKey(TransporterHost th) throws TransporterServiceIntegrationException {
    try {
      // The credentials are the username and password stored on the deployment info.
      EntranceCredentials credentials = new UsernamePasswordCredentials(th.getNutanixDeploymentInfo().getUsername(),
              th.getNutanixDeploymentInfo().getPassword());
      // Fall back to port 2221 when no SSH port is configured
      Integer sshPort = th.getNutanixDeploymentInfo().getSshPort() == null ? 2221 : th.getNutanixDeploymentInfo().getSshPort();
      // Only PackageDeploymentServiceException is wrapped. Other exceptions propagate unchanged,
      // including a NullPointerException when the deployment info is missing.
      return nutanixTransporterDeploymentService.injectKey(th, th.getHost(), credentials, true, sshPort);
    } catch (PackageDeploymentServiceException t) {
      throw new TransporterServiceIntegrationException(t);
    }
  }

  @Override
  public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException {
    // Always throws FeatureNotSupportedException.
    throw new FeatureNotSupportedException();
  }

  @Override
  public void checkTransporterVm(TransporterHost th) throws Exception {
    // Delegates with no wrapping, so any exception from the check reaches the caller directly.
    nutanixTransporterDeploymentService.checkTransporterVm(th);
  }

  @Override
  public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
    // Upgrades are never blocked by this integration; the request is not inspected.
    return true;
  }
}
