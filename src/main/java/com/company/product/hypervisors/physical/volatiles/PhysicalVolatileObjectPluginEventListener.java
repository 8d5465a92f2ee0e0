/*
 * Builds the event parameters for a volatile-object plugin call on physical machines. The service
 * integration creates one listener per removal and passes it the job, the resolved machine vid and
 * the stored activity. The base listener then calls getEventParameters to package these values.
 * The plugin event integration used is the one the locator holds under the HYPERV key.
 */
package com.company.product.hypervisors.physical.volatiles;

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

public class PhysicalVolatileObjectPluginEventListener extends AbstractPluginEventListener {

    private final Job job;
    private final CommonConstants.HvType hvType;
    private final String sourceItemVid;
    private EventConstants.ACTIVITY activity;

    public PhysicalVolatileObjectPluginEventListener(EventConstants.SOURCE defaultSource, IntegrationLocatorService integrationLocator, Alerter alerter, AccountInfo accountInfo,
            @N Job job, @N String sourceItemVid, @N EventConstants.ACTIVITY activity) {

        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.HYPERV), alerter, accountInfo);

        this.job = job;
        // A null job is allowed and leaves hvType null too, so the parameters then carry nulls for
        // both.
        this.hvType = job == null ? null : job.getHvType();
        this.sourceItemVid = sourceItemVid;
        this.activity = activity;
    }

    @Override
    protected EventParameters getEventParameters() {
        return new VolatileObjectEventParameters(job, hvType, sourceItemVid, activity);
    }
}
