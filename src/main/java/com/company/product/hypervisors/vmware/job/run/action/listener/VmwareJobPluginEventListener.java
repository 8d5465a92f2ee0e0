/*
 * Adapts the shared plugin event listener to VMware jobs. The constructor passes the VMware entry
 * of the located PluginEventIntegration map to the base class, along with the default source,
 * alerter and account. It stores the job context unchanged. The base class asks getEventParameters
 * for the payload, which is built from that stored context. Every value is final, so one listener
 * describes one job execution, object, transporter pair and activity for its whole life.
 */
package com.company.product.hypervisors.vmware.job.run.action.listener;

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

public class VmwareJobPluginEventListener extends AbstractPluginEventListener {

    private final Job job;
    private final JobExecution jobExecution;
    private final SourceObject sourceObject;
    private final TransporterHost sourceTransporter;
    private final TransporterHost targetTransporter;
    private final EventConstants.ACTIVITY activity;
    private final String targetName;


    public VmwareJobPluginEventListener(EventConstants.SOURCE defaultSource,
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
        // The integration is chosen by looking up the VMware hypervisor type in the integration
        // map from the locator, so the base class only receives the VMware plugin integration.
        super(defaultSource,
                integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.VMWARE),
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
        // A new JobEventParameters is built on each call from the fields fixed at construction.
        // The hypervisor type is always VMware, and the activity and target name are passed
        // through as given.
        return new JobEventParameters(job,
                jobExecution,
                CommonConstants.HvType.VMWARE,
                sourceObject,
                sourceTransporter,
                targetTransporter,
                activity,
                targetName);
    }
}
