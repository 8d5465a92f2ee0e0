/*
 * Pairs a NutanixDiscoveryItem with a VirtualMachine for a removal call. Both start null and are
 * stored as given without checks. Each setter returns the request, so the settings can be chained.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;

public class RemoveNutanixDeploymentInfoRequest {
  private NutanixDiscoveryItem di;
  private VirtualMachine vm;

  public NutanixDiscoveryItem getDi() {
    return di;
  }

  public RemoveNutanixDeploymentInfoRequest setDi(NutanixDiscoveryItem di) {
    this.di = di;
    return this;
  }

  public VirtualMachine getVm() {
    return vm;
  }

  public RemoveNutanixDeploymentInfoRequest setVm(VirtualMachine vm) {
    this.vm = vm;
    return this;
  }
}
