/*
 * Re-IPs the replica VM during a replica failover or failback, but only when re-IP is enabled for
 * the job and source object. A fresh isolated network is created on the target host, and the VM's
 * network cards are moved onto it. The VM is then powered on and the code waits for its
 * integration tools, and the job's re-IP rules are applied to each static guest network
 * configuration. A finally block powers the VM off, restores the original card connections and
 * destroys the network. Failures after setup become an alarm plus a skipped result, while earlier
 * failures fail the job object without retry.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.events.EventError111;
import com.company.product.hypervisors.hyperv.job.run.action.reip.HypervVmReIpService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.hyperv.util.WaitForIntegrationToolsAvailableResponse;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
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
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean name its own instance.
 */
@Component(ReIpTargetVm.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReIpTargetVm extends AbstractJobObjectAction implements SupportsMainJoRun {
	public static final String BEAN_NAME = "HypervReIpTargetVm";

	@Autowired
	private HypervVmReIpService hypervVmReIpService;

	@Autowired
	private NetworkService networkService;

	/**
	 * Passed to assertSupportedJob before any work, so only these two job types proceed.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
			Job.TYPE.REPLICA_FAILOVER,
			Job.TYPE.REPLICA_FAILBACK
	);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		try 
		{
			JobObjectRunContext jobObjectRunContext = request.getContext();
			Job job = jobObjectRunContext.getJob();
			SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

			assertSupportedJob(job, SUPPORTED_JOB_TYPE);

			// When re-IP is disabled, the else branch returns skipped without touching the VM or
			// creating any network.
			if (hypervVmReIpService.isReipEnabled(job, sourceObject)) {
				// Without a target VM id there is no replica to reconfigure, so the step is
				// skipped with an info message.
				if (sourceObject.getTargetVid() == null) {
					alerter.l7info("hyperv.services.jobrunner.job.action.reip.skip.no.target.vm");
					return RunJobObjectActionResponse.skipped();
				}
				VirtualMachine targetVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
				// The host is kept because both creating and destroying the isolated network need
				// it.
				HypervHost targetHost = getHost(targetVm);

				HypervService hypervService = HypervUtils.createHypervService(gr, targetVm);
				Msvm_VirtualSystemManagementService vms = hypervService.getVirtualSystemManagementService();
				Msvm_ComputerSystem hypervVm = HypervUtils.createVm(targetVm, hypervService);

				// Stays null until the cards have been moved, and the finally block uses a
				// non-null value as its signal to power off, revert and destroy.
				Pair<List<ManagedReference>, Map<String, String>> tempNetworkCardConnectionMap = null;

				String isolatedNetworkUuid = null;
				try 
				{
					// create isolated network
					String annotation = Lang.get("hyperv.services.jobrunner.jo.action.create.isolated.network.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
					// Example: a 36-character UUID loses its four hyphens to leave 32 hex
					// characters, and substring(2) keeps the last 30, giving each run its own
					// random name.
					String networkName = UUID.randomUUID().toString().replaceAll("-", "").substring(2);

					CreateNetworkRequest createRequest = new CreateNetworkRequest()
							.setNetworkName(networkName)
							.setDescription(annotation)
							.setHost(targetHost);

					isolatedNetworkUuid = networkService.createNetwork(createRequest);
					// The returned pair is what revertNetworkCardConnections later uses to put the
					// cards back as they were.
					tempNetworkCardConnectionMap = hypervVmReIpService.connectToIsolatedNetwork(hypervVm, vms, hypervService, isolatedNetworkUuid);

					// power on
					int result = hypervVm.requestStateChange(2);
					if (result != 0) {
						throw new VmReipServiceException(Lang.get("hyperv.services.jobrunner.job.action.reip.failed.cannot.power.on"));
					}

					// waiting for os load
					WaitForIntegrationToolsAvailableResponse waitForOsLoadResponse = HypervUtils.waitForIntegrationToolsAvailable(request.getJobObjectRunListener().getProgressListener(), hypervVm);

					// A user stop returns stopped and a boot timeout throws. A booted guest
					// without running integration tools raises an alarm and skips. Only AVAILABLE
					// goes on to re-IP, and any other value throws into the catch below.
					switch (waitForOsLoadResponse.getResult()) 
					{
						case STOPPED:
							return RunJobObjectActionResponse.stopped();
						case OS_BOOT_TIMEOUT:
							throw new VmReipServiceException(Lang.get("hyperv.services.jobrunner.job.action.reip.failed.timeout"));
						case OS_BOOTED:
							alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError111(Lang.get("common.reip"), hypervVm.getElementName(), Lang.get("hyperv.services.jobrunner.job.action.reip.integration.not.running")));
							return RunJobObjectActionResponse.skipped();
						case AVAILABLE:
							// The finally block still runs after reip returns, so the VM is
							// powered off and its cards are reverted only after the guest settings
							// have been written.
							return reip(job, targetVm);
						default:
							throw new FeatureNotSupportedException("unsupported result " + waitForOsLoadResponse.getResult());
					}
				} catch (Throwable t) {
					alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(Lang.get("common.reip"), targetVm.getName(), Utils.getDescription(t)));
					return RunJobObjectActionResponse.skipped();
				} 
				finally 
				{
					if (tempNetworkCardConnectionMap != null) 
					{
						// Order matters: the VM is off before its cards are moved back, and the
						// network is destroyed only after no card points at it.
						HypervUtils.powerOffProperly(hypervVm);
						hypervVmReIpService.revertNetworkCardConnections(hypervVm, vms, tempNetworkCardConnectionMap);

						DestroyNetworkRequest destroyRequest = new DestroyNetworkRequest()
								.setNetworkUuid(isolatedNetworkUuid)
								.setHost(targetHost);

						// Destroy failures are only logged, because an exception thrown from
						// finally would replace the result already chosen in try or catch.
						try {
							networkService.destroyNetwork(destroyRequest);
						} catch (Throwable t) {
							alerter.error(t);
						}
					}
				}
			} 
			else 
			{
				return RunJobObjectActionResponse.skipped();
			}
		} 
		catch (Throwable t) 
		{
			alerter.error(t);
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	/**
	 * Applies rules to every static guest configuration of the target VM. With no static
	 * configuration it raises an alarm and skips. A configuration with no matching rule is only
	 * logged, and the first configuration that fails to apply throws, which stops the rest.
	 * Example: with two configurations where the first has no rule and the second applies cleanly,
	 * the result is succeeded.
	 */
	private RunJobObjectActionResponse reip(Job job, VirtualMachine targetVm) throws Exception {
		List<ReIpRule> reIpRules = hypervVmReIpService.collectReipRules(job);
		List<GuestNetworkConfiguration> targetGncs = hypervVmReIpService.collectStaticGuestNetworkConfigurations(targetVm);

		if (targetGncs.isEmpty()) {
			alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(Lang.get("common.reip"), targetVm.getName(), Lang.get("services.jobrunner.job.action.reip.no.static.ip")));
			return RunJobObjectActionResponse.skipped();
		} else {
			alerter.l7info("hyperv.services.jobrunner.job.action.reip.starting", reIpRules.size(), targetGncs.size());
		}

		for (GuestNetworkConfiguration targetGnc : targetGncs) 
		{
			// Stop is checked between configurations, so ones already applied stay applied.
			if (isStopped()) {
				return RunJobObjectActionResponse.stopped();
			}

			ReIpRule matchingReipRule = hypervVmReIpService.findBestMatchingReipRule(targetGnc, reIpRules);
			if (matchingReipRule != null) 
			{
				alerter.l7info("hyperv.services.jobrunner.job.action.reip.best.rule", targetGnc.getIpAddress(), matchingReipRule.toString());

				try {
					hypervVmReIpService.configureGuestNetworkConfiguration(targetVm, targetGnc, matchingReipRule);
				} catch (Throwable t) {
					alerter.error(t);

					String sourceIpAddress = targetGnc.getIpAddress();
					// The target address is computed here only so the error message can show both
					// the old and the new IP.
					String targetIpAddress = hypervVmReIpService.createTargetIpAddress(sourceIpAddress, matchingReipRule);

					String errorMessage = Lang.get("hyperv.services.jobrunner.job.action.reip.failed", sourceIpAddress, targetIpAddress);
					throw new VmReipServiceException(errorMessage);
				}
			} else {
				alerter.l7info("hyperv.services.jobrunner.job.action.reip.no.rule", targetGnc.getIpAddress());
			}
		}

		return RunJobObjectActionResponse.succeeded();
	}

	/**
	 * Reads the host inside a readAndReturn closure, reattaching the given VM first and then its
	 * host before the host is returned.
	 */
	private HypervHost getHost(final VirtualMachine vm) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				VirtualMachine innerVm = gr.reattach(vm);
				return gr.reattach(innerVm.getHost());
			}
		});
	}
}
