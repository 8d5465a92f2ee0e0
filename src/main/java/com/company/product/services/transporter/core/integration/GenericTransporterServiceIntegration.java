/*
 * Adapts the transporter integration contract to generic hosts, where upgrading an existing
 * transporter is the only operation with real work behind it. Deploy, power, destroy and
 * key-detection calls throw FeatureNotSupportedException, and the discovery hooks and list queries
 * do nothing or return empty results. canStartUpgrade checks the host's runtime info, and upgrade
 * then runs the Linux or Windows deployment service inside runRepoAwareOperation. On success,
 * upgrade records a changed key through TransporterHostService.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose three services are field-injected, so an instance created with new
 * instead of taken from the context has them null.
 */
@Component
public class GenericTransporterServiceIntegration extends AbstractTransporterServiceIntegration {
   @Autowired
   private GenericLinuxTransporterDeploymentService    genericLinuxTransporterDeploymentService;
   @Autowired
   private GenericWindowsTransporterDeploymentService  genericWindowsTransporterDeploymentService;
   @Autowired
   private TransporterHostService                      transporterHostService;

   /**
    * Lowest version canStartUpgrade accepts, passed to VersionComparator.compare with 2 as its
    * third argument.
    */
   private final String MIN_VERSION = "10.8";

   /**
    * Always throws, so no transporter is ever deployed through this integration.
    */
   @Override
   public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
      throw new FeatureNotSupportedException("Generic transporter cannot be deployed");
   }

   /**
    * An empty list means no generic transporter is offered as an outdated candidate from here.
    */
   @Override
   public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
      return Collections.emptyList();
   }

   @Override
   public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
      return true;
   }

   @Override
   public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
      // All three conditions must hold, and FreeBSD vetoes first: a non-FreeBSD host whose version
      // compares at or above 10.8 and that supports command execution still gets false if its
      // password is null or empty, since StringUtils.isEmpty treats both alike.
      RuntimeInfo runtimeInfo = request.getTransporterHost().getRuntimeInfo();
      boolean isSupportUpdate = VersionComparator.compare(runtimeInfo.getVersion(), MIN_VERSION, 2) >= 0;
      if (runtimeInfo.isFreeBsd()) {
         return false;
      }
      if (isSupportUpdate && runtimeInfo.isExecuteCommandSupport() && !StringUtils.isEmpty(runtimeInfo.getPassword())) {
         return true;
      }
      return false;
   }

   @Override
   public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws TransporterServiceIntegrationException {
      try {
         // From here on th, the object returned by gr.reattach, is used instead of the request's
         // own host, including for the key comparison and updateKey.
         TransporterHost th = gr.reattach(request.getTransporterHost());
         ProgressListener pl = request.getProgressListener();

         // One-element array so the lambda can hand its result back; a plain local captured by the
         // lambda must be effectively final and could not be assigned inside it.
         UpgradeTransporterResponse[] response = new UpgradeTransporterResponse[]{null};
         // The OS dispatch and the key update both run inside the operation given to
         // runRepoAwareOperation, with UPGRADE_TRANSPORTER as the lock reason.
         runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
            try {
               UpgradePhysicalTransporterRequest upgradeRequest = new UpgradePhysicalTransporterRequest()
                                                                            .setTransporterHost(th)
                                                                            .setProgressListener(pl);
               UpgradeTransporterResponse upgradeResponse = null;
               // The OS string is upper-cased, so "Linux" and "linux" both pick the Linux service;
               // any other value throws FeatureNotSupportedException, and a null OS makes
               // toUpperCase throw NullPointerException.
               switch (th.getRuntimeInfo().getOs().toUpperCase()) {
                  case "LINUX":
                     upgradeResponse = genericLinuxTransporterDeploymentService.upgrade(upgradeRequest);
                     break;
                  case "WINDOWS":
                     upgradeResponse = genericWindowsTransporterDeploymentService.upgrade(upgradeRequest);
                     break;
                  default:
                     throw new FeatureNotSupportedException();
               }

               response[0] = upgradeResponse;
               // The key is looked at only after SUCCEEDED; a SKIPPED upgrade leaves the stored
               // key alone.
               if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                  String key = response[0].getKeyAsString();
                  // updateKey runs only for a non-null key that differs from the runtime info's
                  // key, so an unchanged key causes no write.
                  if ((key != null) && !key.equals(th.getRuntimeInfo().getKey())) {
                     transporterHostService.updateKey(th, key);
                  }
               }
            } catch(GenericTransporterDeploymentServiceException e){
               // Any mode other than TRY_UPGRADE_OUTDATED, a null mode included, rethrows; in that
               // mode the failure goes to alerter.error, and upgrade returns null if it happened
               // before response[0] was assigned.
               if (request.getUpgradeMode() != DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED) {
                  throw e;
               }
               alerter.error(e);
            }
         });
         return response[0];
      } catch (Throwable t) {
         throw new TransporterServiceIntegrationException(t);
      }
   }

   /**
    * Does no preparation; the new response carries no data.
    */
   @Override
   public PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request) throws TransporterServiceIntegrationException {
      return new PrepareForDiscoveryResponse();
   }

   @Override
   public void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException {

   }

   @Override
   public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException {

   }

   @Override
   public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {

   }

   /**
    * Empty list: no generic transporter is reported as powered on.
    */
   @Override
   public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
      return Collections.emptyList();
   }

   @Override
   public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
      throw new FeatureNotSupportedException("Generic transporter cannot be powered on");
   }

   @Override
   public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
      throw new FeatureNotSupportedException("Generic transporter cannot be powered off");
   }

   /**
    * Returns null rather than an OperationCheckResponse, so callers must allow for a null check
    * result.
    */
   @Override
   public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException {
      return null;
   }

   @Override
   public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
      throw new FeatureNotSupportedException("Generic transporter cannot be destroyed");
   }

   @Override
   public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {

   }

   /**
    * Throws without a message, unlike injectKey below, which returns null.
    */
   @Override
   public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
      throw new FeatureNotSupportedException();
   }

   @Override
   public DetectOrInjectKeyResponse injectKey(TransporterHost th) throws TransporterServiceIntegrationException {
      return null;
   }

   @Override
   public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException {
      throw new FeatureNotSupportedException();
   }

   /**
    * Always false, so a generic transporter is never reported as terminated.
    */
   @Override
   public boolean isTerminated(TransporterHost th) throws TransporterServiceIntegrationException {
      return false;
   }
}
