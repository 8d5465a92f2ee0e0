/*
 * Powers on a failed-over or failed-back target VM with its network cards set not to connect at
 * start, waits for guest tools, then rewrites each static guest network configuration using its
 * best-matching re-IP rule. run makes the cheap checks first, opens a vSphere service instance,
 * calls disconnectNetworkCards before power-on and hands a tools-ready VM to reip. Its finally
 * block powers the VM off, calls reconnectNetworkCards with the list disconnectNetworkCards
 * returned, and closes the session. Errors raised inside the session go to the error processor.
 * Anything that escapes becomes a failed response that cannot be retried.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.shared.vmware.event.EventError107;
import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.shared.vmware.scriptExecution.ErrorProcessor;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.job.run.action.reip.VmwareVmReIpService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.hypervisors.vmware.util.WaitForToolsResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.services.job.run.processing.service.reip.VmReipServiceException;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype-scoped Spring bean, so each lookup by BEAN_NAME gets a fresh instance.
 */
@Component(ReIpTargetVm.BEAN_NAME)
@Scope("prototype")
public class ReIpTargetVm extends AbstractJobObjectAction implements SupportsMainJoRun {

	public static final String BEAN_NAME = "VmwareReIpTargetVm";

	@Autowired private VmwareVmReIpService vmwareVmReIpService;
	/**
	 * The qualifier picks the ErrorProcessor bean named VmwareErrorProcessor. It is used only by
	 * run's inner catch.
	 */
	@Autowired @Qualifier("VmwareErrorProcessor") private ErrorProcessor errorProcessor;

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			// The source object is reattached through gr before its re-IP credential and target
			// vids are read.
			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

			// Only the job types in SUPPORTED_JOB_TYPE pass. A throw here reaches the outer catch
			// and yields a non-retryable failure.
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			// The skip checks run in this order and none of them touches vSphere, so a skipped
			// object never powers anything on.
			if (!vmwareVmReIpService.isReipEnabled(job, sourceObject)) {
				return RunJobObjectActionResponse.skipped();
			}

			if (sourceObject.getReipCredentialVid() == null) {
				alerter.l7info("vmware.services.jobrunner.job.action.reip.skip.no.credentials");
				return RunJobObjectActionResponse.skipped();
			}

			if (sourceObject.getTargetVid() == null) {
				alerter.l7info("vmware.services.jobrunner.job.action.reip.skip.no.target.vm");
				return RunJobObjectActionResponse.skipped();
			}

			// The target VM is resolved from the inventory; toVmInfo supplies the host info and
			// managed object id used to open the session below.
			VirtualMachine targetVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
			VmwareVmInfo vmInfo = VmwareUtils.toVmInfo(gr, targetVm);

			// create service instance and vm from target vm info
			ServiceInstance si = null;
			com.vmware.vim25.mo.VirtualMachine vmwareVm = null;
			List<VirtualEthernetCard> disconnectedNetworkCards = null;

			try {
				TransporterHost proxyTransporter = Objects.nonNull(vmInfo.getHostInfo()) ? vmInfo.getHostInfo().getProxyHostInfo() : null;
				si = VmwareUtils.createServiceInstance(vmInfo.getHostInfo());
				vmwareVm = VmwareUtils.createVm(vmInfo.getMorId(), si);

				// This runs before power-on, so each NIC that was set to connect at start boots
				// disconnected. The returned list is what finally later restores.
				disconnectedNetworkCards = disconnectNetworkCards(vmwareVm);

				Task powerOnTask = vmwareVm.powerOnVM_Task(null);
				powerOnTask.waitForTask();
				TaskInfo taskInfo = powerOnTask.getTaskInfo();
				// Any final state other than SUCCESS becomes a VmReipServiceException for the
				// inner catch; finally still powers off and reconnects.
				if (taskInfo.getState() != TaskInfoState.SUCCESS) {
					throw new VmReipServiceException(Lang.get("vmware.services.jobrunner.job.action.reip.failed.cannot.power.on"));
				}

				// Waits on the job's progress listener; the result selects one of the branches
				// below.
				WaitForToolsResponse waitForToolsResponse = VmwareUtils.waitForTools(request.getJobObjectRunListener().getProgressListener(), vmwareVm);

				switch (waitForToolsResponse.getResult()) {
				case STOPPED:
					// Returning here still runs finally, so a stopped job leaves the VM off with
					// its cards restored.
					return RunJobObjectActionResponse.stopped();
				case TIMEOUT:
					throw new VmReipServiceException(Lang.get("vmware.services.jobrunner.job.action.reip.failed.timeout"));
				case RUNNING:
					GuestInfo info = vmwareVm.getGuest();
					VirtualMachineToolsStatus toolsStatus = info.getToolsStatus();
					// Even with tools running, re-IP needs TOOLS_OK. Otherwise EventError107
					// reports the status and version, with an empty value shown as the common.na
					// text, and the object is skipped.
					if (!toolsStatus.equals(VirtualMachineToolsStatus.TOOLS_OK)) {
						String NA = Lang.get("common.na");
						String toolsVersionStatus = info.getToolsVersionStatus();
						alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError107(Lang.get("common.reip"), vmwareVm.getName(), CommonUtils.firstNonEmpty(toolsStatus.value(), NA),
								CommonUtils.firstNonEmpty(toolsVersionStatus, NA)));
						return RunJobObjectActionResponse.skipped();
					}

					return reip(job, sourceObject, targetVm);
				case NOT_RUNNING:
					// Guest info may be null here, so both reported values then fall back to the
					// common.na text.
					info = vmwareVm.getGuest();
					String toolsRunning = null;
					String toolsVersion = null;

					if (info != null) {
						toolsRunning = info.getToolsRunningStatus();
						toolsVersion = info.getToolsVersionStatus();
					}

					String NA = Lang.get("common.na");
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
							new EventError107(Lang.get("common.reip"), vmwareVm.getName(), toolsRunning == null ? NA : CommonUtils.firstNonEmpty(toolsRunning, NA),
									toolsVersion == null ? NA : CommonUtils.firstNonEmpty(toolsVersion, NA)
									));
					return RunJobObjectActionResponse.skipped();
				default:
					// This covers any result value not listed above; the exception is routed to
					// the error processor like the others.
					throw new FeatureNotSupportedException("unsupported result " + waitForToolsResponse.getResult());
				}
			} catch (Exception e) {
				// After the error processor returns, control leaves the try and run ends with the
				// skipped response at the bottom.
				errorProcessor.processException(e, targetVm, Lang.get("common.reip"));
			} finally {
				// This runs only when disconnectNetworkCards returned, including an empty list. If
				// it threw, the VM was never powered on by this code. Power-off comes before
				// reconnecting, so the VM is left off with its cards set to connect at next start.
				if (vmwareVm != null && disconnectedNetworkCards != null) {
					VmwareUtils.powerOffProperly(vmwareVm);
					reconnectNetworkCards(vmwareVm, disconnectedNetworkCards);
				}

				// The session is closed last because the power-off and reconfigure calls above
				// still use it.
				if (si != null) {
					si.close();
				}
			}
		} catch (Throwable t) {
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}

		// Reached only after the inner catch has handled an error.
		return RunJobObjectActionResponse.skipped();
	}

	/**
	 * Applies re-IP rules to each static guest network configuration of the target VM, using the
	 * source object's re-IP credential to run the change in the guest. Configurations with no
	 * matching rule are logged and left alone. The first guest error aborts the loop, and
	 * configurations already changed stay changed. Example: with two static configurations where
	 * only the first matches a rule, the first is rewritten, the second logs no.rule, and the
	 * result is still succeeded.
	 */
	private RunJobObjectActionResponse reip(Job job, SourceObject sourceObject, VirtualMachine targetVm) throws Exception {
		List<ReIpRule> reIpRules = vmwareVmReIpService.collectReipRules(job);
		Credential credential = (Credential) InventoryUtils.getExisting(gr, sourceObject.getReipCredentialVid());
		List<GuestNetworkConfiguration> targetGncs = vmwareVmReIpService.collectStaticGuestNetworkConfigurations(targetVm);
		// A VM with no static configuration raises EventError105 and is skipped rather than
		// failed.
		if (targetGncs.isEmpty()) {
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
					new EventError105(Lang.get("common.reip"), targetVm.getName(), Lang.get("services.jobrunner.job.action.reip.no.static.ip")));
			return RunJobObjectActionResponse.skipped();
		}

		alerter.l7info("vmware.services.jobrunner.job.action.reip.starting", reIpRules.size(), targetGncs.size());
		for (GuestNetworkConfiguration targetGnc : targetGncs) {
			// A stop is checked before each configuration, so it takes effect only between guest
			// changes.
			if (isStopped()) {
				return RunJobObjectActionResponse.stopped();
			}

			ReIpRule matchingReipRule = vmwareVmReIpService.findBestMatchingReipRule(targetGnc, reIpRules);
			if (matchingReipRule != null) {
				alerter.l7info("vmware.services.jobrunner.job.action.reip.best.rule", targetGnc.getIpAddress(), matchingReipRule.toString());
				GuestProgramExecutionResponse response = vmwareVmReIpService.configureGuestNetworkConfiguration(targetVm, credential, targetGnc, matchingReipRule);
				// A non-null result is a message key, formatted with the current IP and the IP the
				// rule would produce.
				String errorMessage = VmwareUtils.detectReipError(response);

				if (errorMessage != null) {
					String sourceIpAddress = targetGnc.getIpAddress();
					String targetIpAddress = vmwareVmReIpService.createTargetIpAddress(sourceIpAddress, matchingReipRule);
					throw new VmReipServiceException(Lang.get(errorMessage, sourceIpAddress, targetIpAddress));
				}
			} else {
				alerter.l7info("vmware.services.jobrunner.job.action.reip.no.rule", targetGnc.getIpAddress());
			}
		}

		return RunJobObjectActionResponse.succeeded();
	}

	/**
	 * The failover and failback job types this action accepts.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER, Job.TYPE.REPLICA_FAILBACK, Job.TYPE.REAL_TIME_REPLICA_FAILOVER);

	/**
	 * Builds one EDIT spec per Ethernet card whose connectable is set to start connected, and
	 * clears that flag on the device object itself. All the edits go in a single reconfigure task.
	 * Cards already set not to start connected are left out, so reconnectNetworkCards will not
	 * turn them on. Example: three NICs, two of them start-connected, give one task with two specs
	 * and a two-element list. With none, no task runs and the list is empty.
	 */
	private List<VirtualEthernetCard> disconnectNetworkCards(com.vmware.vim25.mo.VirtualMachine vmwareVm) throws Exception {
		VirtualDeviceConfigSpec nicSpec;
		List<VirtualDeviceConfigSpec> specs = new ArrayList<>();
		VirtualDevice[] devices = vmwareVm.getConfig().getHardware().getDevice();

		List<VirtualEthernetCard> disconnectedNetworkCards = new ArrayList<>();

		for (VirtualDevice device : devices) {

			if (device instanceof VirtualEthernetCard) {
				if (device.getConnectable().isStartConnected()) {

					nicSpec = new VirtualDeviceConfigSpec();
					device.getConnectable().setStartConnected(false);
					nicSpec.setDevice(device);
					nicSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
					specs.add(nicSpec);

					disconnectedNetworkCards.add((VirtualEthernetCard) device);

				}

			}
		}

		if (!specs.isEmpty()) {
			VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
			vmConfigSpec.setDeviceChange(specs.toArray(new VirtualDeviceConfigSpec[specs.size()]));

			Task task = vmwareVm.reconfigVM_Task(vmConfigSpec);
			task.waitForTask();
			TaskInfo taskInfo = task.getTaskInfo();
			// Throwing here means the list is never returned, so run's finally skips power-off and
			// reconnect.
			if (taskInfo.getState() != TaskInfoState.SUCCESS) {
				throw new VmReipServiceException("Network cards reconfigure task ended in state " + taskInfo.getState());
			}
		}

		return disconnectedNetworkCards;
	}

	/**
	 * Sets start-connected back to true on the same card objects collected by
	 * disconnectNetworkCards and submits them as one EDIT reconfigure task.
	 */
	private void reconnectNetworkCards(com.vmware.vim25.mo.VirtualMachine vmwareVm, List<VirtualEthernetCard> disconnectedNetworkCards) throws Exception {

		if (disconnectedNetworkCards == null || disconnectedNetworkCards.isEmpty()) {
			return;
		}

		List<VirtualDeviceConfigSpec> specs = new ArrayList<>();

		for (VirtualEthernetCard disconnectedNetworkCard : disconnectedNetworkCards) {
			VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
			disconnectedNetworkCard.getConnectable().setStartConnected(true);
			nicSpec.setDevice(disconnectedNetworkCard);
			nicSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
			specs.add(nicSpec);
		}

		VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
		vmConfigSpec.setDeviceChange(specs.toArray(new VirtualDeviceConfigSpec[specs.size()]));

		Task task = vmwareVm.reconfigVM_Task(vmConfigSpec);
		task.waitForTask();
	}

}
