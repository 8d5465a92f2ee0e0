/*
 * Refreshes the inventory data of an Oracle RMAN source database during backup and Oracle database
 * recovery jobs. run returns skipped when the job service says infrastructure refresh should be
 * skipped. Otherwise it reattaches the source object and resolves its vid to a database through
 * resolveDatabase. A refresh error fails a backup job without retry but is only logged for a
 * recovery job. When no database is resolved, nothing is refreshed and the action succeeds.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.ValidationUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RefreshJobObjectResources.BEAN_NAME)
@Scope("prototype")
public class RefreshJobObjectResources extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "OracleRmanRefreshJobObjectResources";

    @Autowired
    OracleRmanDatabaseService oracleRmanDatabaseService;
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.RECOVERY_ORACLE_DATABASE);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        // Checked before the job type assertion, so the skip applies whatever the job type.
        if (jobService.shouldSkipInfrastructureRefresh()) {
            return RunJobObjectActionResponse.skipped();
        }

        JobObjectRunContext jobObjectRunContext = request.getContext();

        try {
            // The reattached copy is the one whose source vid is read.
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            OracleRmanDatabase sourceDatabase = resolveDatabase(sourceObject.getSourceVid());

            // Null when the vid is not a valid database vid, the item is missing, or it was
            // updated too recently.
            if (sourceDatabase != null) {
                try {
                    oracleRmanDatabaseService.refresh(sourceDatabase);
                } catch (Exception e) {
                    alerter.error(e);
                    if (!shouldIgnoreFailed(job)) {
                        return RunJobObjectActionResponse.failed(e).setCanRetry(false);
                    }
                }
            }
            return RunJobObjectActionResponse.succeeded();

        } catch (Throwable t) {
            // Failures outside the refresh call, such as an unsupported job type, are not
            // retryable for either job type.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Recovery jobs carry on after a refresh error; backup jobs fail.
     */
    private boolean shouldIgnoreFailed(Job job) {
        return Job.TYPE.RECOVERY_ORACLE_DATABASE.equals(job.getType());
    }

    /**
     * Returns a database only for a valid database vid. One whose condition is set and not NORMAL
     * is returned at once, bypassing the recent-update check. Otherwise, if updated at 10:00 and
     * checked at 10:02, 10:03 is after now, so the skip is logged and null returned; checked at
     * 10:04, the database is returned.
     */
    private OracleRmanDatabase resolveDatabase(String databaseVid) {
        OracleRmanDatabase database = null;
        if (ValidationUtils.isValidVid(databaseVid) && InventoryTypeService.isDatabase(databaseVid)) {
            database = InventoryUtils.get(gr, databaseVid);
            if (database != null && database.getCondition() != null &&
                    database.getCondition() != Hierarchical.CONDITION.NORMAL) {
                return database;
            }
            // A database updated within the last 3 minutes is not refreshed again
            if (database != null && database.getUpdated() != null && database.getUpdated().plusMinutes(3).isAfterNow()) {
                alerter.l7info("oracle.rman.services.jobrunner.jo.action.vm.refresh.skip", database.getName(), database.getUpdated());
                database = null;
            }
        }
        return database;
    }
}
