/*
 * Base class for VM recovery services. It holds the shared injected collaborators and resolves the
 * recovered VM after a data copy run. analyzeTargetObject asks the subclass hook whether the last
 * plugin job state means recovery finished. If so, and the run was not stopped, it stores the
 * object's source VID as its target VID inside a write block and looks up the VM at that VID.
 * describe and alarm help subclasses build recovery event descriptors and raise error alarms for
 * job execution.
 */
package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractRecoveryVmService {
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
    protected DataCopyProcessingService dataCopyProcessingService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected SavepointService savepointService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;

    /**
     * Returns null when there is no last plugin job state, when the subclass says recovery has not
     * finished, or when the run was stopped.
     */
    public VirtualMachine analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, SourceObject sourceObject, SourceObjectInfo sourceInfo, boolean wasStopped) throws JobRunnerException {
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        if (lastJobState != null && isVmRecoveryFinishedJobStateInfo(lastJobState) && !wasStopped) {
            try {
                // The object is reattached here to read its source VID. The write callback
                // reattaches its own copy before changing and saving it, and uses
                // finalSourceObject because a lambda needs an effectively final variable.
                sourceObject = gr.reattach(sourceObject);
                SourceObject finalSourceObject = sourceObject;
                // The target VID is set to the object's own source VID, so the lookup below
                // resolves the item at that VID.
                String targetVid = sourceObject.getSourceVid();
                gr.write(() -> {
                    SourceObject so = gr.reattach(finalSourceObject);
                    so.setTargetVid(targetVid);
                    so.applyEditChanges();
                    gr.save(so);
                });
                // The cast expects the inventory item to be a VirtualMachine. Any throwable,
                // including a failed cast or write, is wrapped in JobRunnerException.
                return (VirtualMachine) InventoryUtils.getExisting(gr, targetVid);
            } catch (Throwable t) {
                throw new JobRunnerException(t);
            }
        }
        return null;
    }

    /**
     * Decides from the last plugin job state whether VM recovery is complete. Only a true result
     * lets analyzeTargetObject update the object and return a VM.
     */
    protected abstract boolean isVmRecoveryFinishedJobStateInfo(JobStateInfo lastJobState);

    protected JobTypeDescriptor describe(CommonConstants.HvType hvType) {
        return eventRenderingService.describe(EventConstants.ACTIVITY.RECOVER_VM, hvType);
    }

    /**
     * Raised as an error alarm with the job execution source. The event type must be both a
     * BasicEvent and JobAware.
     */
    protected <T extends BasicEvent & JobAware> void alarm(T event) {
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
    }
}
