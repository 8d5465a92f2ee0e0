/*
 * Each time a tenant is enabled, queues a system task for that tenant that runs every six hours
 * and retries the upload of AUTO-target support bundles that are READY, have a file and are not
 * marked sent. The task is queued through queueUnique under the translated task name, with a
 * silent periodical schedule. Each bundle is sent in its own try block, so one failed send is
 * logged and the rest still go; a failure in listing the bundles is logged too, so the scheduled
 * task itself never throws.
 */
package com.company.product.services.support.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.call.SendSupportBundleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Every few hours uploads again the support bundles meant for automatic sending that are collected
 * but were not sent yet (for example because the server could not be reached).
 */
@Service
public class PeriodicBundleUploadService implements TenantLifecycleAware {

    /**
     * Passed with the HOUR unit to createPeriodical, giving one run every six hours.
     */
    private static final int EVERY_HOURS = 6;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private SupportBundleService supportBundleService;

    @Autowired
    private SupportService supportService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // The same translated name serves as the task name and the schedule name.
        final String name = Lang.get("services.support.task.periodic.upload");
        taskExecutorService.queueUnique(
                name,
                BasicAccountInfo.createSystem(request.getTid()),
                Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, EVERY_HOURS, null).beSilent(),
                (TaskClosure) (factory) -> uploadPending()
        );
    }

    private void uploadPending() {
        try {
            for (SupportBundle sb : supportBundleService.getAll(SupportBundle.TARGET.AUTO)) {
                // A READY bundle with a file and sent null or FALSE qualifies; a SENDING bundle,
                // or one with sent TRUE, is skipped.
                if (SupportBundle.STATE.READY.equals(sb.getState()) && sb.getFilename() != null && !Boolean.TRUE.equals(sb.getSent())) {
                    try {
                        supportService.send((SendSupportBundleRequest) new SendSupportBundleRequest(sb, false).setSkipOnLockFail(true));
                    } catch (Throwable t) {
                        // A failed send is logged and the loop moves on to the next bundle.
                        alerter.error(t);
                    }
                }
            }
        } catch (Throwable t) {
            // Catches failures of getAll itself, so nothing escapes to the task executor.
            alerter.error(t);
        }
    }
}
