/*
 * Base for per-object job actions. It holds injected services for data access, alerting, event
 * rendering and jobs, plus the activity type and stop listener that the creating strategy sets.
 * Subclasses use its helpers to render event descriptors, raise error or warning alarms, check
 * whether processing was stopped, and read storage-snapshot info from the parent job context.
 * Further helpers reject unsupported sources or jobs by throwing JobRunnerException with a
 * localized message.
 */
package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractJobObjectAction implements JobObjectAction {

    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    protected IntegrationLocatorService integrationLocatorService;
    @Autowired
    protected EventRenderingService eventRenderingService;
    @Autowired
    protected JobService jobService;

    /**
     * Set through setStopListener. isStopped and the plugin stop listener both read it, so it must
     * be set before either is queried.
     */
    private StopListener stopListener;
    /**
     * Assigned by the strategy's create right after the bean lookup. describe passes it to the
     * rendering service.
     */
    protected EventConstants.ACTIVITY activity;

    @Override
    public void setActivityType(EventConstants.ACTIVITY activity) {
        this.activity = activity;
    }

    public EventConstants.ACTIVITY getActivityType() {
        return activity;
    }

    @Override
    public void post(final JobObjectRunContext context, final CommonConstants.JOB_MESSAGE message) {
        // By default only logs the message and the concrete class name, prefixed with the
        // context's source info. Subclasses override this to react to messages.
        alerter.l7info(Options.prefixedBy(context.getSrcInfo()),
                "services.jobrunner.jo.action.message.received", message, getClass().getSimpleName());
    }

    /**
     * Ignores configuration by default.
     */
    @Override
    public void configure(final Object configuration) {
    }

    public JobTypeDescriptor describe(final Job job) {
        // Same as the two-argument form with a null source vid.
        return describe(job, null);
    }

    public JobTypeDescriptor describe(final Job job, final String sourceVid) {
        // The descriptor depends on this action's activity and the job's hypervisor type. If
        // setActivityType was never called, a null activity is passed.
        return eventRenderingService.describe(activity, job.getHvType(), sourceVid);
    }

    public <T extends BasicEvent & JobAware> void alarm(final T event) {
        // Raises an error-level alarm under the JOB_EXECUTION source. notification below does the
        // same at warning level. The event must be both a BasicEvent and JobAware.
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    public <T extends BasicEvent & JobAware> void notification(final T event) {
        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Checks if an execution of job object was stopped.
     *
     * @return what the stop listener reports
     */
    public boolean isStopped() {
        // Throws NullPointerException if setStopListener has not been called.
        return stopListener.isStopped();
    }

    @Override
    public void stop() {
    }

    @Override
    public void setStopListener(final StopListener stopListener) {
        this.stopListener = stopListener;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public JobStopListener getPluginStopListener() {
        // The returned JobStopListener calls isStopped on this action. It therefore reports the
        // stop listener that is set when it is queried, not the one set when it was created.
        final AbstractJobObjectAction that = this;
        return that::isStopped;
    }

    /**
     * Returns null when the parent context holds no BackupFromStorageSnapshotInfo, when its VM map
     * is null, or when the map has no entry for this object's source vid.
     */
    protected StorageSnapshotVmInfo getStorageSnapshotVmInfo(final JobObjectRunContext jobObjectRunContext) {
        final JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

        BackupFromStorageSnapshotInfo storageSnapshotInfo =
                jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);

        if (storageSnapshotInfo == null || storageSnapshotInfo.getVms() == null) {
            return null;
        }
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();

        String sourceVid = sourceObject.getSourceVid();
        // The per-VM map is keyed by the source object's vid.
        StorageSnapshotVmInfo storageSnapshotVmInfo = storageSnapshotInfo.getVms().get(sourceVid);

        return storageSnapshotVmInfo;
    }

    protected boolean isUsedStorageSnapshot(final JobObjectRunContext jobObjectRunContext) {
        // True only when a per-VM snapshot entry exists for this source.
        return getStorageSnapshotVmInfo(jobObjectRunContext) != null;
    }

    protected boolean isSkipForDirectConnect(final VirtualMachine vm) throws Exception {
        // Inside the closure given to gr.readAndReturn, vm is reattached through gr. The result
        // tells whether its discovery item has a proxy transporter. A VM that is not
        // DiscoveryItemAware gives false.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() throws Exception {
                Boolean skip = false;
                VirtualMachine localVm = gr.reattach(vm);

                if (localVm instanceof DiscoveryItemAware) {
                    skip = ((DiscoveryItemAware) localVm).getDiscoveryItem().hasProxyTransporter();
                }
                // The Boolean goes out through the closure's generic return type and is unboxed
                // into the method's boolean result.
                return (T) skip;
            }
        });
    }

    protected boolean skipForVmTemplate(Identifiable identifiable) {
        // Resolves the object by its vid and reads the template flag from a VirtualMachine or a
        // BackupObject.
        Identifiable object = InventoryUtils.get(gr, InventoryTypeService.toVid(identifiable));
        if (object instanceof VirtualMachine) {
            return ((VirtualMachine) object).isVmTemplate();
        } else if (object instanceof BackupObject) {
            return ((BackupObject) object).isVmTemplate();
        }

        // Any other result, including null (instanceof is false for null), ends up here.
        throw new FeatureNotSupportedException("Unsupported source");
    }

    protected void assertSupportedSourceType(final SourceObject sourceObject, final Set<HasTypeId> supportedJobObjectTypes) throws JobRunnerException {
        // The type is derived from the source vid.
        final TypeInfo sourceTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceObject.getSourceVid());

        // Plain set membership, so an empty set rejects every source.
        if (!supportedJobObjectTypes.contains(sourceTypeInfo.getType())) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.source.not.supported"));
        }
    }

    protected void assertSupportedSourceTypeClass(final SourceObject sourceObject, final InventoryTypeProvider.TYPE_CLASS... typeClasses) throws JobRunnerException {

        // Passes as soon as the source vid matches any given type class. With no type classes
        // given, the loop is skipped and the method throws.
        for (InventoryTypeProvider.TYPE_CLASS typeClass : typeClasses) {
            if (InventoryTypeService.isTypeClass(sourceObject.getSourceVid(), typeClass)) {
                return;
            }
        }

        throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.source.not.supported"));
    }

    protected void assertSupportedJob(final Job job, final Set<Job.TYPE> supportedJobType) throws JobRunnerException {
        // Rejects a job whose type is not in the given set. An empty set rejects every job.
        if (!supportedJobType.contains(job.getType())) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    protected void assertIsVm(final String vid) throws JobRunnerException {
        // Throws unless InventoryTypeService reports the vid as a VM.
        if (!InventoryTypeService.isVm(vid)) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.not.vm"));
        }
    }

    protected void assertSupportedRecoveryTapeBackupToVmJob(final Job job) throws JobRunnerException {
        // Only tape-recovery jobs that do not target a VM fail. Jobs that are not tape recovery
        // pass.
        if (job.isRecoveryTapeBackup() && !job.isRecoveryTapeBackupToVm()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }
}
