/*
 * Reports volatile object plugin events for the AWS hypervisor type. The constructor picks the AWS
 * PluginEventIntegration from the locator. It also captures the job, the job's hypervisor type,
 * the source item vid and the activity. getEventParameters packs these into
 * VolatileObjectEventParameters each time it is called.
 */
package com.company.product.hypervisors.aws.volatiles;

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

public class AwsVolatileObjectPluginEventListener extends AbstractPluginEventListener {
    private final Job job;
    private final CommonConstants.HvType hvType;
    private final String sourceItemVid;
    private final EventConstants.ACTIVITY activity;

    public AwsVolatileObjectPluginEventListener(
            EventConstants.SOURCE defaultSource,
            IntegrationLocatorService integrationLocator,
            Alerter alerter,
            AccountInfo accountInfo,
            @N Job job,
            @N String sourceItemVid,
            EventConstants.ACTIVITY activity) {
        // The integration is resolved once, at construction, from the locator's map keyed by
        // hypervisor type, using HvType.AWS.
        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(CommonConstants.HvType.AWS), alerter, accountInfo);
        this.job = job;
        // Job and vid may be null (marked @N). A null job gives a null hvType instead of a
        // failure.
        this.hvType = job == null ? null : job.getHvType();
        this.sourceItemVid = sourceItemVid;
        this.activity = activity;
    }

    @Override
    protected EventParameters getEventParameters() {
        return new VolatileObjectEventParameters(job, hvType, sourceItemVid, activity);
    }
}
