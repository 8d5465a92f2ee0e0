/*
 * Powers on the target VM of a replica failover or failback job object. run checks the job type,
 * reattaches the source object through gr, and skips when no target VID is set. If the job is
 * stopping it returns stopped; otherwise it loads the VM from inventory and asks the hypervisor
 * discovery service to power it on. Any failure is reported through the alerter, as an alarm
 * naming the VM when it was already loaded and as a plain error otherwise, and the response is
 * then skipped rather than failed.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ManageTargetVmPowerState.BEAN_NAME)
@Scope("prototype")
public class ManageTargetVmPowerState extends AbstractJobObjectAction implements SupportsMainJoRun {
    public static final String BEAN_NAME = "ManageTargetVmPowerState";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Passed to assertSupportedJob at the start of run; a throw from that check lands in the catch
     * while vm is still null, so it takes the plain alerter.error branch.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
            CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER, Job.TYPE.REPLICA_FAILBACK, Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Declared outside the try so the catch can tell how far run got: the VM name exists for
        // the alarm only once getExisting has returned.
        VirtualMachine vm = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            // A job object without a target VID has no VM to act on, so it is skipped before any
            // inventory lookup or stop check.
            if (sourceObject.getTargetVid() == null) {
                return RunJobObjectActionResponse.skipped();
            }
            if (isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }

            vm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());

            changeTargetVmPowerState(job, vm);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {

            // For example, a failing power-on call raises EventError105 with the common.power_on
            // label, the VM name and the error description, while a failure before the lookup is
            // only logged.
            if (vm != null) {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(Lang.get("common.power_on"),
                                vm.getName(),
                                Utils.getDescription(t)));
            } else {
                alerter.error(t);
            }
        }

        // Reached only after a caught failure.
        return RunJobObjectActionResponse.skipped();
    }

    private void changeTargetVmPowerState(Job job, VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        // Fixed at true: this action only ever requests power on.
        Boolean powerVmsOn = true;
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, powerVmsOn));
    }
}
