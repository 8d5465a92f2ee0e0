/*
 * Input for prepareForDiscovery: the host, a progress listener and two flags. Setters return this
 * for chaining, and fields never set stay null or false.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class PrepareForDiscoveryRequest {
   private TransporterHost                    transporterHost;
   private ProgressListener                   progressListener;
   /**
    * Read through isNew and written through setNew, so bean-style tools see the property as "new".
    */
   private boolean                            isNew;
   /**
    * Its getter is isChangeIsPending, keeping the field name after the is prefix.
    */
   private boolean                            changeIsPending;

   public TransporterHost getTransporterHost() {
      return transporterHost;
   }

   public PrepareForDiscoveryRequest setTransporterHost(TransporterHost transporterHost) {
      this.transporterHost = transporterHost;
      return this;
   }

   public ProgressListener getProgressListener() {
      return progressListener;
   }

   public PrepareForDiscoveryRequest setProgressListener(ProgressListener progressListener) {
      this.progressListener = progressListener;
      return this;
   }

   public boolean isNew() {
      return isNew;
   }

   public PrepareForDiscoveryRequest setNew(boolean aNew) {
      isNew = aNew;
      return this;
   }

   public boolean isChangeIsPending() {
      return changeIsPending;
   }

   public PrepareForDiscoveryRequest setChangeIsPending(boolean changeIsPending) {
      this.changeIsPending = changeIsPending;
      return this;
   }
}
