/*
 * Lazily creates and caches one plugin per hypervisor type for a job run, using a factory callback
 * supplied by its creator. Both public getters reject the NONE type, then look up or create the
 * plugin under a single lock. getJobService also requires the plugin to implement
 * SupportsJobExecution and returns that plugin's job service.
 */
package com.company.product.services.job.run.processing.action.job.plugin;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.plugin.core.PluginServiceException;

import java.util.HashMap;
import java.util.Map;

public class HypervisorPluginHolder {
    /**
     * Guards pluginHolder, a plain HashMap, against concurrent lookups and inserts.
     */
    private final Object LOCK = new Object();

    private Map<CommonConstants.HvType, com.company.product.api.plugin.factory.services.plugin.Plugin> pluginHolder;
    private PluginFactoryCallback callback;

    public interface PluginFactoryCallback {
        Plugin createPlugin(CommonConstants.HvType hvType) throws PluginServiceException;
    }

    public HypervisorPluginHolder(PluginFactoryCallback callback) {
        this.callback = callback;
        this.pluginHolder = new HashMap<>(3);
    }

    public JobService getJobService(CommonConstants.HvType hvType) throws PluginServiceException {
        if (CommonConstants.HvType.NONE.equals(hvType)) {
            throw new FeatureNotSupportedException("unsupported plugin hypervisor type");
        }

        Plugin plugin;
        JobService jobService;
        // Holding the lock across creation means concurrent callers for the same type get one
        // plugin, instead of each calling the factory.
        synchronized (LOCK) {
            plugin = createPlugin(hvType);

            // Also true for a null plugin, which is rejected the same way.
            if (!(plugin instanceof SupportsJobExecution)) {
                throw new FeatureNotSupportedException("the plugin does not support job execution");
            }

            jobService = ((SupportsJobExecution) plugin).getJobService();
        }
        return jobService;
    }

    public Plugin getPlugin(CommonConstants.HvType hvType) throws PluginServiceException {
        if (CommonConstants.HvType.NONE.equals(hvType)) {
            throw new FeatureNotSupportedException("unsupported plugin hypervisor type");
        }

        Plugin plugin;
        synchronized (LOCK) {
            plugin = createPlugin(hvType);
        }
        return plugin;
    }

    /**
     * Callers must hold LOCK. If the callback throws, nothing is cached and the next request tries
     * again.
     */
    private Plugin createPlugin(CommonConstants.HvType hvType) throws PluginServiceException {
        Plugin plugin = pluginHolder.get(hvType);
        if (plugin == null) {
            plugin = callback.createPlugin(hvType);
            pluginHolder.put(hvType, plugin);
        }
        return plugin;
    }
}
