/*
 * Builds the plugin event listener for NAS jobs. The constructor picks the plugin event
 * integration registered under the NAS hypervisor type and hands it to the superclass with the
 * source, alerter and account. It stores the job, execution, source object, transporter pair and
 * activity. getEventParameters turns those stored values into the parameters attached to each
 * event. Nothing here changes after construction, so every event from one listener describes the
 * same job run.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject.listener;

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

public class NasJobPluginEventListener extends AbstractPluginEventListener {
    /**
     * Captured once in the constructor and final, so every parameter set built below reuses these
     * same references.
     */
    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    private final EventConstants.ACTIVITY activity;

    public NasJobPluginEventListener(EventConstants.SOURCE defaultSource,
                                     EventConstants.ACTIVITY activity,
                                     IntegrationLocatorService integrationLocator, Alerter alerter,
                                     AccountInfo accountInfo,
                                     Job job,
                                     JobExecution jobExecution, SourceObject sourceObject,
                                     TransporterHost sourceTransporter, TransporterHost targetTransporter) {
        // The integration is looked up by hypervisor type before the superclass runs, so callers
        // cannot pass a different one; only the NAS entry is used.
        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.NAS), alerter, accountInfo);
        this.activity = activity;
        this.job = job;
        this.jobExecution = jobExecution;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
    }

    @Override
    protected EventParameters getEventParameters() {
        // A new parameter object is built on each call from the stored fields. The hypervisor type
        // is fixed to NAS and the last argument is always null.
        return new JobEventParameters(job, jobExecution, CommonConstants.HvType.NAS, sourceObject,
                sourceTransporter, targetTransporter, activity, null);
    }

}
