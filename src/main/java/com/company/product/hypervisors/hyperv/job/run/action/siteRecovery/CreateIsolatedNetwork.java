/*
 * Creates, for each host that a site recovery action needs, a Hyper-V network with a random name,
 * unless the job run's test cleanup info already records one for that host. Any network it creates
 * is recorded in that cleanup info, and the network is then passed to the inherited
 * analyzeAndWriteResult inside a gr.write call. The Hyper-V VirtualMachine override gives the host
 * set builder the original host vid of a replica VM. It returns null for any other VirtualMachine
 * implementation.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractCreateIsolatedNetwork;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryHypervCreateIsolatedNetwork")
@Scope("prototype")
public class CreateIsolatedNetwork extends AbstractCreateIsolatedNetwork {

	@Autowired
	private NetworkService networkService;

	@Override
	public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request)
			throws Exception {
		try {
			SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
			Set<String> hostVidSet = createHostSet(action);
			// With no hosts to serve there is nothing to create, so the action reports success
			// right away, without storing the set or doing any network work.
			if (hostVidSet.isEmpty()) {
				return RunSiteRecoveryActionResponse.succeeded();
			}
			// The set is kept in the inherited field so that other inherited steps can use it
			// after run.
			this.hostVidSet = hostVidSet;
			String annotation = Lang.get(
					"hyperv.services.jobrunner.jo.action.create.isolated.network.annotation",
					BrandingResolver.getApplicationName(),
					RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
			for (String hostVid : hostVidSet) {
				try {
					// The cleanup info acts as a per-host cache. If a network was already recorded
					// for this host, for example on an earlier pass in the same job run, it is
					// reused rather than created a second time.
					String networkUuid = request.getJobRunContext().getSiteRecoveryTestCleanupInfo().getIsolatedNetwork(hostVid);
					if (networkUuid == null) {
						String networkName =
								UUID.randomUUID().toString().replaceAll("-", "").substring(2);
						CreateNetworkRequest createRequest = new CreateNetworkRequest()
								.setNetworkName(networkName)
								.setDescription(annotation)
								.setHost((HypervHost) InventoryUtils.get(gr, hostVid));
						networkUuid = networkService.createNetwork(createRequest);
						// The network is recorded before the result is written, so cleanup still
						// knows about it if writing the result fails.
						request.getJobRunContext().getSiteRecoveryTestCleanupInfo().accountIsolatedNetwork(hostVid,
								networkUuid);
					}
					final String finalNetworkUuid = networkUuid;
					gr.write(() -> analyzeAndWriteResult(action, finalNetworkUuid, hostVid));
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
			return RunSiteRecoveryActionResponse.succeeded();
		} catch (Exception e) {
			alerter.error(e);
			return RunSiteRecoveryActionResponse.failed(e);
		}
	}

	@Override
	protected String getOriginalHostVid(VirtualMachine replicaVm) {
		// The fully qualified name is needed because the imported VirtualMachine is the generic
		// interface, and the Hyper-V model class has the same simple name.
		if (replicaVm instanceof com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine) {
			return ((com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine)
					replicaVm).getOriginalInfo().getLuVid();
		}
		return null;
	}
}
