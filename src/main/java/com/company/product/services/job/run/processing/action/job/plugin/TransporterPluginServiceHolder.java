/*
 * Carries a universal plugin's transporter service through the job run context so that later
 * actions can fetch it.
 */
package com.company.product.services.job.run.processing.action.job.plugin;

import com.company.product.api.plugin.features.transporter.TransporterService;

public class TransporterPluginServiceHolder {
    /**
     * Fixed at construction and never replaced.
     */
    private final TransporterService pluginTransporterService;

    public TransporterPluginServiceHolder(TransporterService pluginTransporterService) {
        this.pluginTransporterService = pluginTransporterService;
    }

    public TransporterService getPluginTransporterService() {
        return pluginTransporterService;
    }
}
