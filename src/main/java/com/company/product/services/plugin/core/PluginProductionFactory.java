/*
 * Maps each PLUGIN_TYPE constant to a new plugin object of a matching class, so every call returns
 * a fresh, unconfigured instance for the caller to wire up.
 */
package com.company.product.services.plugin.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.nakivo.nbr.controller.office365.Office365PluginImpl;
import com.nakivo.nbr.controller.vmware.PluginImpl;

public class PluginProductionFactory implements PluginFactory {

  @Override
  public Plugin createPlugin(PluginConstants.PLUGIN_TYPE type) {
    // Each case constructs a new object and nothing is cached; UNIVERSAL and VMWARE both use the
    // imported PluginImpl class.
    switch (type) {
      case UNIVERSAL:
        return new PluginImpl();
      case AWS:
        return new com.nakivo.nbr.controller.aws.PluginImpl();
      case VMWARE:
        return new PluginImpl();
      case HYPERV:
        return new com.nakivo.nbr.controller.hyperv.PluginImpl();
      case PHYSICAL:
        return new com.nakivo.nbr.controller.physical.PluginImpl();
      case NUTANIX:
        return new com.nakivo.nbr.controller.nutanix.PluginImpl();
      case OFFICE365:
        return new Office365PluginImpl();
      case VCLOUD:
        return new com.nakivo.nbr.controller.vcloud.PluginImpl();
      case NAS:
        return new com.nakivo.nbr.controller.nas.PluginImpl();
      default:
        // A constant without a case fails with FeatureNotSupportedException rather than returning
        // null; a null type throws NullPointerException at the switch itself.
        throw new FeatureNotSupportedException("unknown plugin type");
    }
  }
}
