/*
 * Input for cleanupFailedDiscovery: the host whose discovery failed and the
 * PrepareForDiscoveryResponse that prepareForDiscovery returned earlier. Setters return this, so a
 * request can be built in one chained expression.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class CleanupFailedDiscoveryRequest {
   private TransporterHost                     transporterHost;
   private PrepareForDiscoveryResponse         response;

   public TransporterHost getTransporterHost() {
      return transporterHost;
   }

   public CleanupFailedDiscoveryRequest setTransporterHost(TransporterHost transporterHost) {
      this.transporterHost = transporterHost;
      return this;
   }

   public PrepareForDiscoveryResponse getResponse() {
      return response;
   }

   public CleanupFailedDiscoveryRequest setResponse(PrepareForDiscoveryResponse response) {
      this.response = response;
      return this;
   }
}
