/*
 * Sends plugin events for a vCloud job run through the vCloud-registered plugin event integration.
 * The constructor captures the job, its execution, the source object, both transporters, the
 * activity and the target name. getEventParameters packs them into a JobEventParameters tagged
 * with the VCLOUD hypervisor type. The base listener decides when events are raised and calls
 * getEventParameters for their content.
 */
package com.company.product.hypervisors.vcloud.job.run.action.listener;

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

public class VcloudJobPluginEventListener extends AbstractPluginEventListener {

    /**
     * All context is final and set once in the constructor, so every event from one listener
     * instance describes the same job run.
     */
    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    private final EventConstants.ACTIVITY activity;
    private final String targetName;

    public VcloudJobPluginEventListener(EventConstants.SOURCE defaultSource, EventConstants.ACTIVITY activity,
                                                        IntegrationLocatorService integrationLocator, Alerter alerter,
                                                        AccountInfo accountInfo, Job job, JobExecution jobExecution,
                                                        SourceObject sourceObject, TransporterHost sourceTransporter,
                                                        TransporterHost targetTransporter, String targetName) {
        // The integration is looked up in the map keyed by hypervisor type, and the VCLOUD entry
        // is taken. The lookup runs before the fields are assigned, because super must be called
        // first.
        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.VCLOUD), alerter,
                accountInfo);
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
        // A fresh parameters object is built on each call from the stored fields. The hypervisor
        // type is fixed to VCLOUD, and the activity and target name pass through unchanged.
        return new JobEventParameters(job, jobExecution, CommonConstants.HvType.VCLOUD, sourceObject, sourceTransporter, targetTransporter,
                activity, targetName);
    }
}
