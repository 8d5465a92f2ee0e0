/*
 * Publishes job events for Hyper-V jobs through the plugin event integration registered for the
 * Hyper-V hypervisor type. The constructor captures the job, its execution, the source object,
 * both transporter hosts, the activity and a target name. The base listener later calls
 * getEventParameters to turn that captured context into the parameters of each event it sends.
 */
package com.company.product.hypervisors.hyperv.job.run.action.listener;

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

public class HypervJobPluginEventListener extends AbstractPluginEventListener {
    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    private final EventConstants.ACTIVITY activity;
    private final String targetName;

    public HypervJobPluginEventListener(EventConstants.SOURCE defaultSource,
                                        EventConstants.ACTIVITY activity,
                                        IntegrationLocatorService integrationLocator,
                                        Alerter alerter,
                                        AccountInfo accountInfo,
                                        Job job,
                                        JobExecution jobExecution,
                                        SourceObject sourceObject,
                                        TransporterHost sourceTransporter,
                                        TransporterHost targetTransporter,
                                        String targetName) {
        // Looks up all PluginEventIntegration instances and picks the one keyed by the Hyper-V
        // type. The lookup runs once, at construction, so the listener stays bound to whichever
        // integration is registered at that moment.
        super(defaultSource,
                integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.HYPERV),
                alerter, accountInfo);
        this.activity = activity;
        this.job = job;
        this.jobExecution = jobExecution;
        this.sourceObject = sourceObject;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
        this.targetName = targetName;
    }

    @Override
    protected EventParameters getEventParameters() {
        // Builds a new parameter object on each call from the constructor's fields, always tagged
        // with the Hyper-V type, so every event from one listener carries the same job context.
        return new JobEventParameters(job, jobExecution, CommonConstants.HvType.HYPERV, sourceObject, sourceTransporter, targetTransporter, activity, targetName);
    }
}
