package com.company.product.hypervisors.office365.job.run.action.jobObject.listener;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobEventParameters;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

/**
 * Event listener for Office 365 jobs. The source is a cloud tenant, so only the target transporter
 * is kept; the job's event restriction limits how many events of an id are posted.
 */
public class Office365JobPluginEventListener extends AbstractPluginEventListener {
    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost targetTransporter;
    private final EventConstants.ACTIVITY activity;
    private final JobEventRestriction jobEventRestriction;

    public Office365JobPluginEventListener(EventConstants.SOURCE defaultSource,
                                           EventConstants.ACTIVITY activity,
                                           IntegrationLocatorService integrationLocator, Alerter alerter,
                                           AccountInfo accountInfo,
                                           Job job,
                                           JobExecution jobExecution, SourceObject sourceObject,
                                           TransporterHost targetTransporter, JobEventRestriction jobEventRestriction) {
        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.OFFICE365), alerter,
                accountInfo);
        this.activity = activity;
        this.job = job;
        this.jobExecution = jobExecution;
        this.sourceObject = sourceObject;
        this.targetTransporter = targetTransporter;
        this.jobEventRestriction = jobEventRestriction;
    }

    @Override
    protected EventParameters getEventParameters() {
        return new JobEventParameters(job, jobExecution, CommonConstants.HvType.OFFICE365, sourceObject,
                null, targetTransporter, activity, null, jobEventRestriction);
    }
}
