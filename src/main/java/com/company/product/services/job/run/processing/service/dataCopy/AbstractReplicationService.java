/*
 * Base class for replication services. It declares the target-analysis hooks that subclasses
 * implement. Shared helpers decide network acceleration and encryption from the job options and
 * the source and target transporters, raise error alarms or warnings, and record the last backup
 * savepoint on a job object. Both decisions compare transporter ids; when the two are the same, a
 * warning is raised. After that warning acceleration falls back to NONE, while encryption stays
 * on.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.CompressionCantBeUsedAlarm;
import com.company.product.services.job.run.processing.action.jobObject.events.EncryptionCantBeUsedAlarm;
import com.company.product.services.savepoint.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractReplicationService {
    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected RunAsService runAsService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected DataCopyProcessingService dataCopyProcessingService;

    @Autowired
    protected BrandingResolver brandingResolver;

    /**
     * Subclasses implement the analysis of the replica after a data copy run, given the execution
     * start time and whether the run was stopped.
     */
    protected abstract String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse,
                                                    DateTime executionStartTime, SourceObject sourceObject, SourceObjectInfo sourceInfo, boolean wasStopped) throws JobRunnerException;

    /**
     * The default returns null for every input; subclasses may override it.
     */
    protected String[] analyzeRealtimeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, boolean wasFailed) throws JobRunnerException {
        return null;
    }

    /**
     * Subclasses copy target details from the source object onto the last plugin job.
     */
    protected abstract void applyTargetToLastPluginJob(Job lastPluginJob, SourceObject sourceObject);

    /**
     * If the job option is NONE, the result is NONE with no alarm. Otherwise the option is
     * converted to the JobConstants enum only when a target node exists and its id differs from
     * the source node's. For example, a null target or equal ids give NONE, plus a
     * CompressionCantBeUsedAlarm warning unless skipAlarm is set.
     */
    protected JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode(TransporterHost sourceNode, TransporterHost targetNode, com.company.product.services.job.management.core.model.Job job, Identifiable sourceObject, boolean skipAlarm) {
        JobOptions.NETWORK_ACCELERATION_MODE networkAccelerationMode = job.getJobOptions().getNetworkAccelerationMode();
        if (JobOptions.NETWORK_ACCELERATION_MODE.NONE.equals(networkAccelerationMode)) {
            return JobConstants.NETWORK_ACCELERATION_MODE.NONE;
        }

        // sourceNode is only read when targetNode is non-null, so sourceNode must be non-null
        // whenever a target is given.
        boolean useCompression = targetNode != null && !targetNode.getId().equals(sourceNode.getId());
        if (!useCompression && !skipAlarm) {
            notification (new CompressionCantBeUsedAlarm(job, sourceObject, describe(job.getHvType())));
        }

        // Acceleration is only applied when data goes between two different transporters
        return useCompression
                ? DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, networkAccelerationMode)
                : JobConstants.NETWORK_ACCELERATION_MODE.NONE;
    }

    /**
     * Returns false only when the job's encryption mode is NONE; every other path returns true.
     */
    protected boolean isUseEncryptionMode(TransporterHost sourceNode, TransporterHost targetNode, com.company.product.services.job.management.core.model.Job job, Identifiable sourceItem) {
        // Encryption stays enabled when the job asks for it; only a warning is raised
        // when source and target transporters are the same.

        if (JobOptions.ENCRYPTION_MODE.NONE.equals(job.getJobOptions().getEncryptionMode())) {
            return false;
        }

        // A null target or differing ids return true without a warning.
        if (targetNode == null || !targetNode.getId().equals(sourceNode.getId())) {
            return true;
        } else {
            // Unlike the acceleration warning, this descriptor includes the source item's VID.
            notification(new EncryptionCantBeUsedAlarm(job, sourceItem, describe(job, InventoryTypeService.toVid(sourceItem))));
            return true;
        }
    }

    /**
     * Builds a replication descriptor from the hypervisor type only.
     */
    protected JobTypeDescriptor describe(CommonConstants.HvType hvType) {
        return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, hvType);
    }

    /**
     * Builds a replication descriptor from the job's hypervisor type and the given source VID.
     */
    public JobTypeDescriptor describe(com.company.product.services.job.management.core.model.Job job,
                                      String sourceVid) {
        return eventRenderingService.describe(EventConstants.ACTIVITY.REPLICATION, job.getHvType(), sourceVid);
    }

    /**
     * Raises an error-level alarm, while notification below raises a warning-level alarm for the
     * same source.
     */
    public <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    public <T extends BasicEvent & JobAware> void notification(T event) {
        alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Inside a write callback, looks up the inventory item at the object's source VID. Only when
     * it is a BackupObject is its last savepoint VID stored on the reattached job object and
     * saved; for other item types nothing is written. Exceptions from the write reach the caller.
     */
    public void updateLastBackupReplicationSavepoint(SourceObject so) throws Exception {
        gr.write(() -> {
            Identifiable sourceItem = InventoryUtils.getExisting(gr, so.getSourceVid());
            if (sourceItem instanceof BackupObject) {
                Savepoint sp = ((BackupObject) sourceItem).getLastSavepoint();
                JobObject jobObject = gr.reattach(so);
                jobObject.setLastBackupReplicationSavepointVid(InventoryTypeService.toVid(sp));
                gr.save(jobObject);
            }
        });
    }
}
