/*
 * Carries the transporter host and progress listener for one transporter upgrade, in the same
 * shape as the deploy request. The fields start null and are not checked here. Each setter returns
 * the request for chaining.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Required data to upgrade transporters
 */
public class UpgradeNutanixTransporterRequest {
  private TransporterHost transporterHost;
  private ProgressListener progressListener;

  public TransporterHost getTransporterHost() {
    return transporterHost;
  }

  public UpgradeNutanixTransporterRequest setTransporterHost(TransporterHost transporterHost) {
    this.transporterHost = transporterHost;
    return this;
  }

  public ProgressListener getProgressListener() {
    return progressListener;
  }

  public UpgradeNutanixTransporterRequest setProgressListener(ProgressListener progressListener) {
    this.progressListener = progressListener;
    return this;
  }
}
