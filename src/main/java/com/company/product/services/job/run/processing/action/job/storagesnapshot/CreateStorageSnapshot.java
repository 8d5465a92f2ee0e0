/*
 * Creates a snapshot on the storage device chosen for the job run and records it, with a post-run
 * step that cleans it up again. run checks the job type and stops early if the storage snapshot
 * step should be skipped or every source VM is a template. Otherwise it reads the shared
 * BackupFromStorageSnapshotInfo from the run context and builds a generated snapshot name and a
 * timestamped description. It then sends a create request through the device integration selected
 * by the storage type. On success it writes the returned snapshot id and the generated name back
 * into the shared info. On failure it cleans up and, depending on the job options, either fails
 * the run or lets it go on. postRun cleans up the storage snapshot unless the step is skipped.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError296;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError297;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionRequest;
import com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CreateStorageSnapshot.BEAN_NAME)
@Scope("prototype")
public class CreateStorageSnapshot
        extends AbstractStorageSnapshotAction
        implements SupportsPostRun {
    /**
     * Spring registers the bean under this name; prototype scope gives each lookup its own
     * instance.
     */
    public static final String BEAN_NAME = "StorageSnapshotCreateStorageSnapshot";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            // Runs before the skip checks, so an unsupported job type throws and ends in the
            // non-retryable failure below rather than a skip.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // Inherited check; returning here means no device call and no change to the shared
            // info.
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            if (isAllSourceVmTemplate(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            // Reads the info that InitStorageSnapshotCondition added to the run context, so that
            // action has to have run successfully before this one.
            BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);

            CommonConstants.StorageSnapshotDeviceType storageType = storageSnapshotInfo.getStorageType();
            // Formatted with an English locale, so the description text does not depend on the
            // server's locale.
            String timestamp = LocaleUtils.toStringEnglish(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat10());

            String storageVid = storageSnapshotInfo.getStorageVid();
            String storageName = storageSnapshotInfo.getStorageName();
            // This generated value is what the device receives as the snapshot's input name; the
            // device answers with its own id.
            String storageSnapshotId = createSnapshotId();
            String snapshotDescription = createSnapshotDescription(timestamp);

            // Picks the device integration by storage type, the same type the init step stored in
            // the shared info.
            StorageSnapshotDeviceServiceIntegration integration = integrationLocatorService.getIntegrations(StorageSnapshotDeviceServiceIntegration.class).get(storageType);
            DoStorageSnapshotActionRequest createSnapshotActionRequest = DoStorageSnapshotActionRequest.createSnapshotRequest(storageVid, storageSnapshotId, snapshotDescription);
            alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.snapshot.create", storageSnapshotId, storageType, storageName);
            DoStorageSnapshotActionResponse response = integration.doSnapshot(createSnapshotActionRequest);

            if (response.isFailed()) {
                // Failure handling takes the reason from the device response and decides whether
                // the run fails or goes on.
                return handleStorageSnapshotActionFailed(job, jobRunContext, storageName, response.getReason());
            } else {
                alerter.l7info(Options.prefixedBy(job), "storage.snapshot.services.jobrunner.job.action.snapshot.create.success",
                        response.getSnapshotId(), storageType, storageSnapshotInfo.getStorageVid());

                // The device-issued id goes into storageSnapshotId while the generated value goes
                // into storageSnapshotName, matching the two field meanings in
                // BackupFromStorageSnapshotInfo.
                storageSnapshotInfo.setStorageSnapshotId(response.getSnapshotId());
                storageSnapshotInfo.setStorageSnapshotName(storageSnapshotId);

                return RunJobActionResponse.succeeded();
            }
        } catch (Throwable t) {
            alerter.error(t);
            // Any error or exception in run becomes a failure that is marked as not retryable.
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();

            // Unlike run, there is no template check here, so cleanup is still attempted when
            // every source VM is a template.
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }

            Job job = gr.reattach(jobRunContext.getJob());

            BackupFromStorageSnapshotInfo storageSnapshotInfo = getBackupFromStorageSnapshotInfo(jobRunContext);

            // Inherited cleanup, driven by the ids stored on the shared info.
            cleanupStorageSnapshot(job, storageSnapshotInfo);

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Unlike run, this failure response does not call setCanRetry(false).
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Both run and postRun report a weight of 1.
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    // product acronym plus a short random suffix
    private String createSnapshotId() {
        // Joins the product acronym with the first five characters of a random UUID; for example,
        // a UUID starting "3f2a9c1e" contributes "3f2a9", placed by the localized format.
        return Lang.get("storage.snapshot.services.jobrunner.job.storage.snapshot.id.format", VersionService.getProductVersion().getProductAcronymName(), StringUtils.substring(UUID.randomUUID().toString(), 0, 5));
    }

    private String createSnapshotDescription(String timestamp) {
        // Combines the application name with the English timestamp through a localized format.
        return Lang.get("storage.snapshot.services.jobrunner.job.storage.snapshot.description.format", BrandingResolver.getApplicationName(), timestamp);
    }

    private RunJobActionResponse handleStorageSnapshotActionFailed(Job job, JobRunContext jobRunContext, String storageName, String reason){
        // Cleanup runs before either outcome is chosen, so it happens whether the run then fails
        // or goes on.
        cleanupStorageSnapshot(job, jobRunContext);

        // When the job options say the run must fail without a storage snapshot, the run raises
        // event 296 and returns a non-retryable failure.
        if (isFailedActionWhenCanNotUseStorageSnapshot(job.getJobOptions())) {
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError296(job, storageName, reason));
            return RunJobActionResponse.failed().setCanRetry(false);
        }
        // Otherwise the run raises event 297 and returns success, so it proceeds past this action.
        alerter.alarmError(EventConstants.SOURCE.JOB, new EventError297(job, storageName, reason));
        return RunJobActionResponse.succeeded();
    }
}
