/*
 * Powers off the source VM behind a replica during failover or failback and records the power
 * state it had. run validates the job type, reattaches the source object, and skips a failback to
 * a new location or a job whose options do not ask for source VMs to be powered off. It then maps
 * the job object's VID back to the replication source VID through JobService, with a separate
 * lookup for real-time failover, and skips when nothing maps or the VID is not a VM. The earlier
 * power state goes into the run context before the power-off request; failures are alarmed or
 * logged, and the result is then skipped.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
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

@Component(PowerOffSourceVm.BEAN_NAME)
@Scope("prototype")
public class PowerOffSourceVm extends AbstractJobObjectAction implements SupportsMainJoRun {
    public static final String BEAN_NAME = "PowerOffSourceVm";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private JobService jobService;

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE =
            CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER, Job.TYPE.REPLICA_FAILBACK, Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        VirtualMachine vm = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            // Checked before the power-off option, so a failback to a new location skips no matter
            // what that option says.
            if (job.getType() == Job.TYPE.REPLICA_FAILBACK &&
                    job.getJobOptions().getTargetLocationType() == JobOptions.TARGET_LOCATION_TYPE.NEW_LOCATION) {
                return RunJobObjectActionResponse.skipped();
            }
            // The action goes on only when the job options ask for source VMs to be powered off.
            if (!job.getJobOptions().getPowerSourceVmsOff()) {
                return RunJobObjectActionResponse.skipped();
            }
            String sourceVid = null;
            // The job object's own source VID is passed as the target-side VID:
            // REAL_TIME_REPLICA_FAILOVER uses the realtime mapping, while REPLICA_FAILOVER and
            // REPLICA_FAILBACK use the ordinary replication mapping.
            if (job.getType() == Job.TYPE.REAL_TIME_REPLICA_FAILOVER) {
                sourceVid = jobService.getRealtimeReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());
            } else {
                sourceVid = jobService.getReplicationSourceVidFromTargetVid(sourceObject.getSourceVid());
            }
            // A missing mapping, or a VID that InventoryTypeService does not class as a VM, ends
            // the action as skipped with no alarm.
            if (sourceVid == null || !InventoryTypeService.isVm(sourceVid)) {
                return RunJobObjectActionResponse.skipped();
            }
            vm = InventoryUtils.getExisting(gr, sourceVid);

            // Captured before the power-off request, so the context holds the state the VM had
            // beforehand.
            jobObjectRunContext.setSourceVmPowerState(vm.getPowerState());

            powerOffVm(vm);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {

            // The alarm uses the common.power_off label with the VM name; failures before the VM
            // is loaded, such as a job type check that throws, are only logged.
            if (vm != null) {
                alerter.alarmError(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new EventError105(Lang.get("common.power_off"),
                        vm.getName(),
                        Utils.getDescription(t)));
            } else {
                alerter.error(t);
            }
        }

        return RunJobObjectActionResponse.skipped();
    }

    private void powerOffVm(VirtualMachine vm) throws HypervisorDiscoveryServiceException
    {
        // false in the request asks for the VM to be powered off.
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false));
    }
}
