/*
 * Resets the e-mail notification and report settings to fixed values, either for the current
 * tenant or for every enabled tenant plus the master. The all-tenant entry point runs the work
 * inline or queues it as a system task. It then visits each tenant in turn and runs the
 * single-tenant reset as system inside that tenant. Errors from one tenant go to the alerter and
 * do not stop the loop, so a partial reset is possible.
 */
package com.company.product.services.notification.message.report;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.call.ResetNotificationsReportsTenantsSettingRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class NotificationReportService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    
    @Autowired
    private TaskExecutorService taskExecutorService;
    
    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    /**
     * Any Throwable raised here becomes a BrandingServiceException; on the async path that covers
     * only the queuing, since the task reports its own outcome through the request.
     */
    public void resetNotificationReportsSettingsAllTenants(final ResetNotificationsReportsTenantsSettingRequest request) throws BrandingServiceException {
        try {
            if (request.isAsync()) {

                // The task runs under a system account, so it does not depend on the caller's
                // session; the lambda ignores the context factory it is given.
                taskExecutorService.queue(Lang.get("services.notification.task.reset"), BasicAccountInfo.createSystem(), ctxFactory -> {
                    try {
                        doResetNotificationReportsSettingsAllTenants();
                        // Per-tenant errors are caught inside the loop, so they do not stop this
                        // success call from being reached.
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });

            } else {
                // This path calls neither request.success nor request.failure; the caller learns
                // of a failure only through the thrown exception.
                doResetNotificationReportsSettingsAllTenants();
            }
            
        } catch (Throwable t) {
            throw new BrandingServiceException(t);
        }
    }

    /**
     * Reset Notification Report Settings for all Tenants
     */
    private void doResetNotificationReportsSettingsAllTenants() {
        
        // The master tenant is included along with the enabled tenants, so it gets the same reset.
        final Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledTenantsWithMaster();
        
        for (final String tid : tenants.keySet()) {
            // Each tenant's failure is caught separately, so with tenants A, B and C an error in B
            // is alerted and C is still reset.
            try {
                new RunAsClosure() {
                    public <T> T execute() throws Exception {
                        resetNotificationReportsSettings();
                        return null;
                    }
                }.runAsSystem(tid);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Reset Notification Report Settings for Current Tenant
     */
    public void resetNotificationReportsSettings() throws NotificationReportServiceException {
        
        try {
            // Arguments alternate key then value, so each new setting must add exactly one pair to
            // keep them aligned. The values switch off error and warning mails, both report
            // attachments and the scheduled reports. They turn on notification limiting with "10"
            // and "3", and pass null for the recipient lists, the job report switch and the
            // schedule.
            settingsService.setValues(
                
                // Job Results
                "system.email.send.errors",                  Boolean.FALSE.toString(),
                "system.email.send.warnings",                Boolean.FALSE.toString(),
                "system.email.recipient.list",               null,
                
                // Notification Message Filtering
                "system.email.limit.notification",           Boolean.TRUE.toString(),
                "system.email.notification.frequency",       "10",
                "system.email.notifications.per.hour",       "3",
                
                // Job Results Report Format
                "system.email.attach.pdf",                   Boolean.FALSE.toString(),
                "system.email.attach.csv",                   Boolean.FALSE.toString(),

                // Job Reports
                "system.email.send.job.reports",             null,
                "system.email.job.report.recipient.list",    null,
                
                "system.email.send.scheduled.failed.item.protection.reports",            Boolean.FALSE.toString(),
                "system.email.scheduled.failed.item.protection.report.recipient.list",   null,
                "system.email.send.scheduled.reports",                                   Boolean.FALSE.toString(),
                "system.email.scheduled.report.recipient.list",                          null,
                "system.email.send.scheduled.protection.coverage.reports",               Boolean.FALSE.toString(),
                "system.email.scheduled.protection.coverage.report.recipient.list",      null,
                
                "system.email.scheduled.report.schedule", null
                
                );
            
        } catch (Throwable t) {
            throw new NotificationReportServiceException(t);
        }
    }
}
