/*
 * Rediscovers transporters that are marked inaccessible during a site recovery action, but only
 * when the system setting for discovery before job run is enabled. The setting defaults to false,
 * in which case the step succeeds without touching any transporter. The refresh walks every
 * transporter from TransporterService and checks the job run's stop flag before each one.
 * Discovery errors for a single host do not end the walk.
 */
package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SiteRecoveryRefreshInaccessibleTransporter.BEAN_NAME)
@Scope("prototype")
public class SiteRecoveryRefreshInaccessibleTransporter extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {
    public static final  String           BEAN_NAME                     = "SiteRecoveryRefreshInaccessibleTransporter";
    private final        TransporterService transporterService;
    @Qualifier("SettingsService")
    private final        SettingsService   settingsService;

    @Override public int getRunWeight() {
        return 1;
    }

    @Override public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) {
        try {
            boolean needDiscoverTransporterBeforeJobRun = settingsService.getBooleanValue("system.transporter.discovery.before.job.run", false);

            if (!needDiscoverTransporterBeforeJobRun) {
                return RunSiteRecoveryActionResponse.succeeded();
            }

            return doRefreshInaccessibleTransporters(request.getJobRunContext());
        } catch (Throwable t) {
            alerter.error(t);
            // Errors from reading the setting or listing the transporters land here as a failure.
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }

    private RunSiteRecoveryActionResponse doRefreshInaccessibleTransporters(JobRunContext jobRunContext) throws TransporterServiceException {
        Collection<TransporterHost> allTransporters = transporterService.getAllTransporters();
        for (TransporterHost transporterHost : allTransporters) {
            // A stop seen between hosts returns stopped at once, and later hosts are not
            // refreshed.
            if (jobRunContext.isStopped()) {
                return RunSiteRecoveryActionResponse.stopped();
            }

            // Accessible hosts are left alone; only inaccessible ones get a discovery request.
            if (!transporterHost.isAccessible()) {
                DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(transporterHost);
                // The request is flagged with skipOnLockFail before it is sent.
                discoverRequest.setSkipOnLockFail(true);
                try {
                    transporterService.discover(discoverRequest);
                } catch (TransporterServiceException e) {
                    alerter.error(e);
                    // proceed to the next one, ignore errors for updating transporter inventory
                }
            }
        }

        // Succeeded is returned even when discovery failed for some hosts.
        return RunSiteRecoveryActionResponse.succeeded();
    }

    /**
     * Dependencies arrive through the constructor, and the settings service is chosen by the
     * SettingsService qualifier.
     */
    public SiteRecoveryRefreshInaccessibleTransporter(TransporterService transporterService, @Qualifier("SettingsService") SettingsService settingsService) {
        this.transporterService = transporterService;
        this.settingsService = settingsService;
    }
}
