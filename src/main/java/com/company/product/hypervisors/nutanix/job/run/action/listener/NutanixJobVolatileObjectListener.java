/*
 * Tells the volatile object service which discovery item a report request belongs to. The four
 * discovery items, for source, target and their two transporters, are fixed at construction and
 * may be null. For each request, the role hint selects one item, the resolver reattaches it, and
 * its id plus the listener's activity are returned as NutanixVolatileObjectInfo. The hypervisor
 * type and the integration object type are constant answers.
 */
package com.company.product.hypervisors.nutanix.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectInfo;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

public class NutanixJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

	private final GenericResolver gr;
	private final NutanixDiscoveryItem sourceDi;
	private final NutanixDiscoveryItem sourceTransporterDi;
	private final NutanixDiscoveryItem targetDi;
	private final NutanixDiscoveryItem targetTransporterDi;

	/**
	 * Any of the four discovery items may be null. A null item only causes a failure when a
	 * request names that item's role.
	 */
	public NutanixJobVolatileObjectListener(VolatileObjectService volatileObjectService, GenericResolver gr,
			RunAsService runAsService, AccountInfo accountInfo, Job job, @N NutanixDiscoveryItem sourceDi,
			@N NutanixDiscoveryItem targetDi, @N NutanixDiscoveryItem sourceTransporterDi,
			@N NutanixDiscoveryItem targetTransporterDi, EventConstants.ACTIVITY activity) {

		super(volatileObjectService, runAsService, accountInfo, job, activity);

		this.gr = gr;
		this.sourceDi = sourceDi;
		this.targetDi = targetDi;
		this.sourceTransporterDi = sourceTransporterDi;
		this.targetTransporterDi = targetTransporterDi;
	}

	@Override
	protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
		NutanixDiscoveryItem di;

		// Each of the four job roles maps to its stored item, and any other role throws at once
		// with a fixed message.
		switch (request.getRoleHint().getRole()) {
		case SOURCE_TRANSPORTER:
			di = sourceTransporterDi;
			break;

		case TARGET_TRANSPORTER:
			di = targetTransporterDi;
			break;

		case SOURCE:
			di = sourceDi;
			break;

		case TARGET:
			di = targetDi;
			break;

		default:
			throw new FeatureNotSupportedException("unsupported job role for volatile object");
		}

		// A role that is known but whose item was passed as null is rejected with a localized
		// message, rather than producing info with no id.
		if (di == null) {
			throw new FeatureNotSupportedException(Lang.get("nutanix.services.volatile.not.supported"));
		}

		// The item is reattached before its id is read, and the instance returned by the resolver
		// replaces the stored one for the rest of the call.
		di = gr.reattach(di);

		return new NutanixVolatileObjectInfo().setDiId(di.getId()).setActivity(getActivity());
	}

	@Override
	protected CommonConstants.HvType getHvType() {
		return CommonConstants.HvType.NUTANIX;
	}

	@Override
	protected String getIntegrationObjectType() {
		return NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
	}

}
