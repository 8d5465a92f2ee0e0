/*
 * Runs the integrity check for an Oracle RMAN job object and turns its outcome into a job runner
 * action response. run accepts only backup and Oracle database recovery jobs. It looks up the
 * source item in inventory by the source object's vid and passes the item, the source object, the
 * job and the context to the inherited runIctOnJobObject. A FAIL result becomes a failed response
 * and a SKIP result a skip-run response, each carrying the check's own retry flag; any other
 * result succeeds.
 */
package com.company.product.hypervisors.oraclerman.job.run.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackupJob;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each lookup by this bean name.
 */
@Component(EnforcePreconditions.BEAN_NAME)
@Scope("prototype")
public class EnforcePreconditions extends AbstractEnforcePreconditionsForBackupJob {

    public static final String BEAN_NAME = "OracleRmanEnforcePreconditionsAfterLock";
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP, Job.TYPE.RECOVERY_ORACLE_DATABASE
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            RunIctOnSourceObjectResponse response = runIctOnJobObject(sourceObject, job, sourceItem, jobObjectRunContext);
            // FAIL and SKIP use the same localized reason key; only the kind of response differs,
            // and whether a retry is allowed comes from response.shouldRetry().
            if (response.getRun() == RunIctOnSourceObjectResponse.RUN.FAIL) {
                return RunJobObjectActionResponse.failed()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("oracle.rman.services.jobrunner.jo.action.preconditions.reason.ict"));

            } else if (response.getRun() == RunIctOnSourceObjectResponse.RUN.SKIP) {
                return RunJobObjectActionResponse.skipRun()
                        .setCanRetry(response.shouldRetry())
                        .setReason(Lang.get("oracle.rman.services.jobrunner.jo.action.preconditions.reason.ict"));
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            // Any throwable is reported and gives a retryable failure, unlike a FAIL from the
            // check, whose retry flag comes from the check. This includes an unsupported job type
            // from assertSupportedJob and errors from the inventory lookup or the check itself.
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
