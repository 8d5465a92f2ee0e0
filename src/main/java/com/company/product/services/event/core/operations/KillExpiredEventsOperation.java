/*
 * Deletes old events for each enabled tenant and the master. run executes killExpired as system
 * for each tenant id in turn. killExpired reads the retention in days from the setting
 * system.events.store.days, works out a cutoff that many days before now, and asks EventService to
 * remove events older than the cutoff. A failure for one tenant is logged, and the loop goes on
 * with the rest.
 */
package com.company.product.services.event.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.core.EventService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Operation that removes expired events.
 */
@Component
public class KillExpiredEventsOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private EventService eventService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Run killing expired events.
     */
    public void run() {
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledTenantsWithMaster();
        for (String tid : tenants.keySet()) {

            try {
                // The closure runs killExpired as system for the tenant id tid, so each tenant's
                // events are removed separately.
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        killExpired();
                        return null;
                    }
                }.runAsSystemNoException(tid);

            } catch (Throwable t) {
                // Catching Throwable means one tenant's failure does not stop the cleanup of the
                // others.
                alerter.error(t);
            }
        }
    }

    private void killExpired() throws Exception {
        alerter.l7info("services.event.killing.starts");

        // get value from setting
        String daysStr = settingsService.getValue("system.events.store.days");
        // Integer.valueOf throws NumberFormatException for null or text that is not numeric, and
        // that error is logged by run for this tenant.
        int ttlDays = Integer.valueOf(daysStr);

        // The cutoff uses the current time in the default time zone. For example, 30 days at noon
        // gives noon 30 days earlier, and 0 gives the current moment.
        DateTime killAllBefore = new DateTime().minusDays(ttlDays);

        alerter.l7info("services.event.killing.continues", killAllBefore);

        eventService.removeOlderThan(killAllBefore);
    }

}
