/*
 * Feeds plugin event reporting for a physical job: the constructor picks the plugin event
 * integration registered for the physical hypervisor type and hands it, with the default source,
 * alerter and account, to the base listener, while keeping the job, its execution, activity,
 * source object and both transporters. Each call to getEventParameters builds a new
 * JobEventParameters from those stored values, so every call describes the same job run.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobEventParameters;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

/**
 * Plugin event listener for physical jobs. Supplies the job's event parameters.
 */
public class PhysicalJobPluginEventListener extends AbstractPluginEventListener {

    /**
     * Stored as given and reused unchanged by every getEventParameters call.
     */
    private final Job job;

    private final JobExecution jobExecution;

    private final EventConstants.ACTIVITY activity;

    private final SourceObject sourceObject;

    private final TransporterHost sourceTransporter;

    private final TransporterHost targetTransporter;

    public PhysicalJobPluginEventListener(final EventConstants.SOURCE defaultSource, final EventConstants.ACTIVITY activity,
        final IntegrationLocatorService integrationLocator, final Alerter alerter, final AccountInfo accountInfo,
        final Job job, final JobExecution jobExecution, final SourceObject sourceObject,
        final TransporterHost sourceTransporter, final TransporterHost targetTransporter) {
        // The integration is chosen by the PHYSICAL hypervisor type, not by the default source
        // passed in.
        super(defaultSource,
            integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.PHYSICAL),
            alerter, accountInfo);
        this.activity = activity;
        this.job = job;
        this.jobExecution = jobExecution;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
    }

    @Override
    protected EventParameters getEventParameters() {
        // The hypervisor type is fixed to PHYSICAL and the final argument is always passed as
        // null.
        return new JobEventParameters(job, jobExecution, CommonConstants.HvType.PHYSICAL, sourceObject, sourceTransporter,
            targetTransporter, activity, null);
    }

}
