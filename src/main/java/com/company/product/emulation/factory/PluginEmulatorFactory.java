/*
 * Creates emulated plugins: createPlugin maps each supported plugin type to a freshly built
 * emulator for that platform. Nothing is cached between calls, and any type not listed in the
 * switch is rejected with FeatureNotSupportedException.
 */
package com.company.product.emulation.factory;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.plugin.PluginCreateException;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.emulation.plugin.aws.AwsPluginEmulator;
import com.company.product.emulation.plugin.hyperv.HypervPluginEmulator;
import com.company.product.emulation.plugin.nas.NasPluginEmulator;
import com.company.product.emulation.plugin.nutanix.NutanixPluginEmulator;
import com.company.product.emulation.plugin.office365.Office365PluginEmulator;
import com.company.product.emulation.plugin.physical.PhysicalPluginEmulator;
import com.company.product.emulation.plugin.universal.UniversalPluginEmulator;
import com.company.product.emulation.plugin.vcloud.VcloudPluginEmulator;
import com.company.product.emulation.plugin.vmware.VmwarePluginEmulator;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

public class PluginEmulatorFactory implements PluginFactory {

    /**
     * Every call returns a new instance, so two requests for the same type yield independent
     * plugins that share no state created here.
     */
    @Override
    public Plugin createPlugin(PluginConstants.PLUGIN_TYPE type) throws PluginCreateException {
        Plugin instance;
        // Switching on a null type throws NullPointerException before any case is checked.
        switch(type){
            case VMWARE:
                instance = new VmwarePluginEmulator();
                break;
            case AWS:
                instance = new AwsPluginEmulator();
                break;
            case HYPERV:
                instance = new HypervPluginEmulator();
                break;
            case PHYSICAL:
                instance = new PhysicalPluginEmulator();
                break;
            case NUTANIX:
                instance = new NutanixPluginEmulator();
                break;
            case OFFICE365:
                instance = new Office365PluginEmulator();
                break;
            case VCLOUD:
                instance = new VcloudPluginEmulator();
                break;
            case NAS:
                instance = new NasPluginEmulator();
                break;
            case UNIVERSAL:
                instance = new UniversalPluginEmulator();
                break;
            // Plugin types without an emulator end here; a new PLUGIN_TYPE needs its own case, or
            // createPlugin will reject it.
            default:
                throw new FeatureNotSupportedException();
        }
        return instance;
    }
}
