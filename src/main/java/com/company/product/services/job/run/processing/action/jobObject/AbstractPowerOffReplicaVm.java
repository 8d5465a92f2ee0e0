/*
 * Main-run action that powers off a VM when the job option to power source VMs off is set. It
 * checks the job type against a set supplied by the subclass, resolves the VM from the subclass's
 * source vid, records its current power state in the run context, and requests power-off only if
 * the context reports it as on. Any failure is logged and returned as non-retryable.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.util.logging.Alerter;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractPowerOffReplicaVm extends AbstractJobObjectAction implements SupportsMainJoRun {
    @Autowired
    protected GenericResolver gr;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    /**
     * Returns skipped when the option is off or the VM is not powered on. It returns succeeded
     * only after the power-change request completes without throwing.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();

            // A null or empty set of supported types disables the job type check.
            if(getSupportedJobTypes() != null && !getSupportedJobTypes().isEmpty()) {
                assertSupportedJob(job, getSupportedJobTypes());
            }

            boolean isPowerOffSourceVm = job.getJobOptions().getPowerSourceVmsOff();

            if (!isPowerOffSourceVm) {
                return RunJobObjectActionResponse.skipped();
            }

            VirtualMachine vm = InventoryUtils.getExisting(gr, getSourceVid(request));

            // The state is stored before any change, so the context keeps the VM's power state
            // from before this action ran.
            request.getContext().setReplicaVmPowerState(vm.getPowerState());

            if(request.getContext().isReplicaVmPowerOn()) {
                powerOffVm(vm);
                return RunJobObjectActionResponse.succeeded();
            } else {
                return RunJobObjectActionResponse.skipped();
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    private void powerOffVm(VirtualMachine vm) throws HypervisorDiscoveryServiceException {
        hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(vm, false));
    }

    protected abstract String getSourceVid(RunJobObjectActionRequest request);

    protected abstract Set<Job.TYPE> getSupportedJobTypes();
}
