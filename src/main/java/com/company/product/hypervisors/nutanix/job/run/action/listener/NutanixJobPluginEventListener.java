/*
 * Plugin event listener for jobs on the NUTANIX hypervisor type. The constructor takes the NUTANIX
 * entry from the registered PluginEventIntegration lookup and hands it to the base class with the
 * source, alerter and account. It stores the job, execution, source object, both transporters, the
 * activity and the target name without change. Whenever the base class asks for event parameters,
 * these stored values are bundled into a new JobEventParameters.
 */
package com.company.product.hypervisors.nutanix.job.run.action.listener;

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

public class NutanixJobPluginEventListener extends AbstractPluginEventListener {

	private final Job job;
	private final JobExecution jobExecution;
	private final SourceObject sourceObject;
	private final TransporterHost sourceTransporter;
	private final TransporterHost targetTransporter;

	private final EventConstants.ACTIVITY activity;
	private final String targetName;

	public NutanixJobPluginEventListener(EventConstants.SOURCE defaultSource, EventConstants.ACTIVITY activity,
			IntegrationLocatorService integrationLocator, Alerter alerter, AccountInfo accountInfo, Job job,
			JobExecution jobExecution, SourceObject sourceObject, TransporterHost sourceTransporter,
			TransporterHost targetTransporter, String targetName) {

		// Java requires the super call to come first, so the integration is resolved inline from
		// the locator and is never kept in a field of this class.
		super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class)
				.get(CommonConstants.HvType.NUTANIX), alerter, accountInfo);

		this.activity = activity;
		this.job = job;
		this.jobExecution = jobExecution;
		this.sourceObject = sourceObject;
		this.sourceTransporter = sourceTransporter;
		this.targetTransporter = targetTransporter;
		this.targetName = targetName;
	}

	/**
	 * Builds a new parameters object on every call from the values captured at construction,
	 * always tagged with the NUTANIX hypervisor type. Changing the constructor fields therefore
	 * changes what every event carries.
	 */
	@Override
	protected EventParameters getEventParameters() {
		return new JobEventParameters(job, jobExecution, CommonConstants.HvType.NUTANIX, sourceObject, sourceTransporter,
				targetTransporter, activity, targetName);
	}

}
