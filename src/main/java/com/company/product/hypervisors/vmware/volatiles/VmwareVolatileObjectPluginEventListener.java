/*
 * Reports volatile object processing through the VMware entry of the located
 * PluginEventIntegration instances. The constructor stores the job, the source item VID and the
 * activity. getEventParameters packs them into VolatileObjectEventParameters whenever the base
 * class asks for event parameters.
 */
package com.company.product.hypervisors.vmware.volatiles;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.integration.VolatileObjectEventParameters;

public class VmwareVolatileObjectPluginEventListener extends AbstractPluginEventListener {

    private final Job job;
    private final CommonConstants.HvType hvType;
    private final String sourceItemVid;
    private final EventConstants.ACTIVITY activity;

    public VmwareVolatileObjectPluginEventListener(EventConstants.SOURCE defaultSource, IntegrationLocatorService integrationLocator,
                                                   Alerter alerter, AccountInfo accountInfo, @N Job job,
                                                   @N String sourceItemVid, EventConstants.ACTIVITY activity) {
        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.VMWARE), alerter,
                accountInfo);
        this.job = job;
        // The hypervisor type is read from the job once. With no job it stays null instead of
        // failing.
        this.hvType = job == null ? null : job.getHvType();
        this.sourceItemVid = sourceItemVid;
        this.activity = activity;
    }

    @Override
    protected EventParameters getEventParameters() {
        // A new parameters object is built on each call. Job, hvType and sourceItemVid may each be
        // null here.
        return new VolatileObjectEventParameters(job, hvType, sourceItemVid, activity);
    }

}
