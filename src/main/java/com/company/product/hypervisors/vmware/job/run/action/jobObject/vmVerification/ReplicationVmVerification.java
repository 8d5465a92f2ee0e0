/*
 * Verifies a replica VM for replication jobs. The replica is set so its network cards do not
 * connect at power-on, and then it is powered on. verifyVm then waits for its tools. The replica
 * is then reverted to its current snapshot with power-on suppressed. The revert and the session
 * close sit in a finally block, so they run whenever the VM handle was created, including after a
 * failed reconfiguration or power-on. The outer try catches failures in the inventory lookup,
 * which happens before any session exists.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import static com.company.product.services.job.run.processing.call.RunJobObjectActionResponse.failed;
import static com.company.product.services.job.run.processing.call.RunJobObjectActionResponse.succeeded;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReplicationVmVerification.BEAN_NAME)
@Scope("prototype")
public class ReplicationVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {
	public static final String BEAN_NAME = "VmwareReplicationVmVerification";

	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		final JobObjectRunContext jobObjectRunContext = request.getContext();
		JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();

		try {
			Job job = jobObjectRunContext.getJob();
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
			VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
			VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, vm);
			// Declared outside the inner try so the finally block can revert the VM and close the
			// session.
			ServiceInstance si = null;
			com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
			try {
				si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
				vmwareVm = VmwareUtils.createVm(vmInfo.getMorId(), si);
				// Runs before power-on, so the replica boots with its network cards disconnected.
				reconfigureNetworkCards(vmwareVm);

				Task powerOnTask = vmwareVm.powerOnVM_Task(null);
				powerOnTask.waitForTask();
				TaskInfo taskInfo = powerOnTask.getTaskInfo();
				// A power-on that does not end in SUCCESS throws nothing, so this is checked by
				// hand. The finally block still reverts the VM.
				if (taskInfo.getState() != TaskInfoState.SUCCESS) {
					markVerificationFailed(step);
					return failed();
				}
				verifyVm(vmwareVm, vm, step, request.getJobObjectRunListener().getProgressListener());

			} catch (Throwable t) {
				alerter.error(t);
				markVerificationFailed(step);
				return failed();

			} finally {
				// The revert runs before the close because it needs the open session.
				revertVm(vmwareVm);
				if (null != si)
					si.close();
			}
		} catch (Throwable t) {
			alerter.error(t);
			markVerificationFailed(step);
			return failed();
		}

		return succeeded();
	}

	/**
	 * A revert error is logged and not rethrown, so the session still closes and the result
	 * already chosen in the try or catch stands.
	 */
	private void revertVm(com.vmware.vim25.mo.VirtualMachine vmwareVm) {
		if (vmwareVm != null) {
			try {
				// The second argument suppresses power-on after the revert, so the replica does
				// not stay running.
				Task revertTask = vmwareVm.revertToCurrentSnapshot_Task(null, true);
				revertTask.waitForTask();
			} catch (Throwable t) {
				alerter.error(t);
			}
		}
	}

	/**
	 * Only Ethernet cards currently set to connect at power-on are changed. Each device object is
	 * edited in place and sent back as an EDIT spec. For example, with two NICs where only one
	 * starts connected, one spec is built.
	 */
	private void reconfigureNetworkCards(
		com.vmware.vim25.mo.VirtualMachine vmwareVm) throws Exception {
		List<VirtualDeviceConfigSpec> specs = new ArrayList<>();
		VirtualDevice[] devices = vmwareVm.getConfig().getHardware().getDevice();

		for (VirtualDevice device : devices) {
			if (device instanceof VirtualEthernetCard && device.getConnectable().isStartConnected()) {
				VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
				device.getConnectable().setStartConnected(false);
				nicSpec.setDevice(device);
				nicSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
				specs.add(nicSpec);
			}
		}

		// When no card needs changing, no reconfigure task is started.
		if (!specs.isEmpty()) {
			VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
			vmConfigSpec.setDeviceChange(specs.toArray(new VirtualDeviceConfigSpec[specs.size()]));
			Task task = vmwareVm.reconfigVM_Task(vmConfigSpec);
			task.waitForTask();
			// A failed task throws. The inner catch then marks the step FAILED, and the finally
			// block reverts the VM.
			if (task.getTaskInfo().getState() != TaskInfoState.SUCCESS)
				throw new Exception("NIC reconfiguration task did not succeed");
		}
	}

	@Override
	public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
		// Returns the same weight, 5, as the backup and flash-boot verification actions.
		return 5;
	}
}
