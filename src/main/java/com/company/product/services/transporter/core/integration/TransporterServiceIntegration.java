/*
 * Groups the transporter operations whose behaviour differs per host type: deploy, upgrade, the
 * discovery lifecycle, power control, removal checks, destruction, key handling and termination
 * checks. An implementation may throw FeatureNotSupportedException for operations it does not
 * offer, or return empty lists or null, so callers must handle all three outcomes. All methods
 * except handleDiscoveryItemUpdatedEvent declare the checked
 * TransporterServiceIntegrationException.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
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
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

/**
 * with the integrated Transporter service there are some things that can be done differently,
 * this interface allows to differentiate among them
 */
public interface TransporterServiceIntegration {

   /**
    * proxyTransporterHost is a second host passed alongside the target; the generic implementation
    * throws before reading either.
    */
   DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException;

   /**
    * May return null: the generic implementation does so when a failure is tolerated in
    * TRY_UPGRADE_OUTDATED mode.
    */
   UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws TransporterServiceIntegrationException;

   List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException;

   boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException;

   /**
    * Takes the discovery request rather than an upgrade request; the generic implementation reads
    * only the request host's runtime info.
    */
   boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException;

   /**
    * The returned response is what CleanupFailedDiscoveryRequest later carries back to
    * cleanupFailedDiscovery.
    */
   PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request) throws TransporterServiceIntegrationException;

   void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException;

   void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException;

   /**
    * The only method without a checked exception, so implementations must deal with their own
    * failures here.
    */
   void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event);

   List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException;

   void powerOn(TransporterHost th) throws TransporterServiceIntegrationException;

   void powerOff(TransporterHost th) throws TransporterServiceIntegrationException;

   /**
    * May return null instead of a check result.
    */
   OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException;

   void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException;

   void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException;

   DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException;

   /**
    * May return null, as the generic implementation does.
    */
   DetectOrInjectKeyResponse injectKey(TransporterHost th) throws TransporterServiceIntegrationException;

   DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException;

   boolean isTerminated(TransporterHost th) throws TransporterServiceIntegrationException;
}
