/*
 * Input for upgrade: the host, a progress listener, an optional proxy host and the upgrade mode.
 * The generic integration reads the host, the listener and the mode but not the proxy. Setters
 * return this, so a request is usually built in one chain.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class UpgradeTransporterRequest {
   private TransporterHost transporterHost;
   private ProgressListener progressListener;
   // Needed for case when we don't have direct connection but with proxy agent
   private TransporterHost proxyTransporterHost;
   /**
    * Decides how the generic upgrade treats a deployment-service failure: TRY_UPGRADE_OUTDATED
    * reports it and goes on, while any other value, null included, rethrows it.
    */
   private DiscoverTransporterRequest.UPGRADE_MODE upgradeMode;

   public DiscoverTransporterRequest.UPGRADE_MODE getUpgradeMode() {
      return upgradeMode;
   }

   public UpgradeTransporterRequest setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE upgradeMode) {
      this.upgradeMode = upgradeMode;
      return this;
   }

   public TransporterHost getTransporterHost() {
      return transporterHost;
   }

   public UpgradeTransporterRequest setTransporterHost(TransporterHost transporterHost) {
      this.transporterHost = transporterHost;
      return this;
   }

   public ProgressListener getProgressListener() {
      return progressListener;
   }

   public UpgradeTransporterRequest setProgressListener(ProgressListener progressListener) {
      this.progressListener = progressListener;
      return this;
   }

   public TransporterHost getProxyTransporterHost() {
      return proxyTransporterHost;
   }

   public UpgradeTransporterRequest setProxyTransporterHost(TransporterHost proxyTransporterHost) {
      this.proxyTransporterHost = proxyTransporterHost;
      return this;
   }
}
