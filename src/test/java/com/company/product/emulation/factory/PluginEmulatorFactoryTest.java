/*
 * Walks every PLUGIN_TYPE value through a new PluginEmulatorFactory, checking that the setter
 * chain returns the plugin itself and then the services that kind must expose. The universal type
 * is checked for its four services and skips the job check; every other type must support job
 * execution. Three types are then created again and cast to their classes to check their
 * management services.
 */
package com.company.product.emulation.factory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.plugins.aws.AwsPlugin;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.plugin.plugins.vcloud.plugin.VcloudPlugin;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;

import org.junit.Test;

/**
 * In emulator mode every plugin type must come out of the factory ready for the host's calls: the
 * hypervisor plugins run jobs, and the universal one serves transporters, repositories, export and
 * tape.
 */
public class PluginEmulatorFactoryTest {

    @Test
    public void createsAWorkingEmulatorForEveryPluginType() throws Exception {
        for (PluginConstants.PLUGIN_TYPE type : PluginConstants.PLUGIN_TYPE.values()) {
            Plugin plugin = new PluginEmulatorFactory().createPlugin(type);
            assertNotNull(type.name(), plugin);
            // The setters chain as PluginService calls them.
            assertSame(type.name(), plugin, plugin.setLocalizationService(null).setLogService(null).setProductMetadataService(null)
                    .setJvmArgumentsProvider(null).setSettingsService(null));

            if (type == PluginConstants.PLUGIN_TYPE.UNIVERSAL) {
                UniversalPlugin universal = (UniversalPlugin) plugin;
                assertNotNull(universal.getTransporterService());
                assertNotNull(universal.getBackupRepositoryService());
                assertNotNull(universal.getExportBackupService());
                assertNotNull(universal.getTapeService());
                continue;
            }
            // HypervisorPluginHolder refuses a plugin that cannot run jobs.
            assertTrue(type.name(), plugin instanceof SupportsJobExecution);
            // Checked after the instanceof assert, so the cast cannot fail here.
            assertNotNull(type.name(), ((SupportsJobExecution) plugin).getJobService());
        }
        // Fresh instances, so these casts also show the factory returns the concrete plugin
        // classes for these types.
        assertNotNull(((VmwarePlugin) new PluginEmulatorFactory().createPlugin(PluginConstants.PLUGIN_TYPE.VMWARE)).getEsxManagementService());
        assertNotNull(((VcloudPlugin) new PluginEmulatorFactory().createPlugin(PluginConstants.PLUGIN_TYPE.VCLOUD)).getEsxManagementService());
        assertNotNull(((AwsPlugin) new PluginEmulatorFactory().createPlugin(PluginConstants.PLUGIN_TYPE.AWS)).getAwsManagementService());
    }
}
