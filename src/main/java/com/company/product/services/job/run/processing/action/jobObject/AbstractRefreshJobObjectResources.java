/*
 * Main-run action that refreshes hypervisor inventory for a job object's source VM and target VM.
 * Each vid becomes a VM to refresh only when a refresh is needed, judged by the VM's condition,
 * the runOnce flag for clustered VMs, a service-level skip switch, the job-level
 * RefreshJobVirtualInfrastructureState and a three-minute freshness window. A refresh failure is
 * classified through describeException into an alarm event and a retry flag. runOnce lives on the
 * instance, so from the second run on the same instance clustered VMs are always refreshed.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.DescribeExceptionResponse;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructureState;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError132;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError134;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError3;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.core.event.EventNovpn2;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRefreshJobObjectResources extends AbstractJobObjectAction implements SupportsMainJoRun {
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    // INFO keep instance fields at the minimum

    private boolean runOnce = false; // we need this variable because we don't always want to skip the vm refresh (in cases when vm is located on a cluster)

    /**
     * The source VM is refreshed before the target VM. A source failure returns immediately, so
     * the target is not refreshed in that run. Failures outside the two refresh calls, such as the
     * type assertion, are never retryable.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        JobObjectRunContext jobObjectRunContext = request.getContext();
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        // The state may be null; resolveVm then skips the already-refreshed check.
        RefreshJobVirtualInfrastructureState state = jobRunContext.getActionState(RefreshJobVirtualInfrastructureState.class);

        try {
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            Job job = jobObjectRunContext.getJob();

            if(getSupportedJobTypes() != null && !getSupportedJobTypes().isEmpty()) {
                assertSupportedJob(job, getSupportedJobTypes());
            }

            VirtualMachine sourceVm = resolveVm(getSourceVid(request), state);
            VirtualMachine targetVm = resolveVm(sourceObject.getTargetVid(), state);

            if(sourceVm != null) {
                try {
                    hypervisorDiscoveryService.refresh(sourceVm, getStopListener());
                } catch (Exception e) {
                    return handleException(job, sourceVm, e);
                }
            }

            if(targetVm != null) {
                try {
                    hypervisorDiscoveryService.refresh(targetVm, getStopListener());
                } catch (Exception e) {
                    return handleException(job, targetVm, e);
                }
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        } finally {
            // Set in finally, so even a failed run makes later runs refresh clustered VMs.
            runOnce = true; // we need this variable because we don't always want to skip the vm refresh (in cases when vm is located on cluster)
        }
    }

    /**
     * Returns null for a missing or invalid vid, a non-VM vid, a VM not in inventory, or a VM
     * whose refresh should be skipped. The checks run in order, and the first match decides. For a
     * normal, non-clustered VM not yet marked refreshed, an update 2 minutes ago gives null, while
     * an update 4 minutes ago returns the VM for refresh.
     */
    private VirtualMachine resolveVm(String vmVid, RefreshJobVirtualInfrastructureState state) {
        VirtualMachine vm = null;
        if(ValidationUtils.isValidVid(vmVid) && InventoryTypeService.isVm(vmVid)) {
            vm = InventoryUtils.get(gr, vmVid);
            if(vm != null) {
                // do not skip refresh if vm condition is not normal OR vm is located on a cluster and a run already happened

                if(vm.getCondition() != null && vm.getCondition() != Hierarchical.CONDITION.NORMAL) return vm;
                if(runOnce && vm.isClustered()) return vm;
                // The skip switch applies only after the two forcing checks above, so abnormal
                // VMs, and clustered VMs after a previous run, are still refreshed.
                if(jobService.shouldSkipInfrastructureRefresh()) return null;
                if(state != null && state.wasRefreshed(vmVid)) { // was refresh already run
                    alerter.l7info("services.jobrunner.jo.action.vm.refresh.skip2",
                            vm.getName(),
                            vm.getUpdated());
                    vm = null;
                } else {
                    // True when the VM was updated less than three minutes ago. A null update time
                    // always leads to a refresh.
                    if (vm.getUpdated() != null && vm.getUpdated().plusMinutes(3).isAfterNow()) {
                        // don't rerun vm inventory collection for 3 minutes
                        alerter.l7info("services.jobrunner.jo.action.vm.refresh.skip",
                                vm.getName(),
                                vm.getUpdated());
                        vm = null;
                    }
                }
            }
        }

        return vm;
    }

    private RunJobObjectActionResponse handleException(Job job, VirtualMachine vm, Exception e) {
        alerter.error(e);
        boolean canRetry = investigateVmRefreshException(job, vm, e, getActivityType());
        return RunJobObjectActionResponse.failed(e).setCanRetry(canRetry);
    }


    /**
     * Works on the root cause of the exception. Only CONNECTION is retryable; PROXY_CONNECTION,
     * AUTHORIZATION and any type not listed are not. The three connection-related events are built
     * only for DiscoveryItemAware VMs, inside gr.write on a reattached VM.
     */
    private boolean investigateVmRefreshException(Job job, VirtualMachine vm, Exception e, EventConstants.ACTIVITY activity) {
        boolean canRetry = false;

        Throwable cause = Utils.getRootCause(e);
        DescribeExceptionResponse response = hypervisorDiscoveryService.describeException(vm, cause);

        // A one-element array lets the lambdas below assign the event, since lambdas cannot assign
        // local variables.
        BasicEvent[] event = new BasicEvent[1];
        try {
            switch (response.getType()) {
                case PROXY_CONNECTION:
                    canRetry = false;
                    if (vm instanceof DiscoveryItemAware) {
                        gr.write(() -> {
                            VirtualMachine localVm = gr.reattach(vm);
                            DiscoveryItem di = ((DiscoveryItemAware) localVm).getDiscoveryItem();
                            // A proxy transporter vid of null gives a null transporter host in the
                            // event.
                            TransporterHost transporterHost = di.getProxyTransporterVid() == null ? null
                                    : (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());

                            event[0] = new EventNovpn2(job, vm, transporterHost,
                                    eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(vm)),
                                    new Throwable(Lang.get("notification.error119.text.reason")));
                        });
                    }
                    break;
                case CONNECTION:
                    canRetry = true;
                    if (vm instanceof DiscoveryItemAware) {
                        gr.write(() -> {
                            VirtualMachine localVm = gr.reattach(vm);
                            DiscoveryItem di = ((DiscoveryItemAware) localVm).getDiscoveryItem();

                            event[0] = new EventError132(job, localVm, di,
                                    eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(localVm)));
                        });
                    }
                    break;
                case AUTHORIZATION:
                    canRetry = false;
                    if (vm instanceof DiscoveryItemAware) {
                        gr.write(() -> {
                            VirtualMachine localVm = gr.reattach(vm);
                            DiscoveryItem di = ((DiscoveryItemAware) localVm).getDiscoveryItem();

                            event[0] = new EventError134(job, localVm, di,
                                    eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(localVm)));
                        });
                    }
                    break;
                case GENERIC:
                    canRetry = false;
                    event[0] = new EventError3(job, vm,
                            eventRenderingService.describe(activity, job.getHvType(), InventoryTypeService.toVid(vm)),
                            response.getDescription());
                    break;
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

        // An alarm is raised only if an event was actually built.
        if(event[0] != null) alerter.alarmError(EventConstants.SOURCE.JOB, event[0]);

        return canRetry;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // Fixed weight, independent of the run context.
        return 2;
    }

    protected abstract String getSourceVid(RunJobObjectActionRequest request);

    protected abstract Set<Job.TYPE> getSupportedJobTypes();
}
