/*
 * Plugin event listener used while a vCloud volatile object is removed. It binds to the VCLOUD
 * plugin event integration and captures the job, its hypervisor type, the source item vid and the
 * activity. getEventParameters turns these into VolatileObjectEventParameters. Every captured
 * value is final, so each call builds parameters from the same data.
 */
package com.company.product.hypervisors.vcloud.volatiles;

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

public class VcloudVolatileObjectPluginEventListener extends AbstractPluginEventListener {
    private final Job job;
    private final CommonConstants.HvType hvType;
    private final String sourceItemVid;
    private final EventConstants.ACTIVITY activity;
    
    public VcloudVolatileObjectPluginEventListener(
            EventConstants.SOURCE defaultSource,
    		IntegrationLocatorService integrationLocator,
            Alerter alerter,
            AccountInfo accountInfo,
            @N Job job,
            @N String sourceItemVid,
            EventConstants.ACTIVITY activity) {
        // The integration is looked up by the VCLOUD key at construction time. The listener
        // therefore always reports through the vCloud integration, whatever the job's own
        // hypervisor type is.
        super(defaultSource,
                integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.VCLOUD),
                alerter,
                accountInfo);
        this.job = job;
        // The job may be null, as its @N marks, and then hvType is null too instead of failing.
        this.hvType = (job == null) ? null : job.getHvType();
        this.sourceItemVid = sourceItemVid;
        this.activity = activity;
    }

    @Override
    protected EventParameters getEventParameters() {
        // A fresh parameters object is built on each call from the captured fields; nullable job,
        // hvType, vid and activity pass through unchanged.
        return new VolatileObjectEventParameters(
                job,
                hvType,
                sourceItemVid,
                activity);
    }
}
