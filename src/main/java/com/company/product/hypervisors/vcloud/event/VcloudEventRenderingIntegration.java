/*
 * Supplies the message keys that render job events for the "vcloud" hypervisor type, and hands
 * them to the inherited eight-argument describe, which builds the JobTypeDescriptor from them.
 */
package com.company.product.hypervisors.vcloud.event;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.event.rendering.integration.AbstractEventRenderingIntegration;

import org.springframework.stereotype.Service;

@Service
public class VcloudEventRenderingIntegration extends AbstractEventRenderingIntegration {

  @Override
  public JobTypeDescriptor describe(EventConstants.ACTIVITY activity, String sourceVid) {
    final String keyHvType = "vcloud";
    String keySourceObject = "common.vm";
    String keyTargetObject = "common.vm";
    final String keyDisk = "common.virtual_disk";
    final String keySnapshot = "vmware.snapshot";
    final String keyStorage = "vmware.storage";
    final String keyHost = "common.host";
    // A non-null source vid switches both the source and the target object key from common.vm to
    // vcloud.vapp; with a null vid both stay common.vm.
    if (sourceVid != null) {
      keySourceObject = "vcloud.vapp";
      keyTargetObject = "vcloud.vapp";
    }

    return this.describe(activity, keyHvType, keySourceObject, keyTargetObject, keyDisk, keySnapshot, keyStorage, keyHost);
  }
}
