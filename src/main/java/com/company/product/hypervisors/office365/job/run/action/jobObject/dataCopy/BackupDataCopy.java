/*
 * Runs the backup data copy for one job object and turns the plugin outcome into a job-object
 * action response. run checks the job type and calls runInternal, which builds a plugin request
 * through createDataCopyRequest and executes it, repeating it once if savepoint corruption is
 * detected. createDataCopyRequest reads transporter selection, differential-mode and plugin-holder
 * state from the run contexts, then has preparePluginCall build an Office365BackupJob with its
 * listeners and lock service inside a gr read closure. The injected quiescing service is set up
 * only when an AgentHolder state is present, and closeLastPluginCall updates the last plugin job's
 * target before the base class closes it.
 */
package com.company.product.hypervisors.office365.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365Metadata;
import com.company.product.api.plugin.plugins.office365.job.backup.SharePointSitesDescriptor;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.job.run.action.jobObject.listener.Office365JobPluginEventListener;
import com.company.product.hypervisors.office365.job.run.action.jobObject.listener.Office365JobSkippedItemsReportListener;
import com.company.product.hypervisors.office365.job.run.action.jobObject.listener.Office365JobVolatileObjectListener;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.service.vss.QuiescingServiceImpl;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.reporting.core.writer.CsvReportWriter;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME with prototype scope, so each lookup from the container yields a new
 * instance.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BackupDataCopy extends AbstractDataCopy {

    public final static String BEAN_NAME = "Office365BackupDataCopy";

    private static final String MSG_UNSUPPORTED_SOURCE_COMPONENT_VID =
            "Unsupported source component VID: %s";
    private final static String MSG_IT_IS_IMPOSSIBLE_TO_DETECT_TOP_LEVEL_SITE_ID =
            "It is impossible to detect top level site identifier!";
    private final static String MSG_MORE_THAN_ONE_TOP_LEVEL_SITE_ID =
            "There are more than one top level site identifiers: %s";

    /**
     * Only BACKUP jobs are accepted; run passes this set to assertSupportedJob before any plugin
     * request is built.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE
            = CollectionUtils.set(
                    Job.TYPE.BACKUP
            );

    @Autowired
    protected CsvReportWriter csvReportWriter;

    @Autowired
    private QuiescingService quiescingService;
    
    /**
     * Executes the data copy and converts the result with createResponse. For an ok or stopped
     * response, the backup target is analyzed using the parent context's savepoint keep settings,
     * the execution's schedule name and the immutable keep count. Any throwable is reported to
     * alerter and returned as a failed response instead of being rethrown.
     */
    @Override
    public RunJobObjectActionResponse run(final RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext jobObjectRunContext = request.getContext();
            final Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            final RunDataCopyResponse runDataCopyResponse =
                    runInternal(jobObjectRunContext, request.getJobObjectRunListener());
            final RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
            // A stopped run is analyzed as well, with response.isStopped() passed along as a flag.
            if (response.isOk() || response.isStopped()) {
                final JobRunContext jobRunContext =
                        jobObjectRunContext.getParentContext();
                // The execution is loaded by the parent context's execution id only to read the
                // schedule name from its summary.
                JobExecution jobExecution = gr.get(JobExecution.class,
                        jobRunContext.getJobExecutionId());
                dataCopyProcessingService.analyzeBackupObjectTarget(
                        runDataCopyResponse,
                        jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(), response.isStopped(),
                        null, jobRunContext.getCustomKeepSavepointType(),
                        jobRunContext.getCustomKeepSavepointCount(),
                        jobObjectRunContext.getJobExecutionStep(),
                        jobExecution.getSummary().getScheduleName(),
                        getKeepImmutableSavepointCount(jobRunContext));
            }
            // Only a fully ok run reports a DIFF_TRACKING change; a stopped run does not.
            if (response.isOk()) {
                request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Retry is allowed for every throwable except a FeatureNotSupportedException whose
            // isCanRetry is false. For example, an exception built with false as its second
            // argument gives setCanRetry(false), while one built from the message alone defers to
            // that exception's own isCanRetry value.
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(!(t instanceof FeatureNotSupportedException) ||
                            ((FeatureNotSupportedException)t).isCanRetry());
        }
    }

    /**
     * Returns a fixed weight of 100 for the run step, independent of the context; compare the
     * post-run weight of 2.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }

    @Override
    public int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 2;
    }

    /**
     * Builds and runs one plugin call. A HYPERVISOR_DIFFERENTIAL_ERROR reason is handed to
     * prohibitRetryOnDifferentialError and the response is returned unchanged. Otherwise, if
     * savepointCorruptionHandlingService.detectBackup returns true, the call is made a second time
     * and that second response is returned. There is never more than one repeat.
     */
    private RunDataCopyResponse runInternal(JobObjectRunContext jobObjectRunContext,
                                            final JobObjectRunListener jobObjectRunListener) throws Exception {
        RunDataCopyRequest request = createDataCopyRequest(jobObjectRunContext,
                getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
        RunDataCopyResponse response = runDataCopyCall(request);
        if (response.hasPluginReason(ExtendedCallResult.REASON.HYPERVISOR_DIFFERENTIAL_ERROR)) {
            prohibitRetryOnDifferentialError(jobObjectRunContext, response);
        } else {
            final SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            if (savepointCorruptionHandlingService.detectBackup(sourceObject, response, activity)) {
                // The request is rebuilt rather than reused, so the last failure reason is read
                // from the context again and preparePluginCall creates a new plugin job with a new
                // random UUID.
                request = createDataCopyRequest(jobObjectRunContext,
                        getLastFailureReason(jobObjectRunContext), jobObjectRunListener);
                response = runDataCopyCall(request);
            }
        }
        return response;
    }

    /**
     * Gathers run state and assembles the data-copy request. The SelectAndLockTransportersResponse
     * state is dereferenced without a null check, so transporter selection must already be stored
     * on this context. The HypervisorPluginHolder is read from the parent context.
     */
    private RunDataCopyRequest createDataCopyRequest(JobObjectRunContext jobObjectRunContext,
                                                     ExtendedCallResult.REASON lastPluginFailureReason,
                                                     final JobObjectRunListener jobObjectRunListener)
            throws Exception {
        final JobObject jobObject = (JobObject) jobObjectRunContext.getSourceObject();
        final HypervisorPluginHolder holder =
                jobObjectRunContext.getParentContext().
                        getActionState(HypervisorPluginHolder.class);
        SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.
                getActionState(SelectAndLockTransportersResponse.class);

        GetDifferentialModeResponse differentialModeResponse =
                getDifferentialModeResponse(jobObjectRunContext);

        final JobExecution jobExecution = gr.get(
                JobExecution.class, jobObjectRunContext.getParentContext().getJobExecutionId());
        final SourceObjectInfo srcInfo = jobObjectRunContext.getSrcInfo();

        // The plugin job service is chosen by the hypervisor type recorded in the source info.
        final JobService pluginJobService = holder.getJobService(srcInfo.getHvType());
        // The start time comes from the parent run's statistics, so every job object of that run
        // uses the same value; preparePluginCall converts it to the job's timezone.
        final DateTime executionStartTime =
                jobObjectRunContext.getParentContext().getJobRunStatistics().getJobStarted();
        // preparePluginCall reattaches entities and reads inventory through gr, so it runs inside
        // gr.readAndReturn. The unchecked generic cast returns the ExecuteJobRequest it builds.
        final ExecuteJobRequest pluginJobRequest = gr
                .readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        return (T) preparePluginCall(jobObject, jobExecution,
                                detectionResponse.getTargetTransporter(), executionStartTime,
                                jobObjectRunListener, jobObjectRunContext,
                                differentialModeResponse.getDifferentialTrackingMode(),
                                differentialModeResponse.getDifferentialTrackingFallbackAction());
                    }
                });

        return new RunDataCopyRequest()
                .setSrcInfo(srcInfo)
                .setPluginRequest(pluginJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(jobObjectRunContext);
    }

    /**
     * When no differential-mode state was stored, falls back to tracking mode NONE with fallback
     * action FAIL and the two flags false and true. The default is not stored back, so each call
     * without stored state builds a new one.
     */
    private GetDifferentialModeResponse getDifferentialModeResponse(JobObjectRunContext jobObjectRunContext) {
        GetDifferentialModeResponse state = jobObjectRunContext.getActionState(GetDifferentialModeResponse.class);
        if (Objects.isNull(state)) {
            state = new GetDifferentialModeResponse(
                    JobConstants.DIFF_TRACKING_MODE.NONE,
                            JobConstants.DIFF_TRACKING_FALLBACK_ACTION.FAIL,
                    false,
                    true);
        }
        return state;
    }

    /**
     * If a plugin job was run and the reattached source object has a target VID that resolves to a
     * backup object, that object's uuid and name are set as the plugin job's target before the
     * base class closes the call. This reads the target again at close time instead of relying on
     * the value captured when the request was prepared, which may have been null.
     */
    @Override
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        final com.company.product.api.plugin.features.job.model.Job pluginJob = getLastPluginJob();
        if (pluginJob != null) {
            // The object is reattached before getTargetVid is read, and the reattached instance is
            // what the base class receives.
            sourceObject = gr.reattach(sourceObject);
            if (sourceObject.getTargetVid() != null) {
                final BackupObject backupObject = InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (backupObject != null) {
                    ((Office365BackupJob) pluginJob).setTargetBackupObject(new JobObjectInfo(backupObject.getUuid(),
                            backupObject.getName()));
                }
            }
        }
        super.closeLastPluginCall(sourceObject);
    }

    /**
     * Builds the Office365BackupJob and its request inside the read closure: it resolves the
     * source discovery item, transporter, repository, credentials and SharePoint component
     * mappings. It wires listeners and a lock service, all running as the system account. It
     * throws FeatureNotSupportedException for a non-SharePoint component or an undeterminable
     * top-level site.
     */
    private ExecuteJobRequest preparePluginCall(JobObject jobObject,
                                                JobExecution jobExecution,
                                                final TransporterHost targetTransporter,
                                                DateTime startTime,
                                                final JobObjectRunListener jobObjectRunListener,
                                                final JobObjectRunContext jobObjectRunContext,
                                                final JobConstants.DIFF_TRACKING_MODE differentialTrackingMode,
                                                final JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction) {
        // Both entities come from outside the closure, so they are reattached before their
        // associations are read.
        jobObject = gr.reattach(jobObject);
        final Job job = jobObject.getJob();
        jobExecution = gr.reattach(jobExecution);
        JobExecutionStep jobExecutionStep = jobObjectRunContext.getJobExecutionStep();

        final Office365BackupJob pluginJob = new Office365BackupJob();

        // sourceDi may be null. The certificate check, both credentials and the Teams export flag
        // test for that; when it is null they end up null or false.
        final SourceItem sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        Office365DiscoveryItem sourceDi = (Office365DiscoveryItem) CommonUtils.getDiscoveryItem(sourceItem);

        // Without a selected transporter, the plugin job gets a null transporter info.
        TransporterHostInfo targetTransporterInfo = targetTransporter != null
                ? PluginDtoHelperService.toPluginType(targetTransporter) : null;

        final BackupRepository targetStorage = InventoryUtils.getExisting(gr, jobObject.getTargetStorageVid());
        PluginBackupRepository targetBackupRepository =
                PluginDtoHelperService.toPluginType(targetStorage, false);

        // Certificate authentication requires a non-null discovery item. In that case the
        // certificate is loaded by its VID and the client secret is left out of the private key
        // below.
        boolean isUseClientCertificate = !Objects.isNull(sourceDi) && sourceDi.getAuthType().isCertificate();
        Certificate certificate = isUseClientCertificate ?
                InventoryUtils.getExisting(gr, sourceDi.getClientCertificateVid()) : null;
        // Application credential: tenant id goes into keyPassword, client id into username, and
        // the client secret into privateKey unless certificate auth is used, in which case
        // privateKey stays null.
        Credential credential = Objects.isNull(sourceDi) ? null : new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY)
                .setKeyPassword(sourceDi.getTenantId())
                .setUsername(sourceDi.getClientId())
                .setPrivateKey(isUseClientCertificate ? null : sourceDi.getClientSecret());

        // The account credential carries the discovery item's username and password. Both
        // credentials are converted to plugin types with the same certificate, which is null
        // unless certificate auth is used.
        Credential accountCredential = Objects.isNull(sourceDi) ? null : new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(sourceDi.getUsername())
                .setPassword(sourceDi.getPassword());

        // This timezone-adjusted start feeds the job start date, the English formatted start date
        // and the savepoint metadata request.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, job.resolveTimezone());
        // targetItem may be null; the target backup object and last savepoint UUID are then both
        // sent as null.
        BackupObject targetItem = InventoryUtils.get(gr, jobObject.getTargetVid());

        // Every component mapping must resolve to a SharePoint item; the first that does not
        // aborts with FeatureNotSupportedException naming its source VID. The map keeps one normal
        // flag per site uuid.
        List<JobObjectComponentMapping> componentMappingList = jobObject.getComponentMappings();
        Map<String, Boolean> sharePointSiteMappings = new HashMap<>();
        String topLevelSiteId = null;
        Set<String> topLevelSites = new HashSet<>();
        for (JobObjectComponentMapping componentMapping : componentMappingList) {
            Identifiable sourceComponentItem = InventoryUtils.getExisting(
                    gr, componentMapping.getSourceVid());
            if (sourceComponentItem instanceof SharePoint) {
                SharePoint sharePoint = (SharePoint) sourceComponentItem;
                String uuid = sharePoint.getUuid();
                // For a duplicate uuid, a stored false is never overwritten. For example, mappings
                // true then false give false, and false then true also give false.
                Boolean isNormal = sharePointSiteMappings.get(uuid);
                if (Objects.isNull(isNormal) || isNormal)
                    sharePointSiteMappings.put(uuid, componentMapping.isNormal());
                // A site without a top-level site is taken as the top-level site itself and its
                // uuid is used; if several such sites occur, the last one wins. Otherwise the
                // parent's siteId, not its uuid, is collected.
                SharePoint topLevelSite = sharePoint.getTopLevelSite();
                if (Objects.isNull(topLevelSite))
                    topLevelSiteId = uuid;
                else
                    topLevelSites.add(topLevelSite.getSiteId());
            } else {
                throw new FeatureNotSupportedException(String.format(
                        MSG_UNSUPPORTED_SOURCE_COMPONENT_VID,
                        componentMapping.getSourceVid()));
            }
        }
        // When sites were mapped but none is itself top-level, exactly one distinct parent siteId
        // must have been collected. For example, two subsites of the same parent give a set of
        // size 1 and that id is used; zero or two parents throw non-retryable exceptions. An empty
        // mapping list leaves topLevelSiteId null without error.
        if (sharePointSiteMappings.size() > 0 && Objects.isNull(topLevelSiteId)) {
            int topLevelSitesSize = topLevelSites.size();
            if (topLevelSitesSize == 0)
                throw new FeatureNotSupportedException(MSG_IT_IS_IMPOSSIBLE_TO_DETECT_TOP_LEVEL_SITE_ID, false);
            else if (topLevelSitesSize > 1)
                throw new FeatureNotSupportedException(
                        String.format(MSG_MORE_THAN_ONE_TOP_LEVEL_SITE_ID, String.join(", ", topLevelSites)), false);
            topLevelSiteId = topLevelSites.stream().findFirst().get();
        }

        // One system account is shared by the date formatter, all listeners and the lock service.
        final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        
        // The request is built from the reattached execution, the timezone-adjusted start and the
        // source item. createMetadata serializes it and returns null if that fails.
        final CreateSavepointMetadataRequest sourceVmMetadataRequest =
                createSourceVmMetadataRequest(jobExecution, jobStart, sourceItem);

        // Each preparation gets a new random job UUID. The job options are copied one by one from
        // the job.
        pluginJob.setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobStart)
                .setTargetTransporter(targetTransporterInfo)
                .setTargetBackupRepository(targetBackupRepository)
                .setSourceItem(new JobObjectInfo(sourceItem.getUuid(), sourceItem.getName()))
                .setType(Office365Utils.getBackupObjectType(sourceItem))
                .setSharePointSitesDescriptor(new SharePointSitesDescriptor(topLevelSiteId, sharePointSiteMappings))
                .setSourceVmMetadata(createMetadata(sourceVmMetadataRequest))
                .setTargetBackupObject(targetItem != null
                        ? new JobObjectInfo(targetItem.getUuid(), targetItem.getName()) : null)
                .setLastSavepointUuid(targetItem == null ? null : targetItem.getLastSavepointUuid())
                .setBackupGroupMailboxesFiles(job.getJobOptions().getBackupGroupMailboxesFiles())
                .setBackupEmailMessages(job.getJobOptions().getBackupEmailMessages())
                .setBackupCalendarEvents(job.getJobOptions().getBackupCalendarEvents())
                .setBackupContacts(job.getJobOptions().getBackupContacts())
                .setBackupOneNotes(job.getJobOptions().getBackupOneNotes())
                .setBackupPublicFolders(job.getJobOptions().getBackupPublicFolders())
                .setBackupInPlaceArchive(job.getJobOptions().getBackupInPlaceArchive())
                .setBackupInPlaceHold(job.getJobOptions().getBackupInPlaceHold())
                .setBackupLitigationHold(job.getJobOptions().getBackupLitigationHold())
                .setEnabledTeamsExportApi(!Objects.isNull(sourceDi) && sourceDi.isEnabledTeamsExportApi())
                .setDifferentialTrackingFallbackAction(differentialTrackingFallbackAction)
                .setDifferentialTrackingMode(differentialTrackingMode)
                .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
                .setFormattedDateFunc(date -> {
                    final AtomicReference<String> reference = new AtomicReference<>();
                    runAsService.runAsNoException(() -> reference
                            .set(LocaleUtils.toStringEnglish(date, LocaleUtils.getTimestampFormat6())), accountInfo);
                    return reference.get();
                })
                .setCredential(PluginDtoHelperService.toPluginType(credential, certificate))
                .setAccountCredential(PluginDtoHelperService.toPluginType(accountCredential, certificate));

        // The job object's stored custom state is handed to the plugin job, and the custom-state
        // listener below receives the same job object.
        pluginJob.setCustomState(jobObject.getCustomState());

        // The source item's name is passed for both name parameters. Progress is forwarded to the
        // job object run listener given by the caller.
        final JobProgressListenerImpl jobProgressListener = new JobProgressListenerImpl(
                alerter, runAsService, sourceItem.getName(), sourceItem.getName(), accountInfo, jobObjectRunListener);
        final JobCustomStateListenerImpl jobCustomStateListener =
                new JobCustomStateListenerImpl(alerter,
                        runAsService, gr, jobObject, accountInfo);
        final Office365JobVolatileObjectListener jobVolatileObjectListener =
                new Office365JobVolatileObjectListener(volatileObjectService, gr,
                        runAsService, accountInfo, job, sourceDi, null, activity);

        JobEventRestriction jobEventRestriction = jobObjectRunContext.getParentContext().
                getActionState(JobEventRestriction.class);
        final PluginEventListener jobEventListener =
                new Office365JobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION,
                        activity, integrationLocatorService, alerter, accountInfo, job, jobExecution, jobObject,
                        targetTransporter, jobEventRestriction);
        // Each request gets a skipped-items report listener with its own random UUID, writing
        // through csvReportWriter for this execution step.
        final Office365JobSkippedItemsReportListener office365JobSkippedItemsReportListener =
                new Office365JobSkippedItemsReportListener(accountInfo, UUID.randomUUID().toString(), csvReportWriter,
                        runAsService, jobExecutionStep, gr, alerter);

        // Locks requested by the plugin are owned by the job and tagged with the BACKUP_JOB_RUN
        // reason.
        final PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService,
                LockOwner.create(job), LockingConstants.LOCK_REASON.BACKUP_JOB_RUN, accountInfo);

        // Quiescing is offered to the plugin only when an AgentHolder state exists. The injected
        // service is then cast to QuiescingServiceImpl and given the plugin stop listener and this
        // context before being handed over; otherwise the request carries no quiescing service.
        boolean agentInstalled = jobObjectRunContext.hasActionState(AgentHolder.class);
        if (agentInstalled) {
            ((QuiescingServiceImpl)quiescingService).setJobStopListener(getPluginStopListener());
            ((QuiescingServiceImpl)quiescingService).init(jobObjectRunContext);
        }
        // The same stop listener from getPluginStopListener is set both on the request and, when
        // an agent is present, on the quiescing service.
        return new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(jobProgressListener)
                .setCustomStateListener(jobCustomStateListener)
                .setJobVolatileObjectListener(jobVolatileObjectListener)
                .setJobStopListener(getPluginStopListener())
                .setJobEventListener(jobEventListener)
                .setQuiescingService(agentInstalled ? quiescingService : null)
                .setLockService(pluginLockService)
                .setSkippedItemsReportEventListener(office365JobSkippedItemsReportListener);

    }

    /**
     * Copies the job name, job uuid, expiry, protected policy and job-retention flag into
     * Office365Metadata, with the policy converted to the plugin enum. The result is serialized to
     * JSON with the shared Gson instance and encoded as UTF-8 bytes. Any throwable is reported to
     * alerter and null is returned, so the plugin job then gets null source metadata.
     */
    private byte[] createMetadata(CreateSavepointMetadataRequest vmMetadataRequest) {
        try {
            Office365Metadata metadata = new Office365Metadata();
            metadata.setJobName(vmMetadataRequest.getJobName());
            metadata.setJobUuid(vmMetadataRequest.getJobUuid());
            metadata.setExpired(vmMetadataRequest.getExpired());
            metadata.setProtectedPolicy(DtoHelperService.convertTo(PluginConstants.SAVEPOINT_PROTECTED_POLICY.class,
                    vmMetadataRequest.getProtectedPolicy()));
            metadata.setUseJobRetention(vmMetadataRequest.getUseJobRetention());
            String metadataJson = SerializationUtils.getSharedGsonInstance().toJson(metadata);
            return metadataJson.getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Reads the differential-mode state directly, without the default that
     * getDifferentialModeResponse supplies, so that state must exist when a differential error is
     * reported. If its do-not-retry flag is set, an info message is logged and the response is
     * marked as not retryable; otherwise the response is left as is.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response){
        GetDifferentialModeResponse differentialModeResponse =
                context.getActionState(GetDifferentialModeResponse.class);
        if(differentialModeResponse.isDoNotRetryAfterRun()){
            alerter.l7info("hyperv.services.jobrunner.jo.action.data.copy.rct.fail");
            response.setRetry(false);
        }
    }
}
