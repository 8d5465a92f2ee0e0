/*
 * Moves the savepoints of a job's targets from job retention to fixed expiry dates. run collects
 * the job's target vids and looks each one up. Targets that are not backup objects are skipped.
 * For each backup object, the savepoints still under job retention are gathered by creation time
 * and handed to savepointRetentionMigrateService for expiry dates. Each savepoint is then stamped
 * and saved, and the ids of those whose date is not after now are returned.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateRequest;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateResponse;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * When a job switches from job retention to schedule retention, the savepoints its targets kept
 * under job retention get fixed expiry dates: the day, week, month and year counts of the job pick
 * the savepoints to keep and until when, and every other one expires now. Runs inside the
 * caller's write transaction.
 */
@Component
public class UpdateSavepointExpirationDateOnMigrateJobRetention extends AbstractJobManagementOperation {

    @Autowired
    private JobOperationUtilityService jobOperationUtilityService;

    /**
     * Returns the ids of the savepoints that expire now.
     */
    public List<Long> run(Job job) throws Exception {
        final List<Long> expiredNow = new ArrayList<>();
        final JobOptions options = job.getJobOptions();
        // Read once, so every savepoint in this run is compared with the same instant.
        final DateTime now = DatetimeUtils.getCurrentDatetime();
        for (String targetVid : jobOperationUtilityService.collectVidList(job, true)) {
            final Object target = InventoryUtils.get(gr, targetVid);
            if (!(target instanceof BackupObject)) {
                continue;
            }
            final BackupObject bo = (BackupObject) target;
            final Map<DateTime, Savepoint> spMap = new HashMap<>();
            for (Savepoint sp : bo.getSavepoints()) {
                // A null flag counts as job retention; only an explicit false leaves a savepoint
                // out.
                if (!Boolean.FALSE.equals(sp.getUseJobRetention())) {
                    // Keyed by creation time, so two savepoints created at the same instant
                    // collapse to the one put last, and only that one is updated.
                    spMap.put(sp.getCreated(), sp);
                }
            }
            if (spMap.isEmpty()) {
                continue;
            }
            final CalculateExpiredDateRequest request = new CalculateExpiredDateRequest()
                    .setSavepointMap(spMap)
                    .setHasFullIncrementalSavepoint(bo.getRepository() != null && bo.getRepository().isIncrementalWithFullBackup())
                    .setDays(options.getKeepDayCount())
                    .setWeeks(options.getKeepWeekCount())
                    .setMonths(options.getKeepMonthCount())
                    .setYears(options.getKeepYearCount());
            alerter.l7info(Options.prefixedBy(job), "services.job.jo.sch.rtn.migrate.starts", request.toString());
            final CalculateExpiredDateResponse response = savepointRetentionMigrateService.calculateExpirationDate(request);
            for (Savepoint sp : spMap.values()) {
                // The response gives one expiry per creation time; a savepoint missing from it
                // expires now.
                final DateTime expired = response.getExpiredMap().get(sp.getCreated());
                sp.setUseJobRetention(false)
                        .setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL)
                        .setExpirationDate(expired != null ? expired : now);
                // An expiry equal to now counts as expired: isAfter(now) is false, so the id is
                // returned.
                if (expired == null || !expired.isAfter(now)) {
                    expiredNow.add(sp.getId());
                }
                // Saved through gr inside the caller's transaction; no transaction is opened here.
                gr.save(sp);
            }
        }
        return expiredNow;
    }
}
