/*
 * Builds the listener a job run uses to report AWS job events through the AWS plugin event
 * integration. The constructor looks up the AWS entry among the PluginEventIntegration instances
 * the integration locator returns. It passes that entry, with the default source, alerter and
 * account, to the base class. The other arguments are kept only so that getEventParameters can
 * package them. Each call to getEventParameters builds a new JobEventParameters from the stored
 * job, execution, source object, transporters and activity, tagged with the AWS hypervisor type.
 */
package com.company.product.hypervisors.aws.job.run.action.listener;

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

public class AwsJobPluginEventListener extends AbstractPluginEventListener {

    /**
     * These fields are set once in the constructor and never reassigned, so every event this
     * listener reports carries the same job, execution, object and transporter context.
     */
    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    private final EventConstants.ACTIVITY activity;

    public AwsJobPluginEventListener(EventConstants.SOURCE defaultSource,
                                     EventConstants.ACTIVITY activity,
                                     IntegrationLocatorService integrationLocator,
                                     Alerter alerter,
                                     AccountInfo accountInfo,
                                     Job job,
                                     JobExecution jobExecution,
                                     SourceObject sourceObject,
                                     TransporterHost sourceTransporter,
                                     TransporterHost targetTransporter) {
        // The integration is chosen by the AWS hypervisor key, whatever the default source or
        // activity passed in.
        super(defaultSource,
                integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.AWS),
                alerter,
                accountInfo);
        this.activity = activity;
        this.job = job;
        this.jobExecution = jobExecution;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
    }

    @Override
    protected EventParameters getEventParameters() {
        // All values come straight from the fields captured at construction. The last argument is
        // passed as null.
        return new JobEventParameters(
                job,
                jobExecution,
                CommonConstants.HvType.AWS,
                sourceObject,
                sourceTransporter,
                targetTransporter,
                activity,
                null);
    }
}
