/*
 * Carries the context of a Nutanix volatile-object removal, its job, hypervisor type, source item
 * vid and activity, into plugin events. The constructor selects the Nutanix event integration and
 * hands it to the base listener, and getEventParameters packs the captured fields into
 * VolatileObjectEventParameters.
 */
package com.company.product.hypervisors.nutanix.volatiles;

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

public class NutanixVolatileObjectPluginEventListener extends AbstractPluginEventListener {

    private final Job job;
    private final CommonConstants.HvType hvType;
    private final String sourceItemVid;
    private EventConstants.ACTIVITY activity;

    public NutanixVolatileObjectPluginEventListener(EventConstants.SOURCE defaultSource,
                                                    IntegrationLocatorService integrationLocator,
                                                    Alerter alerter,
                                                    AccountInfo accountInfo,
                                                    @N Job job,
                                                    @N String sourceItemVid,
                                                    @N EventConstants.ACTIVITY activity) {
        // Picks the PluginEventIntegration registered under the NUTANIX hypervisor type; the super
        // call must come first in a constructor, so the lookup is done inline in its argument.
        super(defaultSource, integrationLocator.getIntegrations(PluginEventIntegration.class).get(
                CommonConstants.HvType.NUTANIX), alerter, accountInfo);
        this.job = job;
        // Job, vid and activity may be null (@N); with no job the hypervisor type is also null
        // instead of failing on getHvType.
        this.hvType = job == null ? null : job.getHvType();
        this.sourceItemVid = sourceItemVid;
        this.activity = activity;
    }

    @Override
    protected EventParameters getEventParameters() {
        // A new parameter object is built on each call from the values captured at construction.
        return new VolatileObjectEventParameters(job, hvType, sourceItemVid, activity);
    }

}
