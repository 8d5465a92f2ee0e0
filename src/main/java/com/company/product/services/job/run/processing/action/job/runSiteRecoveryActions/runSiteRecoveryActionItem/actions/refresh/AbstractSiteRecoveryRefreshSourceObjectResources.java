/*
 * Refreshes, through the hypervisor discovery service, the source VM and the target VM of the site
 * recovery object that each subclass picks from the request. Objects whose source vid is not a VM
 * are skipped, and a vid that is invalid or not a VM resolves to no VM and is not refreshed. A
 * refresh that throws is classified by the discovery service and turned into an authorization,
 * connection or generic error event, which is raised as an alarm. It is then mapped to a failure
 * response whose retry flag is true only for connection problems. Both refreshes share one stop
 * listener that follows the job run context.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.refresh;

import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError132;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError134;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError3;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses supply only getSourceObject; the refresh, error investigation and response mapping
 * are shared.
 */
public abstract class AbstractSiteRecoveryRefreshSourceObjectResources extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            Job job = request.getJobRunContext().getJob();
            SourceObject sourceObject = getSourceObject(request);
            // Only the source vid decides whether the object is handled at all; the target vid is
            // checked separately in resolveVm.
            if (!InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            VirtualMachine sourceVm = resolveVm(sourceObject.getSourceVid());
            VirtualMachine targetVm = resolveVm(sourceObject.getTargetVid());
            // With neither VM resolved the method refreshes nothing and still reports success.
            if (sourceVm != null || targetVm != null) {
                final StopListener stopListener = createStopListener(request.getJobRunContext());
                // Source is refreshed before target, and a failed source refresh returns at once,
                // so in that case the target is left unrefreshed.
                if (sourceVm != null) {
                    try {
                        hypervisorDiscoveryService.refresh(sourceVm, stopListener);
                    } catch (Exception e) {
                        return handleException(job, sourceVm, e, request.getActionRunContext().getActivity());
                    }
                }
                if (targetVm != null) {
                    try {
                        hypervisorDiscoveryService.refresh(targetVm, stopListener);
                    } catch (Exception e) {
                        return handleException(job, targetVm, e, request.getActionRunContext().getActivity());
                    }
                }
            }

            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            // Errors outside the per-VM refresh calls, such as a null source object, end up here
            // and are reported as non-retryable.
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * The returned listener's isStopped reads the job run context each time it is called, not a
     * value captured at creation.
     */
    private DefaultStopListener createStopListener(JobRunContext jobRunContext) {
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return jobRunContext.isStopped();
            }
        };
    }

    protected abstract SourceObject getSourceObject(RunSiteRecoveryActionItemRequest request);

    /**
     * Returns null when the vid fails validation or names a non-VM inventory type, so callers must
     * null-check the result.
     */
    protected VirtualMachine resolveVm(String vmVid) {
        VirtualMachine vm = null;
        if (ValidationUtils.isValidVid(vmVid) && InventoryTypeService.isVm(vmVid)) {
            vm = InventoryUtils.get(gr, vmVid);
        }
        return vm;
    }

    /**
     * Alerts the raw exception first, then lets investigateVmRefreshException raise any event and
     * decide the retry flag carried by the failure response.
     */
    protected RunSiteRecoveryActionItemResponse handleException(Job job,
                                                                VirtualMachine vm,
                                                                Exception e,
                                                                EventConstants.ACTIVITY activity) {
        alerter.error(e);
        boolean canRetry = investigateVmRefreshException(job, vm, e, activity);
        return RunSiteRecoveryActionItemResponse.failed(e).setCanRetry(canRetry);
    }

    private boolean investigateVmRefreshException(Job job,
                                                  VirtualMachine vm,
                                                  Exception e,
                                                  EventConstants.ACTIVITY activity) {

        boolean canRetry = false;
        // The root cause, not the wrapping exception, is what the discovery service classifies.
        Throwable cause = Utils.getRootCause(e);
        DescribeExceptionResponse response = hypervisorDiscoveryService.describeException(vm, cause);
        // A one-element array lets the lambdas passed to gr.write set the event, which a plain
        // local could not, since captured locals must be effectively final.
        BasicEvent event[] = new BasicEvent[]{null};
        try {
            switch (response.getType()) {
                case AUTHORIZATION:
                    canRetry = false;
                    // For authorization and connection errors an event is built only when the VM
                    // carries a discovery item; otherwise no alarm is raised, though the retry
                    // flag is still set.
                    if (vm instanceof DiscoveryItemAware) {
                        gr.write(() -> {
                            // The event is built from the reattached VM inside the write block,
                            // not from the instance passed in.
                            VirtualMachine localVm = gr.reattach(vm);
                            DiscoveryItem di = ((DiscoveryItemAware) localVm).getDiscoveryItem();
                            event[0] = new EventError134(job, localVm, di,
                                                         eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(localVm)));
                        });
                    }
                    break;
                case CONNECTION:
                    canRetry = true; // can retry on connection issues
                    if (vm instanceof DiscoveryItemAware) {
                        gr.write(() -> {
                            VirtualMachine localVm = gr.reattach(vm);
                            DiscoveryItem di = ((DiscoveryItemAware) localVm).getDiscoveryItem();
                            event[0] = new EventError132(job, localVm, di,
                                                         eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(localVm)));
                        });
                    }
                    break;
                case GENERIC:
                    canRetry = false;
                    // Generic errors use the VM as given, without gr.write, and add the discovery
                    // service's description text.
                    event[0] = new EventError3(job, vm,
                                               eventRenderingService.describe(activity, job.getHvType()), response.getDescription());
                    break;
                // Any other type raises no event and leaves canRetry false.
                default:
                    break;
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        // Alarms only when one of the branches managed to build an event.
        if (event[0] != null) {
            alerter.alarmError(EventConstants.SOURCE.JOB, event[0]);
        }
        return canRetry;
    }

}
